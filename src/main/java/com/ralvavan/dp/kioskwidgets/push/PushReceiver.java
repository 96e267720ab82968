/*
 * Turns incoming push messages into either a system notification or a background issue download.
 * Pushes with content available go to the download path: subscribers start it directly, while
 * others first have the issue added to the current account for free. A download waits for KioskKit
 * to initialize. If the controller is not yet connected, the push is queued in _pendingDownloads
 * and the connection is started; once login completes, the queue is drained. Each download fetches
 * the issue and its source, starts loading the cover thumbnail, starts a single-part zave
 * download, then clears matching queue entries and unregisters from the controller once the queue
 * is empty.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Registered as a controller listener only while queued downloads exist; of the controller
 * callbacks, only onLoginCompleted does any work.
 */
public class PushReceiver implements PushNotificationListener, KioskKitControllerListener {

	private static final String LOG_TAG = "PushReceiver";

	/**
	 * Extra keys set on the intents that open the launcher activity; EXTRA_PUSH_ID gets a fresh
	 * random UUID on each intent.
	 */
	public static final String EXTRA_PUSH_ID = "extra_push_id";
	public static final String EXTRA_PUSH_RECEIVED = "extra_push_received";
	public static final String EXTRA_PUSH_ISSUE = "extra_push_issue";
	public static final String EXTRA_PUSH_TITLE = "extra_push_title";

	/**
	 * Preference file and key holding the counter that getUniqueNotificationId increments.
	 */
	private static final String PUSH_PREF = "PushNotificationPreferences";
	private static final String KEY_PUSH_ID = "PushId";

	/**
	 * When non-null, sIssueController is added as a listener to the zave download manager before
	 * each new download.
	 */
	public static TaskInfoPushFactory sTaskInfoFactory;
	public static IssuesController sIssueController;

	private KioskKitController _kioskKitController;

	/**
	 * Pushes waiting for the controller to connect; onLoginCompleted drains them and
	 * removePendingDownload drops entries by issue id.
	 */
	private List<PushData> _pendingDownloads;

	private Context _context;

	/**
	 * Static settings read when building notifications and download task info; if the launcher
	 * class is null, the plain notification is posted without a content intent.
	 */
	public static int NOTIFICATION_ICON;
	public static String NOTIFICATION_APP_NAME;
	public static Class<?> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS;

	public PushReceiver(Context context) {
		_context = context;
		_pendingDownloads = new ArrayList<PushData>();
	}

	@Override
	public void onPushNotificationReceived(PushData data) {
		// A push with content available never produces a plain notification here; only pushes
		// without content do.
		if (data.isContentAvailable()) {
			// Boolean.valueOf returns false for a missing or non-"true" value, so a push without a
			// "subscriber" field takes the free-issue path.
			boolean isSubscribed = Boolean.valueOf(data.getAdditionalFields().get("subscriber"));
			Log.i(LOG_TAG, "PushController is Content available (is subscribed : " + isSubscribed + ")");
			if (isSubscribed) {
				startDownloadInBackground(data);
			} else {
				addFreeIssueToAccount(data);
			}
		} else {
			Log.i(LOG_TAG, "PushController is Notification");
			startNotification(data);
		}
	}

	public void startNotification(PushData data) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
		// The id comes from a persisted counter, so a stored value of 4 gives this notification id
		// 5, and it does not replace earlier ones.
		int notificationId = getUniqueNotificationId(_context);
		mBuilder.setSmallIcon(NOTIFICATION_ICON);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(NOTIFICATION_APP_NAME);
		mBuilder.setContentText(data.getMessage());

		// Vibration is added only when the permission is granted; the pattern waits 0 ms, vibrates
		// 500 ms, pauses 250 ms, then vibrates 500 ms.
		if (_context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			long[] pattern = new long[] { 0, 500, 250, 500 };
			mBuilder.setVibrate(pattern);
		}
		if (NOTIFICATION_ACTIVITY_LAUNCHER_CLASS != null) {
			Intent resultIntent = new Intent(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
			resultIntent.putExtra(EXTRA_PUSH_RECEIVED, true);
			resultIntent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
			// Reuses the Launcher activity if it is already on top
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Clears the activities above the Launcher activity
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Title and issue extras are attached only when both fields are present and non-empty;
			// otherwise the launcher opens without a target issue.
			if(data.getAdditionalFields().containsKey("titleId") && data.getAdditionalFields().containsKey("issueId")){
				String titleId = data.getAdditionalFields().get("titleId");
				String issueId = (String)data.getAdditionalFields().get("issueId");
				if(!StringUtils.isNullOrEmpty(titleId) && !StringUtils.isNullOrEmpty(issueId)){
					resultIntent.putExtra(EXTRA_PUSH_TITLE,titleId);
					resultIntent.putExtra(EXTRA_PUSH_ISSUE,issueId);
				}
			}


			// PendingIntent matching ignores extras, so each notification uses its own request
			// code to keep its own extras.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.build();
		} else {
			Log.w(LOG_TAG, "Launcher Class not set properly");
		}
		// The notification is posted whether or not a content intent was set.
		NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Sets _kioskKitController, which downloadIssueDatas and removePendingDownload rely on, so
	 * this must run before either of them.
	 */
	public void startDownloadInBackground(final PushData data) {
		_kioskKitController = KioskKitController.getInstance(_context);
		_kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
			@Override
			public void onKioskKitInitialized(boolean isInitialized) {
				if (isInitialized) {
					if (_kioskKitController.isConnected()) {
						downloadIssueDatas(data);
					} else {
						_pendingDownloads.add(data);
						// Global cache paths and the handler are configured before connecting;
						// this is only needed on the not-yet-connected path.
						initControllers();
						_kioskKitController.addKioskKitControllerListener(PushReceiver.this);
						_kioskKitController.connect();
					}
				} else {
					Log.e(LOG_TAG, "KioskKit initialization error : ");
				}
			}
		});
	}

	@Override
	public void onLoginCompleted(KioskKitController kioskKitController) {
		// Replays every queued push; entries leave the queue later, when downloadZave calls
		// removePendingDownload.
		for (PushData data : _pendingDownloads) {
			downloadIssueDatas(data);
		}
	}

	@Override
	public void onLoginFailed(KioskKitController kioskKitController, ConnectionError error) {
	}

	@Override
	public void onIssueListUpdated(KioskKitController kioskKitController) {
	}

	@Override
	public void onIssueContentUpdated(KioskKitController kioskKitController, Issue issue) {
	}

	@Override
	public void onError(KioskKitController kioskKitController, ConnectionError error) {
	}

	@Override
	public void canRemoveDataForIssue(List<Issue> issues) {
	}

	/**
	 * Points the image cache and kiosk storage at the external cache directory, or falls back to a
	 * fixed relative "mnt/sdcard/" path when that directory is unavailable.
	 */
	private void initControllers() {
		KioskKitController.initHandler();
		KioskKitController.MULTI_PART_ACCESS = true;
		if (_context.getExternalCacheDir() != null) {
			ImageLoader.CACHE_SDCARD_DIR_PATH = _context.getExternalCacheDir().getAbsolutePath();
			KioskConstants.PATH_DIR = _context.getExternalCacheDir().getAbsolutePath() + File.separator;
		} else {
			ImageLoader.CACHE_SDCARD_DIR_PATH = "mnt" + File.separator + "sdcard" + File.separator;
			KioskConstants.PATH_DIR = "mnt" + File.separator + "sdcard" + File.separator;
		}
	}

	/**
	 * The issue id is read once, before initialization, and the full push is passed on to the
	 * download path afterwards.
	 */
	private void addFreeIssueToAccount(final PushData data) {
		final String issueId = data.getAdditionalFields().get("issueId");
		_kioskKitController = KioskKitController.getInstance(_context);
		_kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
			@Override
			public void onKioskKitInitialized(boolean isInitialized) {
				if (!isInitialized) {
					Log.e(LOG_TAG, "KioskKit initialization error : ");
					return;
				}
				// Runs only after initialization succeeds; a successful add, or an issue already
				// owned, both lead back into startDownloadInBackground with the same push.
				ConnectionHelper.getInstance(_context).addFreeIssueToCurrentAccount(issueId, new OnIssueAddedListener() {

					@Override
					public void onIssueAdded(String addedIssueId, ConnectionError error, String requestId) {
						// An issue already in the account is downloaded all the same.
						if (error == null || error.getType() == ConnectionError.ConnectionErrorType.NoError
								|| error.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
							startDownloadInBackground(data);
						} else {
							Log.e(LOG_TAG, "addFreeIssueToCurrentAccount error : " + error.getMessage());
						}
					}
				});
			}
		});

	}

	/**
	 * Both ids come from the push's additional fields; the issue and its source are requested
	 * together, so the cover and zave steps run only after one successful response.
	 */
	private void downloadIssueDatas(final PushData data) {
		String issueId = data.getAdditionalFields().get("issueId");
		String titleId = data.getAdditionalFields().get("titleId");

		_kioskKitController.requestIssueAndSource(issueId, titleId, new KioskKitIssueAndSourceListener() {
			@Override
			public void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError connectionError) {
				// Only NoError continues; any other error type is logged and the push stays in the
				// pending list.
				if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
					Log.i(LOG_TAG, "issueAndSource done");
					downloadIssueCoverThumbnail(issue);
					downloadZave(issue, source);
				} else {
					Log.e(LOG_TAG, "requestIssueAndSource error : " + connectionError.getMessage());
				}
			}
		});
	}

	/**
	 * Builds a 50 dp square cover URL and loads it through an AsyncImageView that is created for
	 * this purpose and never attached to a layout.
	 */
	private void downloadIssueCoverThumbnail(Issue issue) {
		int size = Pixels.convertDipsToPixels(_context, 50);
		Point coverSize = new Point(size, size);
		
		CoverManager coverManager = CoverManager.getInstance(_context);
		
		String coverUrl = coverManager.getCoverURL(issue, coverSize);
		AsyncImageView sourceImageView = new AsyncImageView(_context);
		sourceImageView.setUrl(coverUrl);
		sourceImageView.reload();
	}

	/**
	 * Skips the download when the issue is already on disk, but still clears the pending entries
	 * for that issue.
	 */
	private void downloadZave(final Issue issue, SourceInfo source) {
		if (issue != null && source != null) {
			ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
			if (!downloadManager.isDownloaded(issue.getId())) {
				if (sIssueController != null) {
					downloadManager.addListener(sIssueController);
				}
				// Update hash
				SettingsManager.addIssueHash(_context, issue.getId(), source.getHash());

				TaskInfo taskInfo = getTaskInfoDownloader(issue, false);
				downloadManager.getZave(_context, issue.getId(), source.getUrl(), taskInfo, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null);
			}
		}

		// Removal happens even when the source was null or nothing was downloaded, as long as the
		// issue itself is known.
		if (issue != null) {
			removePendingDownload(issue.getId());
		}
	}

	/**
	 * Builds the TaskInfo that drives the download's progress, success, cancel and failure
	 * notifications; the issue id serves as the notification tag.
	 */
	private TaskInfo getTaskInfoDownloader(Issue issue, final boolean isPreview) {
		// Default values
		int iconID = NOTIFICATION_ICON;
		String notificationTag = issue.getId();

		// Real values
		Uri iconBitmapUri = null;

		// The cover size matches the 50 dp thumbnail loaded in downloadIssueCoverThumbnail.
		int size = Pixels.convertDipsToPixels(_context, 50);

		Point coverSize = new Point(size, size);
		String coverUrl = CoverManager.getInstance(_context).getCoverURL(issue, coverSize);
		String coverIdentifier = CoverManager.getInstance(_context).getCoverID(issue, coverSize);
		
		// Our Bitmap processor to add shadow on cover
		AsyncImageView.getBitmapIdentifier(coverUrl, coverIdentifier,
				CoverManager.buildRightBottomShadowImageProcessor(_context, Pixels.convertDipsToPixels(_context, 6)));
		
		// Tapping the progress notification opens the launcher with this issue's title and issue
		// ids, as the plain push notification does when those fields are present.
		Intent intentProgressing = new Intent(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
		intentProgressing.putExtra(EXTRA_PUSH_RECEIVED, true);
		intentProgressing.putExtra(PushReceiver.EXTRA_PUSH_ID, UUID.randomUUID().toString());
		// Reuses the Launcher activity if it is already on top
		intentProgressing.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Clears the activities above the Launcher activity
		intentProgressing.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentProgressing.putExtra(EXTRA_PUSH_TITLE, issue.getTitle().getId());
		intentProgressing.putExtra(EXTRA_PUSH_ISSUE, issue.getId());

		// The completed notification reuses the same intent object, and cancellation has no
		// intent.
		Intent intentCompleted = intentProgressing;
		Intent intentCancelled = null;

		// The task notification uses a fixed title with the issue name; success shows the issue
		// name with a success text, and both cancel and exception show the issue name with the
		// failure text.
		String titleForTask = _context.getString(R.string.afdpkw_notif_persistent_title);
		String txtForTask = issue.getName();
		String titleForSuccess = issue.getName();
		String txtForSuccess = _context.getString(R.string.afdpkw_notif_success_txt);
		String titleForCancel = issue.getName();
		String txtForCancel = _context.getString(R.string.afdpkw_notif_failed_txt);
		String titleForException = issue.getName();
		String txtForException = _context.getString(R.string.afdpkw_notif_failed_txt);
		return new TaskInfo(notificationTag, iconID, null, iconBitmapUri, intentProgressing, intentCompleted, intentCancelled, titleForTask, txtForTask,
				titleForSuccess, txtForSuccess, titleForCancel, txtForCancel, titleForException, txtForException);
	}

	/**
	 * Removes every queued push with this issue id, duplicates included; once the list is empty,
	 * this receiver stops listening to the controller.
	 */
	private void removePendingDownload(String issueId) {
		Iterator<PushData> i = _pendingDownloads.iterator();
		while (i.hasNext()) {
			PushData data = i.next();
			if (issueId.contentEquals(data.getAdditionalFields().get("issueId"))) {
				i.remove();
			}
		}
		if (_pendingDownloads.isEmpty()) {
			Log.i(LOG_TAG, "Pending downloads done !");
			_kioskKitController.removeKioskKitControllerListener(this);
		}
	}

	/**
	 * Read-increment-write on the stored counter; the first call on a fresh install returns 1.
	 */
	private static int getUniqueNotificationId(Context context) {
		// Mode 0 is the private mode, so the counter is visible only to this app.
		SharedPreferences pushPref = context.getSharedPreferences(PushReceiver.PUSH_PREF, 0);
		SharedPreferences.Editor editor = pushPref.edit();
		int id = pushPref.getInt(PushReceiver.KEY_PUSH_ID, 0);
		// Increment id
		id++;
		editor.putInt(PushReceiver.KEY_PUSH_ID, id);
		// commit writes synchronously, so the new value is stored before the id is used.
		editor.commit();
		return id;
	}

}
