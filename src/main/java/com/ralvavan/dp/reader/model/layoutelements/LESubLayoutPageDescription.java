/*
 * A Page whose vertical flag comes from the enclosing sublayout element's vertical attribute, so
 * every page of one sub-layout shares it.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReaderSettings;

/**
 * A page of a sub-layout; it scrolls vertically or horizontally inside the sub-layout's frame.
 */
public class LESubLayoutPageDescription extends Page {

    private boolean _vertical;

    public LESubLayoutPageDescription(LayoutDescription layoutDescription, ReaderSettings readerSettings, int articleIndex, int indexInArticle,
            String index, String name, Constants.Size size, boolean vertical) {
        // Passes no thumbnail and no preview; alignment 4 and content mode -1 are the same
        // defaults a page element gets.
        super(layoutDescription, readerSettings, articleIndex, indexInArticle, index, name, null, null, size, 0, -1);
        _vertical = vertical;
    }

    public boolean isVertical() {
        return _vertical;
    }
}
