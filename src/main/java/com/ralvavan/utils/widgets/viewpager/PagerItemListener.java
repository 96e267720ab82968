package com.ralvavan.utils.widgets.viewpager;

/**
 * A page made by GenPagerAdapter, given the item it shows.
 */
public interface PagerItemListener<T> {

    void updateModel(T item);
}
