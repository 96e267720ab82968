/*
 * Pairs one layout description with an article's pages in it; the page list is live and filled by
 * callers, and Article looks layouts up by description identity.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an article in one layout.
 */
public class Layout {

    private LayoutDescription _layoutDescription;
    private List<Page> _pages = new ArrayList<Page>();

    public Layout(LayoutDescription layoutDescription) {
        _layoutDescription = layoutDescription;
    }

    public LayoutDescription getLayoutDescription() {
        return _layoutDescription;
    }

    public List<Page> getPages() {
        return _pages;
    }
}
