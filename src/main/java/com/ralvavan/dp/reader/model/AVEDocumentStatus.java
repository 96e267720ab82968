package com.ralvavan.dp.reader.model;

/**
 * Download state of the document's resources: RESOURCESPROGRESS carries an Integer 0-100,
 * RESOURCESAVAILABLE a Boolean (as for a page).
 */
public class AVEDocumentStatus extends PageStatus {

    public enum Properties {
        RESOURCESPROGRESS, RESOURCESAVAILABLE
    }

    private int _resourcesProgress = 100;

    public void setResourcesProgress(int progress) {
        int old = _resourcesProgress;
        _resourcesProgress = progress;
        firePropertyChange(Properties.RESOURCESPROGRESS, old, progress);
    }
}
