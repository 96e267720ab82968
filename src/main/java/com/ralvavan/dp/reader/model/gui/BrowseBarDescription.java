package com.ralvavan.dp.reader.model.gui;

/**
 * A bar of the reader that browses the pages: its height in dips and its place (0 bottom, 1 top).
 */
public class BrowseBarDescription {

    private int _height;
    private int _position;
    private boolean _alwaysVisible;

    public BrowseBarDescription(int height, int position, boolean alwaysVisible) {
        _height = height;
        _position = position;
        _alwaysVisible = alwaysVisible;
    }

    public int getHeight() {
        return _height;
    }

    public int getPosition() {
        return _position;
    }

    public boolean isAlwaysVisible() {
        return _alwaysVisible;
    }
}
