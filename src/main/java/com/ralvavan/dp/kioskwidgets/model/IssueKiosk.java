package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.observer.AFIObservable;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.zave.ZavePart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Model used to describe an issue in a kiosk application.
 *
 */
public class IssueKiosk extends Issue implements Serializable, AFIObservable {

    /**
     * Sérial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These flags and counters, and the other state fields, are written by writeObject and read
     * back by readObject, field by field, in one fixed order.
     */
    private boolean _isDownloadCancelling;

    private boolean _isDownloadingPreview;
    private boolean _isDeleting;
    private boolean _isDownloading;
    private boolean _isReadable;
    private boolean _isPreviewDownloaded;
    private int _firstPartDownloadProgress;
    private boolean _isDownloaded;

    private int _previewDownloadProgress;
    private int _globalDownloadProgress;

    private boolean _isExtracting;

    private boolean _isDownloadStarted;

    /**
     * This list stays null until the first addObserver call. Code that reads it through
     * getObservers must allow for null.
     */
    private List<AFIObserver> _observers;

    /**
     * Contains additional informations.
     */
    private Object _tag;

    private List<ZavePart> _issueParts;

    /**
     * Default constructor.
     */
    public IssueKiosk() {
        super();
        init();
    }

    /**
     * Copies the listed Issue properties one by one. Any Issue property not listed here keeps its
     * default. A null issue throws NullPointerException at the first getter.
     */
    public IssueKiosk(final Issue issue) {
        super();
        setAvailability(issue.getAvailability());
        setAcquired(issue.isAcquired());
        setAcquirableViaSubscription(issue.isAcquirableViaSubscription());
        setInLibrary(issue.isInLibrary());
        setSku(issue.getSku());
        setBuying(issue.isBuying());
        setDescription(issue.getDescription());
        setId(issue.getId());
        setManifest(issue.getManifest());
        setName(issue.getName());
        setPublicationDate(issue.getPublicationDate());
        setRead(issue.isRead());
        setReadDate(issue.getReadDate());
        setTest(issue.isTest());
        setTitle(issue.getTitle());
        setType(issue.getType());
        setVersion(issue.getVersion());
        setMetaData(issue.getMetaData());
        setKind(issue.getKind());
        setPrice(issue.getPrice());
        setNumber(issue.getNumber());
        setCoverId(issue.getCoverId());
        setCoverIds(issue.getCoverIdsDatas());
        setThumbnailId(issue.getThumbnailId());
        setThumbnailIds(issue.getThumbnailIdsDatas());
        setPreviewId(issue.getPreviewId());
        setPreviewIds(issue.getPreviewIdsDatas());
        setSummaryId(issue.getSummaryId());
        setSummaryIds(issue.getSummaryIdsDatas());

        // Runs after the copy, so the download, extraction and progress state always starts
        // cleared and the tag null, whatever the source issue held.
        init();
    }

    /**
     * Init default values of the model.
     */
    protected void init() {
        // Boolean
        _isDownloadStarted = false;
        // init is protected and is called from both constructors. An override runs before any
        // subclass field initializers.
        _isDownloading = false;
        _isDownloadCancelling = false;
        _isDeleting = false;
        _isReadable = false;
        _isPreviewDownloaded = false;
        _isDownloaded = false;
        _isExtracting = false;

        // Integer
        _globalDownloadProgress = 0;
        _firstPartDownloadProgress = 0;
        _previewDownloadProgress = 0;

        // Clears the tag through the setter, so a subclass that overrides setTag sees this call
        // too.
        setTag(null);
    }

    /**
     * return the download progress.
     *
     * @return the global download progress.
     */
    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    /**
     * Update the download progress.
     *
     * @param downloadProgress the new download progress.
     */
    public void setGlobalDownloadProgress(final int downloadProgress) {
        _globalDownloadProgress = downloadProgress;
    }

    public int getFirstPartDownloadProgress() {
        return _firstPartDownloadProgress;
    }

    public void setFirstPartDownloadProgress(final int firstPartDownloadProgress) {
        _firstPartDownloadProgress = firstPartDownloadProgress;
    }

    /**
     * return the download progress.
     *
     * @return the preview download progress.
     */
    public int getPreviewDownloadProgress() {
        return _previewDownloadProgress;
    }

    /**
     * Update the download progress.
     *
     * @param previewDownloadProgress the new download progress.
     */
    public void setPreviewDownloadProgress(final int previewDownloadProgress) {
        _previewDownloadProgress = previewDownloadProgress;
    }

    public void setDownloadCancelling(final boolean isDownloadCancelling) {
        _isDownloadCancelling = isDownloadCancelling;
    }

    public boolean isDownloadCancelling() {
        return _isDownloadCancelling;
    }

    /**
     * @param isReadable the isReadable to set
     */
    public void setIsReadable(final boolean isReadable) {
        this._isReadable = isReadable;
    }

    /**
     * @return the isReadable
     */
    public boolean isReadable() {
        return _isReadable;
    }


    /**
     * @param isPreviewDownloaded the isPreviewDownloaded to set
     */
    public void setPreviewDownloaded(boolean isPreviewDownloaded) {
        this._isPreviewDownloaded = isPreviewDownloaded;
    }

    /**
     * @return the isPreviewDownloaded
     */
    public boolean isPreviewDownloaded() {
        return _isPreviewDownloaded;
    }

    /**
     * @param isDownloadingPreview the isDownloadingPreview to set
     */
    public void setDownloadingPreview(boolean isDownloadingPreview) {
        this._isDownloadingPreview = isDownloadingPreview;
    }

    /**
     * @return the isDownloadingPreview
     */
    public boolean isDownloadingPreview() {
        return _isDownloadingPreview;
    }

    public void setDeleting(boolean isDeleting) {
        _isDeleting = isDeleting;
    }

    public boolean isDeleting() {
        return _isDeleting;
    }

    public void setDownloading(boolean isDownloading) {
        _isDownloading = isDownloading;
    }

    public boolean isDownloading() {
        return _isDownloading;
    }

    public void setDownloadStarted(boolean isDownloadStarted) {
        _isDownloadStarted = isDownloadStarted;
    }

    public boolean isDownloadStarted() {
        return _isDownloadStarted;
    }

    /**
     * @return contains the tag.
     */
    public Object getTag() {
        return _tag;
    }

    /**
     * Set a tag on the issue.
     *
     * @param tag the associated tag to this issue.
     */
    public void setTag(final Object tag) {
        this._tag = tag;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this._isDownloaded = isDownloaded;
    }

    public boolean isDownloaded() {
        return _isDownloaded;
    }

    public void setIsExtracting(boolean isExtracting) {
        this._isExtracting = isExtracting;
    }

    public boolean isExtracting() {
        return _isExtracting;
    }

    //
    // SERIALIZATION UTILITY FUNCTION
    //

    /**
     * Function used to save the download state.
     *
     * @param oos ObjectOutputStream for saving data.
     * @throws java.io.IOException Exception during IO operation.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Write default attributes.
        oos.defaultWriteObject();
        // Write local attributes.
        oos.writeBoolean(_isDownloadStarted);
        // The order here must match readObject exactly: eight booleans, then three ints, then
        // _isReadable. A new field has to be appended at the same place in both methods. Streams
        // written before such a change have no value for it, and reading them would fail.
        oos.writeBoolean(_isDownloading);
        oos.writeBoolean(_isExtracting);
        oos.writeBoolean(_isDownloaded);
        oos.writeBoolean(_isDownloadingPreview);
        oos.writeBoolean(_isPreviewDownloaded);
        oos.writeBoolean(_isDownloadCancelling);
        oos.writeBoolean(_isDeleting);
        oos.writeInt(_firstPartDownloadProgress);
        oos.writeInt(_globalDownloadProgress);
        oos.writeInt(_previewDownloadProgress);
        oos.writeBoolean(_isReadable);

    }

    /**
     * Function used to read the download state.
     *
     * @param ois ObjectInputStream for reading data.
     * @throws ClassNotFoundException Exception occurred when data can't be red.
     * @throws java.io.IOException    Exception during IO operation.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Read default values.
        ois.defaultReadObject();

        // Read local attributes.
        _isDownloadStarted = ois.readBoolean();
        // Mirrors the order in writeObject. The types must match too: a readInt where a boolean
        // was written shifts every value that follows.
        _isDownloading = ois.readBoolean();
        _isExtracting = ois.readBoolean();
        _isDownloaded = ois.readBoolean();
        _isDownloadingPreview = ois.readBoolean();
        _isPreviewDownloaded = ois.readBoolean();
        _isDownloadCancelling = ois.readBoolean();
        _isDeleting = ois.readBoolean();
        _firstPartDownloadProgress = ois.readInt();
        _globalDownloadProgress = ois.readInt();
        _previewDownloadProgress = ois.readInt();
        _isReadable = ois.readBoolean();
    }

    @Override
    public String toString() {
        // Only id and name are shown, for example
        // "com.ralvavan.dp.kioskwidgets.model.IssueKiosk[id=42, name=Spring]".
        final StringBuilder toReturn = new StringBuilder(getClass().getName());
        toReturn.append("[");
        toReturn.append("id=").append(super.getId());
        toReturn.append(", ");
        toReturn.append("name=").append(super.getName());
        toReturn.append("]");
        return toReturn.toString();
    }

    @Override
    public synchronized void addObserver(AFIObserver observer) {
        // The list is created and the observer added under the instance lock. The same observer
        // can be added twice, and it is then notified twice.
        if (_observers == null) {
            _observers = new ArrayList<AFIObserver>();
        }
        synchronized (_observers) {
            _observers.add(observer);
        }
    }

    @Override
    public synchronized void removeObserver(AFIObserver observer) {
        if (_observers != null) {
            // List.remove drops only the first equal entry, so an observer added twice stays
            // registered once.
            _observers.remove(observer);
        }
    }

    @Override
    public void notifyObservers() {
        final List<AFIObserver> snapshot;
        synchronized (this) {
            snapshot = _observers == null ? null : new ArrayList<AFIObserver>(_observers);
        }
        if (snapshot != null) {
            // A copy of the list is iterated, so observers added or removed from updateModel
            // take effect at the next notification.
            Iterator<AFIObserver> iterator = snapshot.iterator();
            while (iterator.hasNext()) {
                AFIObserver observer = iterator.next();
                observer.updateModel(this);
            }
        }
    }

    public List<AFIObserver> getObservers() {
        // Returns the live list, or null if no observer was ever added.
        return _observers;
    }

    public List<ZavePart> getIssueParts() {
        // Neither constructor sets this, so it is null until setIssueParts is called.
        return _issueParts;
    }

    public void setIssueParts(List<ZavePart> issueParts) {
        _issueParts = issueParts;
    }
}
