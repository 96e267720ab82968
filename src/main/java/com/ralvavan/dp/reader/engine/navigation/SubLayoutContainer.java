package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

/**
 * The container of a sub-layout's page: the page fills the view across its scrolling axis and
 * scrolls along it; gestures don't zoom it.
 */
public class SubLayoutContainer extends LayoutContainer {

    public SubLayoutContainer(Context context) {
        super(context);
        autorizeScale(false);
    }

    @Override
    protected double computeFitScale(Constants.Rect parentBounds) {
        Constants.Size size = pageSize();
        if (((LESubLayoutPageDescription) _page).isVertical()) {
            return parentBounds.size.width / size.width;
        }
        return parentBounds.size.height / size.height;
    }
}
