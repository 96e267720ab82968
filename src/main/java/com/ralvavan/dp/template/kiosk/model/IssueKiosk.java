/*
 * Extends the kiosk Issue model with local state for one issue: download, preview, deletion,
 * extraction and readability flags, two progress counters, an arbitrary tag and its list of
 * ZavePart parts. The copy constructor lifts the base fields from an existing Issue, then resets
 * local state through init(), so a wrapped issue starts with every flag false and both progress
 * values at zero. Custom writeObject and readObject append a fixed subset of that state after the
 * default fields, and the two must stay in the same order.
 */
package com.ralvavan.dp.template.kiosk.model;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.zave.ZavePart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class IssueKiosk extends Issue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean _isDownloadStarted;

    private boolean _isDeleting;

    private boolean _isDownloadPreview;

    private boolean _isDownloading;

    private boolean _isDownloaded;

    private boolean _isReadable;

    private boolean _isExtracting;

    private boolean _isDownloadCancelling;

    /**
     * Overall progress of the issue download, set and read only through its accessors with no
     * range check here, and reset to 0 by init().
     */
    private int _globalDownloadProgress;

    /**
     * Progress of the first part alone, tracked apart from the overall value and handled the same
     * way.
     */
    private int _firstPartDownloadProgress;

    /**
     * Object attached by callers; init() clears it to null, and as a non-transient field it is
     * written by defaultWriteObject along with whatever it holds.
     */
    private Object _tag;

    /**
     * Neither constructor nor init() sets this, so it stays null until setIssueParts is called.
     */
    private List<ZavePart> _issueParts;

    public IssueKiosk() {
        init();
    }

    /**
     * Copies the base Issue's fields one setter at a time, so any Issue field not listed here
     * keeps its default; a null issue fails on the first getter with a NullPointerException.
     */
    public IssueKiosk(Issue issue) {

        this.setAvailability(issue.getAvailability());
        this.setAcquired(issue.isAcquired());
        this.setAcquirableViaSubscription(issue.isAcquirableViaSubscription());
        this.setInLibrary(issue.isInLibrary());
        this.setSku(issue.getSku());
        this.setBuying(issue.isBuying());
        this.setDescription(issue.getDescription());
        this.setId(issue.getId());
        this.setManifest(issue.getManifest());
        this.setName(issue.getName());
        this.setPublicationDate(issue.getPublicationDate());
        this.setRead(issue.isRead());
        this.setReadDate(issue.getReadDate());
        this.setTest(issue.isTest());
        this.setTitle(issue.getTitle());
        this.setType(issue.getType());
        this.setVersion(issue.getVersion());
        this.setMetaData(issue.getMetaData());
        this.setKind(issue.getKind());
        this.setPrice(issue.getPrice());
        this.setCoverId(issue.getCoverId());

        // Local state is not taken from the source issue; resetting it here gives the copy the
        // same starting state as the no-arg constructor.
        init();
    }

    /**
     * Resets the flags, both progress values and the tag, but leaves _isDownloadPreview and
     * _issueParts untouched. Being protected and called from both constructors, an override would
     * run before any subclass field initializers.
     */
    protected void init() {

        _isDownloadStarted = false;
        _isDownloading = false;
        _isDownloadCancelling = false;
        _isDeleting = false;
        _isReadable = false;
        _isDownloaded = false;
        _isExtracting = false;
        _globalDownloadProgress = 0;
        _firstPartDownloadProgress = 0;
        setTag(null);
    }

    /**
     * @return the _globalDownloadProgress
     */
    public int getGlobalDownloadProgress() {

        return _globalDownloadProgress;
    }

    /**
     * @param downloadProgress the _globalDownloadProgress to set
     */
    public void setGlobalDownloadProgress(int downloadProgress) {

        _globalDownloadProgress = downloadProgress;
    }

    /**
     * @return the _firstPartDownloadProgress
     */
    public int getFirstPartDownloadProgress() {

        return _firstPartDownloadProgress;
    }

    /**
     * @param firstPartDownloadProgress the _firstPartDownloadProgress to set
     */
    public void setFirstPartDownloadProgress(int firstPartDownloadProgress) {

        _firstPartDownloadProgress = firstPartDownloadProgress;
    }

    /**
     * isDownloadCancelling setter
     * 
     * @param isDownloadCancelling
     */
    public void setDownloadCancelling(boolean isDownloadCancelling) {

        _isDownloadCancelling = isDownloadCancelling;
    }

    /**
     * isDownloadCancelling getter
     * 
     * @return boolean describing whether the current issue download is being cancelled
     */
    public boolean isDownloadCancelling() {

        return _isDownloadCancelling;
    }

    /**
     * isReadable setter
     * 
     * @param isReadable
     */
    public void setIsReadable(boolean isReadable) {

        _isReadable = isReadable;
    }

    /**
     * isReadable getter
     * 
     * @return boolean describing whether the current issue is readable
     */
    public boolean isReadable() {

        return _isReadable;
    }

    /**
     * @param isDownloadPreview
     */
    public void setDownloadPreview(boolean isDownloadPreview) {

        _isDownloadPreview = isDownloadPreview;
    }

    /**
     * isDownloadPreview
     * 
     * @return boolean describing download status of preview in current issue
     */
    public boolean isDownloadPreview() {

        return _isDownloadPreview;
    }

    /**
     * isDeleting setter
     * 
     * @param isDeleting
     */
    public void setDeleting(boolean isDeleting) {

        _isDeleting = isDeleting;
    }

    /**
     * isDeleting getter
     * 
     * @return boolean describing current issue deleting status
     */
    public boolean isDeleting() {

        return _isDeleting;
    }

    /**
     * isDownloading setter
     * 
     * @param isDownloading
     */
    public void setDownloading(boolean isDownloading) {

        _isDownloading = isDownloading;
    }

    /**
     * isDownloading getter
     * 
     * @return boolean describing current issue download status
     */
    public boolean isDownloading() {

        return _isDownloading;
    }

    /**
     * isDownloadStarted setter
     * 
     * @param isDownloadStarted
     */
    public void setDownloadStarted(boolean isDownloadStarted) {

        _isDownloadStarted = isDownloadStarted;
    }

    /**
     * isDownloadStarted getter
     * 
     * @return boolean describing issue download status as started or not
     */
    public boolean isDownloadStarted() {

        return _isDownloadStarted;
    }

    /**
     * tag getter
     * 
     * @return tag
     */
    public Object getTag() {

        return _tag;
    }

    /**
     * tag setter
     * 
     * @param tag
     */
    public void setTag(Object tag) {

        _tag = tag;
    }

    public void setIsDownloaded(boolean isDownloaded) {

        _isDownloaded = isDownloaded;
    }

    public boolean isDownloaded() {

        return _isDownloaded;
    }

    /**
     * @param isExtracting
     */
    public void setIsExtracting(boolean isExtracting) {

        _isExtracting = isExtracting;
    }

    /**
     * @return boolean _isExtracting
     */
    public boolean isExtracting() {

        return _isExtracting;
    }

    /**
     * Writes the default fields first, then three flags, the first-part progress, the global
     * progress and the readable flag; readObject must consume them in exactly this order and with
     * the same types, or the stream falls out of step.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {

        oos.defaultWriteObject();
        oos.writeBoolean(_isDownloadStarted);
        oos.writeBoolean(_isDownloading);
        oos.writeBoolean(_isDeleting);
        oos.writeInt(_firstPartDownloadProgress);
        oos.writeInt(_globalDownloadProgress);
        oos.writeBoolean(_isReadable);
    }

    /**
     * Mirrors writeObject: default fields, three booleans, two ints, one boolean. _isExtracting,
     * _isDownloaded, _isDownloadPreview and the tag come only from defaultReadObject.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

        ois.defaultReadObject();
        _isDownloadStarted = ois.readBoolean();
        _isDownloading = ois.readBoolean();
        _isDeleting = ois.readBoolean();
        _firstPartDownloadProgress = ois.readInt();
        _globalDownloadProgress = ois.readInt();
        _isReadable = ois.readBoolean();
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.kioskkit.model.Issue#toString()
     */
    @Override
    public String toString() {

        // Reports only the runtime class name, id and name, e.g. id 42 and name Spring give
        // com.ralvavan.dp.template.kiosk.model.IssueKiosk[id=42, name=Spring]; local state is left
        // out.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName()).append("[");
        builder.append("id=").append(super.getId()).append(", ");
        builder.append("name=").append(super.getName());
        builder.append("]");
        return builder.toString();
    }

    public List<ZavePart> getIssueParts() {

        return _issueParts;
    }

    public void setIssueParts(List<ZavePart> issueParts) {

        _issueParts = issueParts;
    }
}
