package com.ralvavan.dp.reader.engine;

import android.content.Context;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.AVEDocumentStatus;

/**
 * The reader's view of its issue's download: while the rest of a multi-part issue downloads, the
 * document's status shows the progress and the resources as missing, until the download ends.
 */
public class ZaveDownloadManager implements com.ralvavan.utils.zave.ZaveDownloadManager.ZaveDownloadListener {

    private AVEDocumentStatus _status;
    private String _issueId;

    public ZaveDownloadManager(Context context, AVEDocument document, String issueId) {
        _status = document.getDocumentStatus();
        _issueId = issueId;
        com.ralvavan.utils.zave.ZaveDownloadManager downloads = com.ralvavan.utils.zave.ZaveDownloadManager.getInstance(context);
        int progress = issueId == null ? -1 : downloads.getGlobalProgress(issueId);
        if (progress >= 0) {
            _status.setResourcesAvailable(false);
            _status.setResourcesProgress(progress);
            downloads.addListener(this);
        }
    }

    /**
     * The page shown now has its resources when the document has them.
     */
    public void changeCurrentPage(Page page) {
        page.getStatus().setResourcesAvailable(_status.isResourcesAvailable());
    }

    @Override
    public void onProgressChanged(String id, int globalProgress, int firstPartProgress) {
        if (id.equals(_issueId)) {
            _status.setResourcesProgress(globalProgress);
        }
    }

    @Override
    public void onCompleted(String id) {
        if (id.equals(_issueId)) {
            _status.setResourcesProgress(100);
            _status.setResourcesAvailable(true);
        }
    }

    @Override
    public void onFirstPartCompleted(String id, boolean hasMultiplePart) {
    }

    @Override
    public void onCanceled(String id) {
    }

    @Override
    public void onExceptionOccurred(String id, Exception ex) {
    }
}
