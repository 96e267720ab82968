/*
 * Shows the issues of one kiosk section in an IssuesLayout, using data from the shared
 * KioskController, and turns a click on a cell into a read, download, cancel or buy request. Call
 * initialize first: it sets the section and the listeners, then either loads content at once or
 * shows a spinner until the kiosk kit finishes initializing. onResume makes this the content
 * listener, sets the SD card and internet error banners, and registers broadcast receivers that
 * keep those banners current. onPause reverses that and saves settings. The kiosk controller later
 * calls readerShouldStart to open an issue, which is passed on to the IssueActionListener.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.postkolik.vdp.R;

import java.util.List;

/**
 * <p>
 * This KioskIssue controller manage a list issues in kiosk.
 * </p>
 */
public class KioskIssuesController implements IComponentController, KioskController.KioskContentListener, AdapterView.OnItemClickListener, OnKioskKitInitializedListener {

	/**
	 * This enum represents the display mode to apply to the KioskIssuesController
	 */
	public enum DisplayMode {
		GRID, PAGER
	}

	/**
	 * This enum represents the type of apparition tab for identify the section for the controller
	 */
	public enum SectionType {
		STORE, LIBRARY
	}

    /**
     * This interface is the listener to know when an issue wants to display its content
     */
    public interface IssueActionListener {
        /**
         * Called through performStartReader when the kiosk controller reports that the reader for
         * an issue is ready.
         */
        public void onStartReader(Issue iIssue);
    }

    /**
     * Taken from the layout; used for storage and connectivity checks, dialogs and receiver
     * registration.
     */
    private Context _context;
    private IssuesLayout _issuesLayout;
    private KioskController _kioskController;
    private SettingsManager _settings;
    private BroadcastReceiver _sdCardReceiver;
    private BroadcastReceiver _connectivityReceiver;
    /**
     * Null until initialize runs; getContentForTab treats null the same as STORE.
     */
    private SectionType _sectionType;
    /**
     * May be null; start-reader requests are then dropped without notice.
     */
    private IssueActionListener _issueActionListener;

    protected static String SUFFIX_PREVIEW_ID = "-preview";

    /**
     * Instantiates a new kiosk issues controller.
     * 
     * @param iKioskIssuesLayout
     *            the kiosk issues layout
     */
    public KioskIssuesController(IssuesLayout iKioskIssuesLayout) {
        // The layout must already have a context, because it is read at once to get the settings
        // and kiosk singletons, which other holders of getInstance share.
        _issuesLayout = iKioskIssuesLayout;
        _context = _issuesLayout.getContext();
        _settings = SettingsManager.getInstance(_context);
        _kioskController = KioskController.getInstance(_context);
    }

    /**
     * Initialize.
     * 
     * @param iSectionType
     *            the section type
     * @param iIssueActionListener
     *            the issue action listener
     * @param iDialogListener
     *            the dialog listener
     */
    public void initialize(SectionType iSectionType, IssueActionListener iIssueActionListener, KioskController.KioskDialogListener iDialogListener) {
        _sectionType = iSectionType;
        _issueActionListener = iIssueActionListener;
        _kioskController.setKioskDialogListener(iDialogListener);
        // Before the kit is ready, this controller registers for onKioskKitInitialized, which
        // hides the spinner and loads the list; afterwards the list for the section is shown right
        // away.
        if (!_kioskController.isInitialized()) {
            _kioskController.setOnKiosKitInitializedListener(this);
            _issuesLayout.showSpinner();
        } else {
            onKioskContentChanged();
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Set on every resume and cleared in onPause, so content changes and reader-start
        // callbacks reach this controller only while it is resumed.
        _kioskController.setKioskContentListener(this);
        _kioskController.resetBuyingStates();
        _kioskController.bindResources();
        _kioskController.bindAllTasks();

        boolean isInternetAvailable = Internet.checkInternetConnection(_context);
        boolean isSDCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // Animation is off while the initial states are applied, so banners for an already missing
        // SD card or connection appear without animating; later changes from the receivers
        // animate. Passing false skips updateUI here.
        _issuesLayout.setAnimationErrorView(false);
        onSDCardAvailable(isSDCardAvailable, false);
        onConnectivityAvailable(isInternetAvailable, false);
        _issuesLayout.setAnimationErrorView(true);

        // Receivers are created once and registered again on each resume.
        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        _kioskController.setKioskContentListener(null);
        _kioskController.removeListeners();

        // Settings are saved on every pause.
        _settings.save(_context);

        unregisterBroadcastReceivers();
    }

	/**
	 * Gets the content for tab currently displayed in KioskIssuesController
	 * 
	 * @return list of content to display for the current tab
	 */
    private List<? extends Issue> getContentForTab() {
        List<IssueKiosk> result = null;
        // LIBRARY shows acquired issues; any other section, including an unset one, shows issues
        // for sale.
        if (_sectionType == SectionType.LIBRARY) {
            result = _kioskController.getAcquiredIssues();
        } else {
            result = _kioskController.getSellingIssues();
        }
        return result;
	}

	/**
	 * when the Kiosk Kit is initialized
	 */
    @Override
    public void onKioskKitInitialized(boolean success) {
        // The success flag is not checked: the spinner is hidden and the current list is shown
        // either way.
        _issuesLayout.disableSpinner();
        onKioskContentChanged();
    }

	/**
	 * when an issue was clicked: perform the action matching its state
	 */
    @Override
    public void onItemClick(AdapterView<?> iAdapterView, final View iView, int iPosition, long iId) {
        // Each cell view is cast to IssueGridCellView; a view of any other type would throw
        // ClassCastException.
        IssueKiosk iIssue = ((IssueGridCellView) iView).getIssue();
        shouldDisplayIssue(iIssue);
    }

	/**
	 * When information displayed in current tab changed
	 * 
	 * @see com.ralvavan.dp.template.kiosk.dal.KioskController.KioskContentListener#onKioskContentChanged()
	 */
    @Override
    public void onKioskContentChanged() {
    	// Rebuilds the whole list for the current section each time, not just the changed issue.
    	updateContentDisplay(getContentForTab());
    }

    private void performStartReader(Issue iIssue) {
        if (_issueActionListener != null) {
            _issueActionListener.onStartReader(iIssue);
        }
    }

    /**
     * Launch action to display an issue (start reader, launch download, cancel download or buy)
     * 
     * @param iIssue
     *            the issue to display
     */
    @Override
    public void shouldDisplayIssue(IssueKiosk iIssue) {

        // Decision tree: without a mounted SD card nothing happens. An issue already downloading
        // is cancelled. An acquired, downloaded issue opens in the reader. An acquired issue not
        // yet downloaded starts downloading only when online. An issue not acquired goes to
        // purchase only when online. For example, an issue that is acquired but not downloaded,
        // while offline, gets no action and no message.
        boolean isInternetAvailable = Internet.checkInternetConnection(_context);
        boolean isSDCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDCardAvailable) {
            if (iIssue.isAcquired()) {
                if (!iIssue.isDownloadStarted()) {
                    // The download has not started
                    if (iIssue.isDownloaded()) {
                        _kioskController.onReadButtonClicked(iIssue);
                        // The issue can count as downloaded while the download manager has no
                        // finished download for its id; in that case a download is started as well
                        // as the read request.
                        if (!ZaveDownloadManager.getInstance(_context).isDownloaded(iIssue.getId()))
                            _kioskController.onDownloadButtonClicked(iIssue);
                    } else {
                        if (isInternetAvailable)
                            _kioskController.onDownloadButtonClicked(iIssue);
                    }
                } else {
                    // The issue is downloading
                    _kioskController.onCancelDownloadButtonClicked(iIssue);
                }
            } else {
                if (isInternetAvailable)
                    _kioskController.onBuyButtonClicked(iIssue);
            }
        }
    }

	/**
	 * When the reader is ready to start
	 * 
	 * @see com.ralvavan.dp.template.kiosk.dal.KioskController.KioskContentListener#readerShouldStart(com.ralvavan.dp.kioskwidgets.model.IssueKiosk)
	 */
    @Override
    public void readerShouldStart(IssueKiosk iIssueKiosk) {
        performStartReader(iIssueKiosk);
    }

	/**
	 * When an error happen when communicating with server (display an alert box)
	 * 
	 * @see com.ralvavan.dp.template.kiosk.dal.KioskController.KioskContentListener#onErrorKioskKitHappened(com.ralvavan.dp.connection.error.ConnectionError)
	 */
    @Override
    public void onErrorKioskKitHappened(ConnectionError iError) {
    	
    	// These three error types show no dialog; every other type shows an alert with the error's
    	// own message.
    	if (iError.getType()==ConnectionError.ConnectionErrorType.NoIssuesError || iError.getType()==ConnectionError.ConnectionErrorType.NoTitlesError || iError.getType()==ConnectionError.ConnectionErrorType.NoConnectionError){
    		return;
    	}
    	
        DialogUtils.showSimpleDialog(_context, android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.afdpreaderengine_dialog_title_error), iError.getMessage(), null);
    }

    @Override
    public void onErrorHappened(String ikMsgError) {
        DialogUtils.showSimpleDialog(_context, android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.afdpreaderengine_dialog_title_error), ikMsgError, null);

    }

	/**
	 * Displays an error in an alert box
	 * 
	 * @param iTitle
	 *            the title of the alert box
	 * @param iMsg
	 *            the message of the alert box
	 */
    public void shouldDisplayError(String iTitle, String iMsg) {
        // Unlike the two error callbacks above, the caller supplies the title.
        DialogUtils.showSimpleDialog(_context, android.R.drawable.ic_dialog_alert, iTitle, iMsg, null);

    }

    private void updateContentDisplay(List<? extends Issue> iIsues) {
        _issuesLayout.updateIssues(iIsues);
    }

	/**
	 * To force to display a specific mode (grid or pager)
	 * 
	 * @param iMode
	 *            the mode
	 */
	public void changeToDisplayMode(int iMode) {
		// The mode is a raw int, not a DisplayMode value; the layout decides what each number
		// means.
		_issuesLayout.changeDisplayMode(iMode);
	}

    /**
     * Called with refreshUI false from onResume and true from the connectivity receiver, so only
     * live changes call updateUI.
     */
    protected void onConnectivityAvailable(boolean iIsAvailable, boolean refreshUI) {
        if (!iIsAvailable)
            _issuesLayout.showError(ErrorView.ErrorKioskType.INTERNET_UNVAILABLE);
        else
            _issuesLayout.hideError(ErrorView.ErrorKioskType.INTERNET_UNVAILABLE);

		if (refreshUI) {
			_issuesLayout.updateUI();
		}
    }

    protected void onSDCardAvailable(boolean iIsAvailable, boolean refreshUI) {
        if (!iIsAvailable)
            _issuesLayout.showError(ErrorView.ErrorKioskType.SDCARD_UNVAILABLE);
        else
            _issuesLayout.hideError(ErrorView.ErrorKioskType.SDCARD_UNVAILABLE);

		if (refreshUI) {
			_issuesLayout.updateUI();
		}

    }

    private void registerBroadcastReceivers() {
        registerSDReceiver();
        registerConnectivityReceiver();
    }

    private void unregisterBroadcastReceivers() {
        unregisterSDCardReceiver();
        unregisterConnectivityReceiver();
    }

    private void registerConnectivityReceiver() {
        if (_connectivityReceiver == null) {
            _connectivityReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // If the intent has no extras, this stays false and the internet banner is
                    // shown.
                    boolean isConnected = false;
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // A missing EXTRA_NO_CONNECTIVITY reads as false, which counts as
                        // connected.
                        if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
                            isConnected = false;
                        else
                            isConnected = true;
                    }
                    onConnectivityAvailable(isConnected, true);

					if (isConnected) {
						// The online state is reset only when a connection returns, not when it is
						// lost.
						KioskController.resetOnlineState();
					}
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Called on every resume with a new filter; unregisterConnectivityReceiver undoes it on
        // pause.
        _context.registerReceiver(_connectivityReceiver, intentFilter);
    }

    private void registerSDReceiver() {
        if (_sdCardReceiver == null) {
            _sdCardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context iContext, Intent iIntent) {
                    // The action of the broadcast is ignored; the storage state is read again, so
                    // mounted, unmounted and eject all lead to the same check.
                    String status = Environment.getExternalStorageState();
                    onSDCardAvailable(Environment.MEDIA_MOUNTED.equals(status), true);
                }

            };
        }
        IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        ejectFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        ejectFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI as their data, so the filter needs the file scheme to
        // match them.
        ejectFilter.addDataScheme("file");
        _context.registerReceiver(_sdCardReceiver, ejectFilter);
    }

    private void unregisterConnectivityReceiver() {
        // The field is never set back to null, so this check only covers a pause before the
        // receiver was ever created.
        if (_connectivityReceiver != null)
            _context.unregisterReceiver(_connectivityReceiver);
    }

    private void unregisterSDCardReceiver() {
        if (_sdCardReceiver != null)
            _context.unregisterReceiver(_sdCardReceiver);
    }
}
