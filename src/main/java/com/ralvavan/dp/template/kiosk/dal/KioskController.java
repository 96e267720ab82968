/*
 * Connects the issue grid to the kiosk kit controller and the Zave download manager. `getInstance`
 * keeps one controller per application context. Construction registers it with the kit, loads
 * issues from the kit's store on a background task, and only then connects and tells listeners it
 * is initialized. Button callbacks from issue views lock touch, request an issue's source from the
 * kit, compare the stored content hash, and start downloads, deletions or purchases.
 * Download-manager callbacks then update the `IssueKiosk` flags in `_displayedIssues`, which every
 * lookup goes through, and fire content-change events to the UI.
 */
package com.ralvavan.dp.template.kiosk.dal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.ReaderFactoryTask;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;
import com.postkolik.vdp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives events from issue views, the kit controller, kit subscriptions, the download manager
 * and dialogs. It turns them into `IssueKiosk` state changes and notifications for one
 * `KioskContentListener` and any number of `KioskListener`s.
 */
public class KioskController implements IssueView.IssueViewListener, KioskKitControllerListener, 
					KioskKitSubscriptionsListener, ZaveDownloadManager.ZaveDownloadListener, DialogUtils.SimpleQuestionListener {

	/**
	 * Appended to an issue id to form the download id of that issue's preview. `bindIssues` uses
	 * it to find preview tasks, and `onCompleted` splits it back off.
	 */
	protected static String SUFFIX_PREVIEW_ID = "-preview";
	private static KioskController _instance;
	/**
	 * Set on the first login failure of type NoConnectionError and cleared only by
	 * `resetOnlineState`. Being static, it survives `getInstance` building a new controller.
	 */
	private static boolean IKNOW_IM_OFFLINE = false;
	
	/**
	 * The deletion thread in `deleteIssueFromSDCard` posts its state reset and completion callback
	 * through this handler.
	 */
	private static final Handler sHandler = SafeHandler.getInstance().createHandler();
	
	/**
	 * Builds a new controller when none exists or when `unbindResources` cleared the context. The
	 * new one registers with the kit again and reloads issues, so initialization listeners fire
	 * again.
	 */
	public static KioskController getInstance (Context c) {
		if (_instance == null || _instance.hasContext() == false) {
			_instance = new KioskController(c);
		}
		return _instance;
	}
	
	/**
	 * Single receiver of display, reader-start, error and content-change events. Set through
	 * `setKioskContentListener`, which replaces any previous one; every call site checks it for
	 * null first.
	 */
	public interface KioskContentListener {
		public void shouldDisplayIssue(IssueKiosk issueToDisplay);
		public void readerShouldStart(IssueKiosk issueToDisplay);
		public void onErrorHappened(String error);
		public void onErrorKioskKitHappened(ConnectionError error);
		public void onKioskContentChanged();
	}
	
	/**
	 * Lets the UI show the yes/no dialogs that `performShowInfoDialog` requests. Without one set,
	 * those dialogs are silently not shown.
	 */
	public interface KioskDialogListener {
		public void showInfoDialog(int resourceIconId, String title, String content, DialogUtils.SimpleQuestionListener dialogListener);
	}
	
	private KioskDialogListener _kioskDialogListener;
	
	private Context _context;
	private boolean _isInitialized;
	/**
	 * Master list of wrapped issues. `getIssueForID` searches only this list, and download
	 * callbacks mutate its entries. `updateIssuesFromDB` refills it in place on the main thread.
	 */
	private List<IssueKiosk> _displayedIssues;

    /**
     * Subset of the displayed issues that are acquired. Rebuilt on each reload, and appended to
     * directly by `onIssuePurchaseCompleted`.
     */
    private List<IssueKiosk> _acquiredIssues;

    /**
     * Subset of the displayed issues that are available, rebuilt on each reload.
     */
    private List<IssueKiosk> _sellingIssues;
	
	private KioskContentListener _kioskContentlistener;
	private KioskKitController _kkcontroller;
	
	private String _loginId;
	
	/**
	 * A copy-on-write list lets a listener remove itself while an event loop is running without a
	 * ConcurrentModificationException. It stays null until the first `addKioskListener`, which is
	 * why every perform method checks for null.
	 */
	private CopyOnWriteArrayList<KioskListener> _kioskListeners;
	
	private OnKioskKitInitializedListener _onKioskKitInitializedListener;

    /**
     * Maps an issue id to the first download kind reported for it. Later kinds for the same id are
     * ignored by `saveIssuesKind`.
     */
    private HashMap<String, String> _issuesKinds;
	
	/**
	 * Construction only wires things up; issues, connection and the initialized flag arrive later
	 * through the asynchronous chain started below.
	 */
	private KioskController(Context context) {
		// Keeps the application context so the singleton does not hold the caller's Activity;
		// `updateContext` can replace it later.
		_context = context.getApplicationContext();
		_isInitialized = false;
		_displayedIssues = new ArrayList<IssueKiosk>();
		_acquiredIssues = new ArrayList<IssueKiosk>();
		_sellingIssues = new ArrayList<IssueKiosk>();
		_kioskContentlistener = null;
		_kkcontroller = KioskKitController.getInstance(context);
		_kkcontroller.addKioskKitControllerListener(this);
		_kkcontroller.addKioskKitSubscriptionsListener(this);

		// The kit's answer first triggers a DB load, and only after the loaded lists are swapped
		// in does `setInitialized` run. Initialization listeners therefore always see
		// `_displayedIssues` filled.
		_kkcontroller.isInitialized(new OnKioskKitInitializedListener() {
			@Override
			public void onKioskKitInitialized(final boolean isInitialized) {
				KioskController.this.updateIssuesFromDB(new OnIssuesUpdated() {
					@Override
					public void onIssuesUpdated(List<IssueKiosk> issues) {
						setInitialized(isInitialized);
					}
				});
			}
		});


        // Starts from the login the kit already has linked; `performUserLogin` and
        // `performUserLogout` update it later.
        _loginId = _kkcontroller.getLinkedLogin();
		_issuesKinds = new HashMap<String, String>();

		// Intent behind the persistent download notification. It reopens the main tab activity and
		// clears activities above it from the task stack.
		Intent mainTabIntent = new Intent(context, KioskMainTabActivity.class);
		mainTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainTabIntent.putExtra("extra_tab", 71);

		ZaveDownloadManager.getInstance(_context).setTasksManagerNotifView(new TasksManagerNotifView(context,
                android.R.drawable.stat_sys_download, _context.getString(R.string.afdptek_notif_persistent_ticker),
                _context.getString(R.string.afdptek_notif_persistent_title) + "...", mainTabIntent));
	}
	
	/**
	 * Calling this static method forces class initialization, so `sHandler` is created at this
	 * point rather than at first use. The looper it returns is discarded.
	 */
	public static void initHandler() {
		sHandler.getLooper();
	}
	
	/**
	 * Replaces the context as given, without converting it to the application context. It also
	 * makes `hasContext` true again after `unbindResources`.
	 */
	public void updateContext (Context context) {
		_context = context;
	}
	
	
	/**
	 * Order matters: connect first, then set the flag, then tell the single kit-initialized
	 * listener, then every `KioskListener`.
	 */
	private void setInitialized(boolean isInitialized) {
		initConnection();

		// Set true even when the kit reported false; the kit's own value reaches only
		// `_onKioskKitInitializedListener`.
		_isInitialized = true;
		
		if (_onKioskKitInitializedListener != null) {
			_onKioskKitInitializedListener.onKioskKitInitialized(isInitialized);
		}

		
		performInitialization();
	}
	
	/**
	 * Duplicates are not filtered, so a listener added twice receives each event twice.
	 */
	public void addKioskListener(KioskListener listener) {
		if (_kioskListeners == null) {
			_kioskListeners = new CopyOnWriteArrayList<KioskListener>();
		}
		_kioskListeners.add(listener);
	}
	
	public void removeKioskListener(KioskListener listener) {
		if (_kioskListeners != null && _kioskListeners.contains(listener)) {
			_kioskListeners.remove(listener);
		}
	}
	
	public void setOnKiosKitInitializedListener (OnKioskKitInitializedListener onKioskKitInitializedListener) {
		_onKioskKitInitializedListener = onKioskKitInitializedListener;
		
	}
	
	private void performInitialization () {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onInitialized();
			}
		}
	}
	
	private void performIssueDownloaded (Issue issue) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssueDownloaded(issue);
			}
		}
	}
	
	/**
	 * The content listener is asked to start the reader first; only then are `KioskListener`s told
	 * the issue was read.
	 */
	public void performStartReader (IssueKiosk issue) {
		if (_kioskContentlistener != null) _kioskContentlistener.readerShouldStart(issue);
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssueRead(issue);
			}
		}
	}
	
	private void performIssueRemoved (Issue issue) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssueRemoved(issue);
			}
		}
	}
	
	private void performIssuePurchaseCompleted (Issue issue, String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssuePurchaseCompleted(issue, requestId);
			}
		}
	}
	
	private void performIssuePurchaseFailed (Issue issue, String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssuePurchaseFailed(issue, requestId);
			}
		}
	}
	
	public void performSubscriptionBought (Product product, String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onSubscriptionPurchaseCompleted(product, requestId);
			}
		}
	}
	
	public void performSubscriptionFailed (String requestId, ConnectionError error) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onSubscriptionPurchaseFailed(requestId, error);
			}		
		}
	}
	
	private void performSubscriptionUpdated (String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onSubscriptionUpdated(requestId);
			}
		}
	}
	
	/**
	 * Stores the id before notifying, so listeners that query the controller during the callback
	 * see the new login.
	 */
	public void performUserLogin(String userId) {
		_loginId = userId;
		
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onUserLoginCompleted(userId);
			}
		}
	}
	
	
	/**
	 * Listeners receive the login that is ending; it is cleared to an empty string only after all
	 * of them ran.
	 */
	public void performUserLogout() {		
		if (_kioskListeners != null)
			for (KioskListener l : _kioskListeners) {
				l.onUserLogoutCompleted(_loginId);
			}
		
		_loginId = "";
	}
	
	
	private void performErrorKioskKitHappened (ConnectionError error) {
		if (_kioskContentlistener != null) {
			_kioskContentlistener.onErrorKioskKitHappened(error);
		}
	}
	
	public void performContentChanged() {
		if (_kioskContentlistener != null) {
			_kioskContentlistener.onKioskContentChanged();
		}
	}
	
	
	//------------------Utilities -------------------//
	
	
	public void initConnection() {
		
		// A disconnected kit is told to connect, and issues then arrive through
		// `onIssueListUpdated`. A connected kit (or a null one) with an empty displayed list
		// reports NoIssuesError instead. With, say, three issues already loaded and a live
		// connection, nothing happens.
		if (_kkcontroller != null && _kkcontroller.isConnected() == false) {
			_kkcontroller.connect();
		} else if (_displayedIssues.size() == 0) {
			performErrorKioskKitHappened(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoIssuesError));
		}
	
	}
	
	public boolean isInitialized() {
		return _isInitialized;
	}
	
	private boolean hasContext() {
		return _context != null;
	}
	
	//------------------Zave -------------------//
	
	public void bindResources() {
		// Registers for download progress and completion callbacks; `performDownload` also
		// registers before each download.
		ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
		downloadManager.addListener(this);
	}
	
	
	public void updateIssues() {
		// The result arrives asynchronously through `onIssueListUpdated`, which reloads the lists
		// from the kit's store.
		_kkcontroller.requestAllTitles();
	}
	
	/**
	 * Wraps every kit issue in a new `IssueKiosk` on each call, so the returned wrappers are
	 * separate objects from those in `_displayedIssues`.
	 */
	public List<IssueKiosk> getIssues(KioskKitController controller) {
		List<IssueKiosk> issuesKiosk	 = new ArrayList<IssueKiosk>();
		List<Issue> issues = controller.getAllIssues();
		for (Issue i : issues) {
			IssueKiosk ik = new IssueKiosk(i);
			issuesKiosk.add(ik);
		}
		return issuesKiosk;
	}
	
	
	/**
	 * Refreshes download state on every displayed issue, then sends one content-change event. The
	 * elapsed time of that event is logged at error level.
	 */
	public void bindAllTasks() {
		bindIssues(_displayedIssues);
		long start = SystemClock.uptimeMillis();
		performContentChanged();
		long end = SystemClock.uptimeMillis();
		Log.e("KioskController", "bindAllTasks : " + (end - start) + "ms");
		
	}
	
	/**
	 * For each issue, the downloaded and readable flags come from the download manager. The
	 * download flags are then set from whichever running task is found, looking first under the
	 * plain id and then under the preview id.
	 */
	public void bindIssues (List<IssueKiosk> issues) {
		ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
		
		for (IssueKiosk i : issues) {
			String issueID = i.getId();
			
			boolean isDownloaded = zaveDownloadManager.isDownloaded(i.getId());
			i.setIsDownloaded(isDownloaded);
			
			boolean isReadable = zaveDownloadManager.isFirstPartDownloaded(i.getId());
			i.setIsReadable(isReadable);
			
			// vérification si une issue est en cours de téléchargement ou non
			Task<?, ?, ?>  task = zaveDownloadManager.getTaskFromIssueId(issueID);
			boolean isPreviewTask = false;
			
			// s'il n'y a pas de full version téléchargée / en cours de dl, vérification si une preview est en cours de dl ou téléchargée
			if (task == null) {
				// Set before the preview lookup, so a task found under the preview id is marked as
				// a preview download below.
				isPreviewTask = true;
				
				issueID = i.getId() + "-preview";
				task = zaveDownloadManager.getTaskFromIssueId(issueID);
			}	
			
			if (task != null) {
				i.setDownloadStarted(true);
				i.setDownloading(true);
				i.setDownloadCancelling(false );
				i.setDownloadingPreview(isPreviewTask);
				
				
				int taskProgress = zaveDownloadManager.getGlobalProgress(issueID);
				// The manager reports -1 when it has no figure; mapping it to 0 keeps progress
				// bars empty instead of negative.
				if (taskProgress == -1) taskProgress = 0;
				
				i.setGlobalDownloadProgress(taskProgress);
				
				int firstPartTastProgress = zaveDownloadManager.getFirstPartProgress(issueID);
				if (firstPartTastProgress == -1) firstPartTastProgress = 0;
				
				i.setFirstPartDownloadProgress(firstPartTastProgress);
				
				
			} else {
				// Reached only when neither the full id nor the preview id had a task. The preview
				// id is looked up once more, and finding none falls to the reset below.
				issueID = i.getId() + SUFFIX_PREVIEW_ID;
				task = zaveDownloadManager.getTaskFromIssueId(issueID);
				
				if (task != null) {
					i.setDownloadStarted(true);
					i.setDownloading(true);
					i.setDownloadCancelling(false );
					i.setDownloadingPreview(true);
					
					
					int taskProgress = zaveDownloadManager.getGlobalProgress(issueID);
					if (taskProgress != -1) {
						i.setGlobalDownloadProgress(taskProgress);
					} else {
						i.setGlobalDownloadProgress(0);
					}
					
					
				} else {
					// No task: every download flag is cleared and progress goes to 0. The
					// downloaded and readable flags set above are kept.
					i.setDownloadStarted(false);
					i.setDownloading(false);
					i.setDownloadCancelling(false );
					i.setDownloadingPreview(false );
					i.setGlobalDownloadProgress(0);
				}
			}
			
		}		
	}
	
	/**
	 * True once at least one issue has been loaded; an empty kit store keeps it false.
	 */
	public boolean isIssuesRetrieved() {
		return (_displayedIssues.size() != 0);
	}
	
	public boolean isLinked () {
		return _kkcontroller.isLinked();
	}
	
	/**
	 * Called on the main thread after the three lists have been swapped in, with the freshly built
	 * displayed list.
	 */
	private interface OnIssuesUpdated {
		public void onIssuesUpdated(List<IssueKiosk> issues);
	}

	/**
	 * The background step builds three new lists from the kit's store and binds download state
	 * onto them. `onPostExecute` then copies them into the fields on the main thread, so UI code
	 * never sees half-filled lists.
	 */
	private void updateIssuesFromDB(final OnIssuesUpdated onIssuesUpdated) {

		BaseAsyncTask<Void, Void, Boolean> updateIssuesAsyncTask = new BaseAsyncTask<Void, Void, Boolean>() {


			// Held as fields of the task so that `doInBackground` can fill them and
			// `onPostExecute` can read them after the thread switch.
			List<IssueKiosk> acquiredIssues = new ArrayList<IssueKiosk>();
			List<IssueKiosk> sellingIssues = new ArrayList<IssueKiosk>();
			List<IssueKiosk> displayedIssues = new ArrayList<IssueKiosk>();

			@Override
			protected Boolean doInBackground(Void... params) {
				long start = SystemClock.uptimeMillis();

				List<IssueKiosk> issues = new ArrayList<IssueKiosk>(_displayedIssues);
				if (issues.isEmpty() == false) {

				}

				List<IssueKiosk> issuesFromDB = getIssues(_kkcontroller);
				displayedIssues.addAll(issuesFromDB);
				// Runs on the background thread against wrappers that are not yet visible to the
				// UI.
				bindIssues(displayedIssues);


				for (IssueKiosk issue : displayedIssues) {
					// The two checks are independent, so an issue that is both available and
					// acquired lands in both lists.
					if (issue.isAvailable()) sellingIssues.add(issue);
					if (issue.isAcquired()) acquiredIssues.add(issue);
				}

				long end = SystemClock.uptimeMillis();
				Log.e("KioskController", "getIssues from DB : " + (end - start) + "ms");

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// Clearing and refilling keeps the same list objects. Lists returned earlier by
				// `getAcquiredIssues` and `getSellingIssues` therefore show the new contents.
				_displayedIssues.clear();
				_displayedIssues.addAll(displayedIssues);

				_sellingIssues.clear();
				_sellingIssues.addAll(sellingIssues);

				_acquiredIssues.clear();
				_acquiredIssues.addAll(acquiredIssues);

				if (onIssuesUpdated != null)
					onIssuesUpdated.onIssuesUpdated(displayedIssues);
			}
		};

		updateIssuesAsyncTask.submit();
	}

	
	/**
	 * Linear scan of the displayed issues. If two entries share an id, the last one wins; if none
	 * matches, the result is null.
	 */
	public IssueKiosk getIssueForID (String issueID) {
		IssueKiosk result = null;
		for (IssueKiosk ik : _displayedIssues) {
			if (ik.getId().contentEquals(issueID)) {
				result = ik;
			}
		}
		return result;
	}
	
	
	/**
	 * Locks touch until the source request ends. The lock is released in the error branch here,
	 * before the new version dialog, or at the end of performDownload.
	 */
	protected void downloadShouldStart(final IssueKiosk issue) {
		// Held for the whole asynchronous source request; each branch of the callback, or
		// `performDownload`, releases it.
		TouchLocker.getInstance().lock();
		final String issueId = issue.getId();

		// Shows a pending state (started, not yet downloading, zero progress) while the source
		// request is in flight.
		issue.setDownloadStarted(true);
		issue.setDownloading(false);
		issue.setIsExtracting(false);
		issue.setGlobalDownloadProgress(0);
		issue.setFirstPartDownloadProgress(0);
		
		performContentChanged();

		_kkcontroller.requestSourceForIssue(issueId, null, new SourceIssueListener() {
			@Override
			public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, 
												ConnectionError error, List<ZavePart> parts) {

				// Hash stored by the previous `performDownload` for this issue, or null if none
				// was stored or it was cleared after a cancel or exception.
				String lastAVEGHash = SettingsManager.getIssueHash(_context, issueId);				
				// A stored hash that differs from the server hash means a new version, and the
				// user is asked first. No stored hash means a first download. A failed request goes
				// to the error branch.
				if (lastAVEGHash != null && error.getType() == ConnectionError.ConnectionErrorType.NoError && hashUBIH.equals(lastAVEGHash) == false) {
					TouchLocker.getInstance().unlock();
					performShowDownloadAVEVersionDialog(source, issueId, hashUBIH, kind);
				}
				else {
					if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
						// Parts are attached to the displayed entry for this id, because
						// `performDownload` reads them back through `getIssueForID`.
						IssueKiosk toDownload = getIssueForID(issueId);
						toDownload.setIssueParts(parts);
						// Stores the new hash, starts the transfer and releases the touch lock.
						performDownload(source, issueId, hashUBIH, kind);	

						// Recorded after the download starts; only the first kind seen for an id
						// is kept.
						saveIssuesKind(issueId, kind);

					} else {
						TouchLocker.getInstance().unlock();
						// Clears the started flag so the view returns to its idle state before the
						// error is reported.
						issue.setDownloadStarted(false);
						performContentChanged();
						performErrorKioskKitHappened(error);
					}
				}
			}
			
		});
		
	}
	
	@Override
	public void dialogCancelled(Object tag) {}

	@Override
	public void dialogResponse(boolean response, Object tag) {
		if (response == true && tag instanceof Runnable) {	
            ((Runnable) tag).run();
		}
	}
	
	/**
	 * Stores the hash and kind, picks single-part or multi-part, and either starts the transfer or
	 * marks an already-downloaded issue as complete. Touch is unlocked in both cases.
	 */
	protected void performDownload (String source, String issueId, String hashUBIH, String kind) {
		
		// Storing the hash before the transfer means the next source request compares against it.
		// `onCanceled` and `onExceptionOccurred` write null here to undo that.
		if (StringUtils.isNullOrEmpty(hashUBIH) == false) {
			SettingsManager.addIssueHash(_context, issueId, hashUBIH);
		}
		
		IssueKiosk toDownload = getIssueForID(issueId);
		
		// Persists the kind on the issue through the kit so it is known on later loads.
		if (toDownload != null && kind != null) {
			toDownload.setKind(kind);
			_kkcontroller.saveIssue(toDownload);
		}
				
		ZaveDownloadManager.ZaveType zaveType = ZaveDownloadManager.ZaveType.SINGLEPART;
		
		// "MULTI_PART" in any letter case selects MULTIPART; null or any other kind stays
		// SINGLEPART.
		if (kind != null && kind.equalsIgnoreCase("MULTI_PART")) {
			zaveType = ZaveDownloadManager.ZaveType.MULTIPART;
		}

		ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
		// Only issues not already on disk start a transfer.
		if (downloadManager.isDownloaded(issueId) == false) {
			IssueKiosk issue = getIssueForID(issueId);
			if (issue != null) {
				issue.setDownloadStarted(true);
				issue.setDownloading(false);			
				issue.setGlobalDownloadProgress(downloadManager.getGlobalProgress(issueId));
				issue.setFirstPartDownloadProgress(downloadManager.getFirstPartProgress(issueId));
			}
			
			performContentChanged();
			
			downloadManager.addListener(this);
			
			// Builds the notification details, including the cover thumbnail, for this download.
			TaskInfo taskInfo = getTaskInfoDownloader(toDownload);
			String id = toDownload.getId();
			String zaveIssuePath = downloadManager.getFinalDestPath(issueId);
			
			Task<?, ?, ?> resolveDocType = null;
			// Single-part downloads get a `ReaderFactoryTask` for the final path and hash;
			// multi-part downloads pass null.
			if (zaveType == ZaveDownloadManager.ZaveType.SINGLEPART) {
				resolveDocType = new ReaderFactoryTask(_context, zaveIssuePath, hashUBIH, issueId, taskInfo);
			}
			
			// Uses the parts that the caller attached to the displayed entry before calling this
			// method.
			downloadManager.getZave(_context, id, source, taskInfo, zaveType, null, resolveDocType, issue.getIssueParts());
		}
		else {
			// Already on disk: shown as fully downloaded and readable with no download running,
			// without sending a content-change event here.
			IssueKiosk issue = getIssueForID(issueId);
			if (issue != null) {
				issue.setGlobalDownloadProgress(100);
				issue.setFirstPartDownloadProgress(100);		
				issue.setIsReadable(true);
				issue.setDownloadStarted(false);
			}
		}
		
		// Releases the lock taken in `downloadShouldStart` or `deleteContentsForIssue` whichever
		// branch ran.
		TouchLocker.getInstance().unlock();		
	}
	
	
	/**
	 * Looks up the cover bitmap in the image cache using the same identifier `AsyncImageView`
	 * builds for the grid-sized cover with the shadow processor. It then scales it down for the
	 * notification icon; the icon is null when the cover is not cached.
	 */
	private TaskInfo getTaskInfoDownloader(IssueKiosk issue) {

		Uri iconBitmapUri = null;

		final Point coverSize = new Point(IssueGridSizeManager.getInstance(_context).getItemWidth(), 
				IssueGridSizeManager.getInstance(_context).getItemHeight());

		final String coverUrl = CoverManager.getInstance(_context).getCoverURL(issue, coverSize);
		final String coverIdentifier = CoverManager.getInstance(_context).getCoverID(issue, coverSize);

		final String coverUrlCacheIdentifier = AsyncImageView.getBitmapIdentifier(coverUrl, coverIdentifier, 
				CoverManager.buildShadowImageProcessor(_context));

		Bitmap iconBitmap = GDUtils.getImageCache(_context).get(coverUrlCacheIdentifier);
		
		iconBitmap = getThumbBitmap(_context, iconBitmap);
		
		// create notif verbose intent again for required by TaskInfo
		Intent mainTabIntent = new Intent(_context, KioskMainTabActivity.class);
		mainTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainTabIntent.putExtra("extra_tab", 71);
		
		return new TaskInfo(
				issue.getId(), 
				R.drawable.ic_launcher,
				iconBitmap, 
				iconBitmapUri, 
				mainTabIntent, 
				null,
				null,
				_context.getString(R.string.afdptek_notif_persistent_title), 
				issue.getName(), 
				issue.getName(), 
				_context.getString(R.string.afdptek_notif_success_txt), 
				issue.getName(), 
				_context.getString(R.string.afdptek_notif_failed_txt), 
				issue.getName(), 
				_context.getString(R.string.afdptek_notif_failed_txt));
		
	}

	/**
	 * Scales to a width of 50 dp while keeping the aspect ratio, using integer math. At 2x density
	 * the width is 100 px, so a 300x400 cover becomes 100 x (400*100/300) = 100x133. A null input
	 * returns null.
	 */
	protected Bitmap getThumbBitmap(Context c, Bitmap originalBitmap) {
		Bitmap bitmap = null;
		if (originalBitmap != null) {
			
			
			
			int bitmapSize = Pixels.convertDipsToPixels(c, 50);
			int newHeight = originalBitmap.getHeight() * bitmapSize / originalBitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(originalBitmap, bitmapSize, newHeight, true);
		}

		return bitmap;
	}

	//--------------------------- Utils KioskKit ------------------ //
	
	private void deleteIssueFromSDCard(final IssueKiosk issue, final Runnable onDone) {
		// The deleting flag and a refresh come first so the view reacts at once. The directory is
		// removed on a separate thread, and the rest runs back through `sHandler`.
		issue.setDeleting(true);
		performContentChanged();

		Thread deletedIssueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The issue's directory path is built from the application, cast to
				// `KioskApplication`, and the issue id.
				FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath((KioskApplication)_context.getApplicationContext(), 
						issue.getId()));

				sHandler.post(new Runnable() {
					@Override
					public void run() {
						issue.setIsReadable(false);
						issue.setRead(false);
						issue.setReadDate(null);
						// Releases the lock that `deleteContentsForIssue` took before the deletion
						// started.
						TouchLocker.getInstance().unlock();
						issue.setDeleting(false);
						performContentChanged();

						// Runs only after the files are gone and the state is reset, so a download
						// chained here starts on a clean directory.
						if (onDone != null) {
							onDone.run();
						}
					}
				});
			}
		});
		// Priority 4 is one below `Thread.NORM_PRIORITY` (5).
		deletedIssueThread.setPriority(4);
		deletedIssueThread.start();


	}
	
	private void deleteIssueFromSDCard(IssueKiosk issue) {
		deleteIssueFromSDCard(issue, null);
	}


	/**
	 * Locks touch until the background deletion posts back its state reset.
	 */
	public void deleteContentsForIssue(IssueKiosk issue) {		
		TouchLocker.getInstance().lock();
		deleteIssueFromSDCard(issue, null);		
	}

	public void deleteContentsForIssue(IssueKiosk issue, Runnable onDone) {		
		TouchLocker.getInstance().lock();
		deleteIssueFromSDCard(issue, onDone);
	}
	
	//--------------------------- Override IssueListener ------------------ //
	@Override
	public void onBackgroundClicked(IssueKiosk issue) {
		// Only forwards the request; nothing changes on the issue.
		if (_kioskContentlistener != null) {
			_kioskContentlistener.shouldDisplayIssue(issue);
		}
	}

	@Override
	public void onReadButtonClicked(final IssueKiosk issue) {
		// Without a connection, the reader starts directly on whatever is already on disk.
		if (Internet.checkInternetConnection(_context)) {
			TouchLocker.getInstance().lock();
			_kkcontroller.requestSourceForIssue(issue.getId(), null, new SourceIssueListener() {
				@Override
				public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, 
													ConnectionError error, List<ZavePart> parts) {
					// Released at the start of the callback, whatever the outcome of the source
					// request.
					TouchLocker.getInstance().unlock();
					
					if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
						String lastAVEGHash = SettingsManager.getIssueHash(_context, issueId);

						// A stored hash that differs from the server hash means a new version:
						// parts are attached and the user is asked.
						if (lastAVEGHash != null && hashUBIH.equals(lastAVEGHash) == false) {
							IssueKiosk toDownload = getIssueForID(issueId);
							toDownload.setIssueParts(parts);
							performShowDownloadAVEVersionDialog(source,issueId, hashUBIH, kind);
							performContentChanged();
						} else {
							((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).
									cancel(issue.getId(), 0);

							// Both steps can run: a download starts if none is running or
							// finished, and the reader also starts if the first part is already
							// readable.
							if (issue.isDownloading() == false && issue.isDownloaded() == false)
								downloadShouldStart(issue);

							if (issue.isReadable()) performStartReader(issue);
						}						

					} else {  // There was an error, start reader anyway
						((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).
						cancel(issue.getId(), 0);

						performStartReader(issue);
					}
				}
			});
		} else {
			// Offline: opens the reader directly on the local copy.
			performStartReader(issue);
		}
	}

	@Override
	public void onDeleteButtonClicked(IssueKiosk issue) {
		// The deletion runs in the background, but the flags are cleared and listeners told of the
		// removal immediately.
		deleteContentsForIssue(issue);
		issue.setIsDownloaded(false);
		issue.setIsReadable(false);
		performIssueRemoved(issue);
	}

	@Override
	public void onCancelDownloadButtonClicked(IssueKiosk issue) {
		// The task id is looked up now; the dialog cancels that task only if the user confirms.
		long taskID = ZaveDownloadManager.getInstance(_context).getDownloadTaskIDForIssueID(issue.getId());
		performShowCancelDownloadDialog(issue, taskID);
	}

	@Override
	public void onDownloadButtonClicked(IssueKiosk issue) {
		downloadShouldStart(issue);
	}

	@Override
	public void onBuyButtonClicked(final IssueKiosk issue) {
		// Released by the purchase callbacks, or right below if `buyIssue` reports an error
		// immediately.
		TouchLocker.getInstance().lock();
		ConnectionError connectionError = _kkcontroller.buyIssue(_context, issue, new KioskKitPurchaseListener() {

			@Override
			public void onPurchaseCompleted(String requestId, String productId) {
				KioskController.this.onIssuePurchaseCompleted(requestId, productId, issue);
			}

			@Override
			public void onPurchaseFailed(String requestId, ConnectionError connectionError, boolean hasErrorBeenShown) {
				KioskController.this.onIssuePurchaseFailed(requestId, connectionError, hasErrorBeenShown, issue);
			}
		});

		performContentChanged();
		
		// A non-NoError result means the purchase did not start, so no callback will release the
		// lock.
		if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError) {
			TouchLocker.getInstance().unlock();
			performErrorKioskKitHappened(connectionError);
		}
	}
	
	
	//-------------------KioskkiController Listener----------------------------//

	@Override
	public void canRemoveDataForIssue(List<Issue> issues) {
		// Each issue the kit releases is deleted from disk and marked neither downloaded nor
		// readable; each deletion takes its own touch lock.
		for (Issue i : issues) {
			IssueKiosk ik =  getIssueForID(i.getId());
			deleteContentsForIssue(ik);
			ik.setIsDownloaded(false);
			ik.setIsReadable(false);
		}		
	}

	@Override
	public void onLoginCompleted(KioskKitController controller) {

	}

	@Override
	public void onLoginFailed(KioskKitController controller, ConnectionError error) {
		// Refreshes the view, records the first offline failure in the static flag, and reports
		// the error in every case.
		performContentChanged();
		if ((error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) && !IKNOW_IM_OFFLINE) {
			IKNOW_IM_OFFLINE = true;
		} else if (IKNOW_IM_OFFLINE) {
			ConnectionError.ConnectionErrorType type = error.getType();
		}
		performErrorKioskKitHappened(error);
	}

	@Override
	public void onIssueListUpdated(KioskKitController controller) {
		
		// Reloads the lists, then refreshes and unlocks only after the new lists are in place.
		updateIssuesFromDB(new OnIssuesUpdated() {
			@Override
			public void onIssuesUpdated(List<IssueKiosk> issues) {
				performContentChanged();
				TouchLocker.getInstance().unlock();
			}
		});

		
	}

	
	
	@Override
	public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
		
	}

	@Override
	public void onError(KioskKitController controller, ConnectionError error) {
		// A kit error ends whatever request holds the touch lock before the error is shown.
		TouchLocker.getInstance().unlock();
		performErrorKioskKitHappened(error);
	}
	
	
	//-----------------------//
		
	
	private static long refreshFrequenceTimer = 0;
	/**
	 * Minimum gap in milliseconds between progress-driven refreshes. The timer starts at 0, so the
	 * first progress event always refreshes.
	 */
	private static long REFRESH_MIN_DELAY = 2000;
	
	//----------------ZaveDownloadManager Listener ----------------------------//

	@Override
	public void onFirstPartCompleted(String issueID,
			boolean hasMultiplePart) {
		// The first part is enough to open the reader, so the issue becomes readable before the
		// download finishes.
		IssueKiosk i = getIssueForID(issueID);
		
		if (i != null) {
			i.setIsReadable(true);
			
			performContentChanged();
		}
	}

	@Override
	public void onProgressChanged(String issueId, int globalDownloadProgress, int firstPartDownloadProgress) {

		// Issue state is updated on every event, but the view refreshes at most once per
		// REFRESH_MIN_DELAY. If the last refresh was at T, events at T+500 and T+2100 skip and
		// refresh respectively. `onCompleted` refreshes unconditionally, so the final state is
		// always shown.
		IssueKiosk ik = getIssueForID(issueId);

		if (ik != null) {
			ik.setDownloadStarted(true);
			ik.setDownloading(true);
			ik.setFirstPartDownloadProgress(firstPartDownloadProgress);
			ik.setGlobalDownloadProgress(globalDownloadProgress);
			if (firstPartDownloadProgress == 100) ik.setIsReadable(true);
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime - refreshFrequenceTimer > REFRESH_MIN_DELAY) {
			refreshFrequenceTimer = currentTime;
			performContentChanged();
		}

	}

	@Override
	public void onCanceled(String issueId) {
		// If nothing was readable yet, the stored hash is cleared. The next source request then
		// sees no stored hash and downloads without asking about a new version.
		IssueKiosk issue = getIssueForID(issueId);
		if (issue != null && issue.isReadable() == false) {
			SettingsManager.addIssueHash(_context, issue.getId(), null);
		}
		resetDownload(issueId);
	}
	
	@Override
	public void onCompleted(String issueID) {
		// A completed preview reports the suffixed id. For example, "abc-preview" does not match,
		// is split into {"abc"}, and "abc" is looked up instead.
		IssueKiosk ik = getIssueForID(issueID);
		if (ik == null) {
			String[] separated = issueID.split(SUFFIX_PREVIEW_ID);
			String newID = null;
			if (separated.length > 0) {
				 newID = separated[0];
			}
			
			if (StringUtils.isNullOrEmpty(newID) == false) {
				ik = getIssueForID(newID);
			}
		}
		
		if (ik != null) {
			ik.setDownloadStarted(false);
			ik.setDownloading(false);
			ik.setDownloadCancelling(false);
			ik.setDownloadingPreview(false);
			ik.setFirstPartDownloadProgress(100);
			ik.setGlobalDownloadProgress(100);
			ik.setIsDownloaded(true);
			ik.setIsExtracting(false);
			// Listeners hear of the download only when an issue was found; the content-change
			// event is sent either way.
			performIssueDownloaded(ik);
		}		
		performContentChanged();

	}

	@Override
	public void onExceptionOccurred(String issueID, Exception ex) {
		// Any failure clears the stored hash for a known issue, so the next attempt is treated as
		// a first download.
		IssueKiosk issue = getIssueForID(issueID);
		if (issue != null) SettingsManager.addIssueHash(_context, issue.getId(), null);
		resetDownload(issueID);
		if (ex != null) {
			boolean isCancellation = ex instanceof CancellationException;
		}
	}
	
	public static void resetOnlineState() {
		IKNOW_IM_OFFLINE = false;
	}
	
	public void setKioskDialogListener (KioskDialogListener kioskDialogListener) {
		_kioskDialogListener = kioskDialogListener;
	}
	
	public void performShowInfoDialog (int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
		if (_kioskDialogListener != null) {
			_kioskDialogListener.showInfoDialog(resourceIconID, title, content, dialogListener);
		}

	}
	
	
	/**
	 * Multi-part issues not yet fully downloaded get a simple dialog whose Runnable deletes the
	 * old files and then downloads. All others go through the dialog listener, where yes deletes
	 * and re-downloads, and no opens the reader on the current copy.
	 */
	public void performShowDownloadAVEVersionDialog (final String source, final String issueId, final String hash, final String kind) {
		final IssueKiosk issue = getIssueForID(issueId);
		// Compares the stored kind with "MULTI_PART" exactly, letter case included.
		if (issue.getKind().equals("MULTI_PART") && issue.isDownloaded() == false) {
			DialogUtils.showSimpleDialog(_context, 0, _context.getString(R.string.afdptek_dialog_title_information),
                    _context.getString(R.string.afdptek_dialog_text_new_pdl_version), new Runnable() {
                @Override
                public void run() {
                    deleteContentsForIssue(issue, new Runnable() {
                        @Override
                        public void run() {
                            performDownload(source, issueId, hash, kind);
                        }
                    });
                }
            });
		} else {
			// Goes through `_kioskDialogListener`; if none is set, no dialog appears and neither
			// answer branch runs.
			performShowInfoDialog(android.R.drawable.ic_dialog_info, 
					_context.getString(R.string.afdptek_dialog_title_information), 
					_context.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__), 
					new DialogUtils.SimpleQuestionListener() {       
				@Override
				public void dialogResponse(boolean response, Object tag) {
					if (response == true) {
						deleteContentsForIssue(issue, new Runnable() {
							@Override
							public void run() {
								performDownload(source, issueId, hash, kind);
							}
						});
					} else {
						performStartReader(issue);
					}
				}

				@Override
				public void dialogCancelled(Object tag) {}
			});
		}
	}

	
	/**
	 * On a yes answer, the task is found asynchronously by id and its head is cancelled. Progress
	 * is zeroed and the issue is marked cancelling; the full reset arrives later through
	 * `onCanceled` and `resetDownload`.
	 */
	public void performShowCancelDownloadDialog (final IssueKiosk issue,final long taskID) {
		
		performShowInfoDialog(android.R.drawable.ic_dialog_alert, 
				_context.getString(R.string.afdptek_dialog_title_warning),
				_context.getResources().getString(R.string.afdptek_dialog_text_cancel_download),
				new DialogUtils.SimpleQuestionListener() {            
			@Override
			public void dialogResponse(boolean response, Object tag) {
				if (response == true) {
					final TasksManagerProxy proxy = TasksManagerProxy.getInstance(_context);
					proxy.find(taskID, new TasksManagerProxy.SearchTaskRequestListener() {

						@Override
						public void onTaskRequestReturned(Task<?, ?, ?> res) {
							if (res != null) {
								// `cancel(false)` asks the head task to stop without interrupting
								// a running thread.
								res.head().cancel(false);
								
								issue.setFirstPartDownloadProgress(0);
								issue.setGlobalDownloadProgress(0);
								issue.setDownloadCancelling(true);
								
								performContentChanged();
							}
						}
					});
				}
			}

			@Override
			public void dialogCancelled(Object tag) {}
		});
	}
	
	
	public void removeListeners () {
		ZaveDownloadManager.getInstance(_context).removeListener(this);
	}
	
	/**
	 * With the context cleared, the next getInstance builds a new controller, so this one leaves
	 * the kit's listeners.
	 */
	public void unbindResources() {		
		_kkcontroller.removeKioskKitControllerListener(this);
		_kkcontroller.removekioskKitSubscriptionsListener(this);
		_context = null;
	}
	
	public void setKioskContentListener (KioskContentListener listener) {
		_kioskContentlistener = listener;
	}
	
	/**
	 * Returns the live field, which reloads refill in place and purchases append to.
	 */
	public List<IssueKiosk> getAcquiredIssues () {
		return _acquiredIssues;
	}
	
	
	public List<IssueKiosk> getSellingIssues () {
		return _sellingIssues;
	}
	
	/**
	 * Asks the kit for issues matching -1 and a filter map with the key "buuyingState" set to
	 * true. Touch is unlocked, then each result has its buying flag cleared and is saved back.
	 */
	public void resetBuyingStates() {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("buuyingState", true);
		List<Issue> buyingIssues = _kkcontroller.getIssues(-1, hm);
		TouchLocker.getInstance().unlock();
		if (buyingIssues.isEmpty() == false) {
			for (Issue i : buyingIssues) {
				i.setBuying(false);
				_kkcontroller.saveIssue(i);
			}
		}
	}


	//----------------KioskKitSubscriptions-----------------------------------//
	
	@Override
	public void onSubscriptionsUpdated() {
		// Subscription changes end any pending purchase lock; listeners get an empty request id.
		TouchLocker.getInstance().unlock();
		performSubscriptionUpdated("");
	}
	
	/**
	 * Scans every product of every title. If several share the SKU, the last one wins; with no
	 * match, the result is null.
	 */
	public Product getSubscriptionBySku(String sku) {
		Product res = null;
		List<Title> titles = _kkcontroller.getTitles();
		for (Title defaultTitle : titles) {
			List<Product> products = defaultTitle.getProducts();
			for (Product product : products) {
				if (product != null && product.getSku() != null && product.getSku().contentEquals(sku)) {
					res = product;
				}
			}
		}
		return res;
	}
	
	//------------------ ISSUE ------------------------------//
	private void onIssuePurchaseFailed(String requestId, ConnectionError connectionError, boolean hasErrorBeenShown, Issue issue) {
		// Listeners are told first, then touch is unlocked and the buying flag cleared.
		performIssuePurchaseFailed(issue, requestId);
		
		TouchLocker.getInstance().unlock();
		
		if (issue != null) {
			issue.setBuying(false);
			performContentChanged();
		}
		
		
		// An issue already bought starts a restore with a message naming the market. Touch is
		// locked again until the restore reports it has finished.
		if (connectionError.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError ) {
			TouchLocker.getInstance().lock();
			RestoreManager.getInstance(_context).startRestore((Activity)_context, _context.getString(R.string.afdptek_restore_issue_already_bought, 
					RestoreManager.getInstance(_context).getMarketName()),
					new RestoreManager.RestoreListener() {
						@Override
						public void onRestoreFinished() {
							TouchLocker.getInstance().unlock();
						}
					});
		} else if (connectionError.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError && connectionError.getType() != ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError && !hasErrorBeenShown) {
			// Shown unless the user cancelled, a subscription was already bought, or the kit has
			// already displayed the error.
			performErrorKioskKitHappened(connectionError);
		}
	}
	
	
	
	private void onIssuePurchaseCompleted (final String requestId, String productId, Issue issue) {
		// The purchase is done, but `downloadShouldStart` below locks touch again for its source
		// request.
		TouchLocker.getInstance().unlock();
		
		IssueKiosk ik = getIssueForID(productId);
		if (ik != null) {
			ik.setBuying(false);
			ik.setAcquired(true);
			_acquiredIssues.add(ik);
			performIssuePurchaseCompleted(ik, requestId);
			downloadShouldStart(ik);
			performContentChanged();
		} else {

			// The wrapper is built before the reload. Its download still works because
			// `downloadShouldStart`'s callback finds the reloaded entry by id and attaches the
			// parts there.
			final IssueKiosk issueKioskWrapper = new IssueKiosk(_kkcontroller.getIssue(productId));
			updateIssuesFromDB(new OnIssuesUpdated() {
				@Override
				public void onIssuesUpdated(List<IssueKiosk> issues) {
					performIssuePurchaseCompleted(issueKioskWrapper, requestId);
					downloadShouldStart(issueKioskWrapper);
					performContentChanged();
				}
			});
		}
	}

    private void saveIssuesKind (String issueId, String issueKind) {
        // Ignores null ids or kinds and never overwrites a kind already stored.
        if (issueId != null && issueKind != null && _issuesKinds.containsKey(issueId) == false) {
            _issuesKinds.put(issueId, issueKind);
        }
    }
	
	public String getIssueKind (String issueId) {
		// Falls back to "DEFAULT" for null or unknown ids.
		String issueKind = "DEFAULT";
		
		if (issueId != null && _issuesKinds.containsKey(issueId)) {
			issueKind = _issuesKinds.get(issueId);
		}
		
		return issueKind;
	}
	
	private void resetDownload(String issueID) {
        // Clears download flags and progress but leaves the readable flag untouched. A refresh is
        // sent even when the id is unknown.
        IssueKiosk issue = getIssueForID(issueID);
        if (issue != null) {
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setDownloadCancelling(false);
            issue.setGlobalDownloadProgress(0);
            issue.setIsDownloaded(false);
        }
        performContentChanged();
    }
}
