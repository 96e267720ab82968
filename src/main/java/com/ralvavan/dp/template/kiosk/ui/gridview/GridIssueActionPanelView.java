/*
 * Grid-cell form of the issue action panel: it binds four state sub-panels and a metadata row from
 * the grid layout and shows the ones that fit the issue's state. resetPanelVisibility hides all of
 * them, and each display method only makes its own sub-panel and the metadata row visible without
 * hiding anything, so the panel relies on a reset before each display call. Buttons are enabled
 * from the issue's own flags combined with whether external storage is mounted, whether the
 * network is reachable, or both.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;
import com.ralvavan.dp.template.kiosk.utils.KioskUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Internet;
import com.postkolik.vdp.R;

public class GridIssueActionPanelView extends IssueActionPanelView {

    private LinearLayout _metadatasLinearLayout;
    // subPanels and buttons in the model
    protected LinearLayout _panelStateBuy;
    protected LinearLayout _panelStateDownload;
    protected LinearLayout _panelStateCancelDL;
    protected LinearLayout _panelStateRead;

    public GridIssueActionPanelView(Context context) {

        super(context);
    }

    /**
     * Passes an explicit layout id to the parent; IssueGridCellView builds its panel this way with
     * the same grid layout that getXMLLayoutId returns.
     */
    public GridIssueActionPanelView(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    protected int getXMLLayoutId() {

        return R.layout.issue_panelview_grid;
    }

    @Override
    protected void linkViewsWithIds() {
        super.linkViewsWithIds();

        // The display methods below use _panelStateCancelDL, _panelStateDownload, _panelStateRead
        // and _metadatasLinearLayout without null checks, so the grid layout must define all of
        // their IDs.
        _panelStateBuy = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateBuy);
        _panelStateDownload = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateDownload);
        _panelStateCancelDL = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateDownloading);
        _panelStateRead = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateRead);

        _metadatasLinearLayout = (LinearLayout) findViewById(R.id.AF_issueGridPanelMetadatas);
    }

    @Override
    protected void resetPanelVisibility() {
        super.resetPanelVisibility();

        // INVISIBLE rather than GONE keeps each sub-panel's space, so the panel's height stays the
        // same whichever state is shown.
        if (_panelStateBuy != null) {
            _panelStateBuy.setVisibility(View.INVISIBLE);
        }
        if (_panelStateDownload != null) {
            _panelStateDownload.setVisibility(View.INVISIBLE);
        }
        if (_panelStateCancelDL != null) {
            _panelStateCancelDL.setVisibility(View.INVISIBLE);
        }
        if (_panelStateRead != null) {
            _panelStateRead.setVisibility(View.INVISIBLE);
        }
        if (_metadatasLinearLayout != null) {
            _metadatasLinearLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void displayCurrentDownloadingUI(IssueKiosk issue) {
        // Storage counts as available only when its state is exactly MEDIA_MOUNTED; a read-only
        // mount, for example, leaves the buttons disabled.
        String state = Environment.getExternalStorageState();
        // SDcard mounted test
        boolean sdCardAccess = state.equals(Environment.MEDIA_MOUNTED);
        // Multipart issues get a read button during the download; other issues hide both the
        // button and its background.
        if (KioskUtils.isMultipartIssue(issue, getContext())) {
            _progressReadButtonBackground.setVisibility(VISIBLE);
            _progressReadButton.setVisibility(VISIBLE);

            // Progress bar drawn as the button background until the issue is readable
            if (!issue.isReadable()) {
                // Until the issue can be read, the button is disabled and its background is drawn
                // as a bar filled to the first part's download progress.
                _progressReadButton.setEnabled(false);
                ButtonUtils.drawProgressBar9patchBackground(getContext(), _progressReadButton,
                        R.drawable.afdptek_app_btn_normal, issue.getFirstPartDownloadProgress());
            } else {
                _progressReadButton.setEnabled(true);
                _progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
            }
        } else { // hide reading button
            _progressReadButton.setVisibility(GONE);
            _progressReadButtonBackground.setVisibility(GONE);
        }

        if (_cancelDownloadButton != null) {
            // Cancelling is allowed only when no delete is running and storage is mounted.
            _cancelDownloadButton.setEnabled(!issue.isDeleting() && sdCardAccess);
        }

        if (issue.isDownloadCancelling()) {
            // The whole panel is disabled while a cancel is in progress.
            this.setEnabled(false);
        }

        _cancelDownloadButton.setEnabled(!issue.isDeleting() && sdCardAccess);

        _panelStateCancelDL.setVisibility(VISIBLE);
        _metadatasLinearLayout.setVisibility(VISIBLE);
    }

    @Override
    protected void displayAvailableIssueUI(IssueKiosk issue) {
        String state = Environment.getExternalStorageState();
        // SDcard mounted test
        boolean sdCardAccess = state.equals(Environment.MEDIA_MOUNTED);

        if (_readButton != null) {
            // Reading and deleting both need storage mounted and no delete already running.
            _readButton.setEnabled(!issue.isDeleting() && sdCardAccess);
        }

        if (_deleteButton != null) {
            _deleteButton.setEnabled(!issue.isDeleting() && sdCardAccess);
        }

        // An issue that is not fully downloaded shows the progressive download button; only a
        // downloaded one shows the metadata row here.
        if (!issue.isDownloaded()) {
            if (_progressiveDownloadButton != null) {
                _progressiveDownloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            _metadatasLinearLayout.setVisibility(VISIBLE);
        }

        _panelStateRead.setVisibility(VISIBLE);
    }

    @Override
    protected void displayGetIssueUI(IssueKiosk issue) {
        boolean isInternetOnline = Internet.checkInternetConnection(getContext());

        if (_panelStateBuy != null) {
            // Buying is allowed only with a network connection and no purchase already in
            // progress.
            _buyButton.setEnabled(!issue.isBuying() && isInternetOnline);
            _panelStateBuy.setVisibility(VISIBLE);
        }

        _metadatasLinearLayout.setVisibility(VISIBLE);
    }

    @Override
    protected void displayDownloadIssueUI(IssueKiosk issue) {
        boolean isInternetOnline = Internet.checkInternetConnection(getContext());
        String state = Environment.getExternalStorageState();
        // SDcard mounted test
        boolean sdCardAccess = state.equals(Environment.MEDIA_MOUNTED);
        if (_downloadButton != null) {
            // All three must hold: no download started yet, a network connection, and mounted
            // storage. Being online with storage unmounted leaves the button disabled.
            _downloadButton.setEnabled(!issue.isDownloadStarted() && isInternetOnline && sdCardAccess);
        }

        _panelStateDownload.setVisibility(VISIBLE);
        _metadatasLinearLayout.setVisibility(VISIBLE);
    }

}
