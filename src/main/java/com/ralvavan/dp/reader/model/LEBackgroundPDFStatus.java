package com.ralvavan.dp.reader.model;

/**
 * State of the JPEG preview rendered for a PDF background; PREVIEWSTATE carries a LoadState.
 */
public class LEBackgroundPDFStatus extends Status {

    public enum Properties {
        PREVIEWSTATE
    }

    private LoadState _previewState = LoadState.NotLoaded;

    public LoadState getPreviewState() {
        return _previewState;
    }

    public void setPreviewState(LoadState state) {
        LoadState old = _previewState;
        _previewState = state;
        firePropertyChange(Properties.PREVIEWSTATE, old, state);
    }
}
