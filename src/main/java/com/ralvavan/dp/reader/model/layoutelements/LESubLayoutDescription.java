/*
 * Describes a sub-layout element: the parser creates it empty, then appends one page per page
 * child. Each page's index in the article equals this list's size at the moment that page is
 * added.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a page that scrolls through its own pages.
 */
public class LESubLayoutDescription extends LayoutElementDescription {

    private List<LESubLayoutPageDescription> _pages = new ArrayList<LESubLayoutPageDescription>();

    public LESubLayoutDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize) {
        super(id, relativeFrame, originalPageSize);
    }

    public List<LESubLayoutPageDescription> getPages() {
        return _pages;
    }
}
