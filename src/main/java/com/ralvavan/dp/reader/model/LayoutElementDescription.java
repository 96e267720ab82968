package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

/**
 * A layout element of a page: its id, its frame as fractions of the page and the page's size.
 */
public class LayoutElementDescription {

    private String _id;
    private Constants.Rect _relativeFrame;
    private Constants.Size _originalPageSize;
    private LayoutElementState _state;
    protected Status _status = new Status();

    public LayoutElementDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize) {
        _id = id;
        _relativeFrame = relativeFrame;
        _originalPageSize = originalPageSize;
    }

    public String getId() {
        return _id;
    }

    public Constants.Rect getRelativeFrame() {
        return _relativeFrame;
    }

    public Constants.Size getOriginalPageSize() {
        return _originalPageSize;
    }

    public Status getStatus() {
        return _status;
    }

    /**
     * Gives the element the state it had in an earlier reader (nested documents).
     */
    public void injectState(LayoutElementState state) {
        _state = state;
    }

    /**
     * @return the injected state, or null.
     */
    public LayoutElementState getState() {
        return _state;
    }
}
