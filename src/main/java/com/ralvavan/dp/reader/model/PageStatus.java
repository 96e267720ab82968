package com.ralvavan.dp.reader.model;

/**
 * Whether the files of a page are on disk; RESOURCESAVAILABLE carries a Boolean.
 */
public class PageStatus extends Status {

    public enum Properties {
        RESOURCESAVAILABLE
    }

    private boolean _resourcesAvailable = true;

    public boolean isResourcesAvailable() {
        return _resourcesAvailable;
    }

    public void setResourcesAvailable(boolean available) {
        boolean old = _resourcesAvailable;
        _resourcesAvailable = available;
        firePropertyChange(Properties.RESOURCESAVAILABLE, old, available);
    }
}
