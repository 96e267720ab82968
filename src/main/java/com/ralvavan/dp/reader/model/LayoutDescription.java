package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;

/**
 * One screen layout of the document: its orientation, its page size and its browse bar.
 */
public class LayoutDescription {

    public static final int LAYOUT_ORIENTATION_HORIZONTAL = 0;
    public static final int LAYOUT_ORIENTATION_VERTICAL = 1;

    private int _orientation;
    private Constants.Size _size;
    private BrowseBarDescription _browseBar;
    private boolean _stackBarEnabled;

    public LayoutDescription(int orientation, Constants.Size size, BrowseBarDescription browseBar, boolean stackBarEnabled) {
        _orientation = orientation;
        _size = size;
        _browseBar = browseBar;
        _stackBarEnabled = stackBarEnabled;
    }

    public int getOrientation() {
        return _orientation;
    }

    public Constants.Size getSize() {
        return _size;
    }

    /**
     * @return the browse bar of this layout, or null when it has none.
     */
    public BrowseBarDescription getBrowseBar() {
        return _browseBar;
    }

    public boolean isStackBarEnabled() {
        return _stackBarEnabled;
    }
}
