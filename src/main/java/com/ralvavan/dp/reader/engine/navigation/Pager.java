package com.ralvavan.dp.reader.engine.navigation;

/**
 * A view that pages through LayoutPagerPages.
 */
public interface Pager {
}
