package com.ralvavan.utils.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Makes one page per item: a new view of the item class, built with its (Context) constructor and
 * given the item through PagerItemListener.updateModel.
 */
public class GenPagerAdapter<T> extends PagerAdapter {

    protected Context _context;
    protected List<T> _dataItems;
    protected Class<?> _classItem;

    public GenPagerAdapter(Context context, List<T> dataItems, Class<?> classItem) {
        _context = context;
        _dataItems = dataItems;
        _classItem = classItem;
    }

    @Override
    public int getCount() {
        return _dataItems.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(View collection, int position) {
        View view;
        try {
            view = (View) _classItem.getConstructor(Context.class).newInstance(_context);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot make a page of " + _classItem, e);
        }
        ((ViewGroup) collection).addView(view);
        ((PagerItemListener<T>) view).updateModel(_dataItems.get(position));
        return view;
    }

    @Override
    public void destroyItem(View collection, int position, Object object) {
        ((ViewGroup) collection).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Callers change the items in place, so every page is made again on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
