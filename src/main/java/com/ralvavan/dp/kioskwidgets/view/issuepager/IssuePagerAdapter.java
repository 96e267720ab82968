/*
 * Feeds the issue pager: the generic adapter builds an IssuePagerCellView for each FourIssuesItem,
 * and this adapter then hands every new cell the shared display attributes and root action
 * listeners.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.content.Context;
import android.view.View;

import com.ralvavan.utils.widgets.viewpager.GenPagerAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One IssuePagerCellView a page, each showing a FourIssuesItem.
 */
public class IssuePagerAdapter extends GenPagerAdapter<FourIssuesItem> {

    private IssuePagerViewAttributesSet _attributes;

    private CopyOnWriteArrayList<IssuePagerListener> _rootActionListeners = new CopyOnWriteArrayList<IssuePagerListener>();

    public IssuePagerAdapter(Context context, List<FourIssuesItem> dataItems, IssuePagerViewAttributesSet attributes) {
        super(context, dataItems, IssuePagerCellView.class);
        _attributes = attributes;
    }

    /**
     * Replaces the list's contents rather than appending, so only the last call's listeners stay;
     * cells already built see the change because they hold this same list object.
     */
    public void addRootActionListeners(List<IssuePagerListener> rootActionListeners) {
        _rootActionListeners.clear();
        _rootActionListeners.addAll(rootActionListeners);
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        IssuePagerCellView cell = (IssuePagerCellView) super.instantiateItem(collection, position);
        // The cell draws nothing while its attributes are null, so this call redraws it with the
        // item it already holds.
        cell.setAttributes(_attributes, _rootActionListeners);
        return cell;
    }
}
