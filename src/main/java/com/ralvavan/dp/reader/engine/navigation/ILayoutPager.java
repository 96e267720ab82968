package com.ralvavan.dp.reader.engine.navigation;

/**
 * A page of a pager, with the loading state of its content.
 */
public interface ILayoutPager {

    enum ComponentStateType {
        NotLoaded, Loaded
    }

    ComponentStateType getComponentStateType();
}
