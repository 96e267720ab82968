/*
 * Serves as the single entry point for a kiosk catalogue. It forwards account, title, issue,
 * library, subscription, push and featured-item requests to ConnectionHelper, turns the returned
 * info objects into Title, Issue and Product rows stored through KioskKitDataController, and posts
 * outcomes to registered listener lists through sHandler. Requests pass through
 * executeDPConnectionTask, which queues them until onConnectionHelperInitialized flushes the
 * queue. A successful connection calls requestAllTitles, whose result saves titles and products
 * and then fans out per-title issue and subscription requests. Purchases and restores go through
 * InAppManager, and subscription receipts wait in SharedPreferences until the server confirms
 * them.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.OnIssuesRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.LocationUtils;
import android.content.SharedPreferences;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.Internet;
import com.google.gson.reflect.TypeToken;
import java.util.Locale;
import java.util.StringTokenizer;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.utils.zave.ZavePart;
import android.content.pm.PackageInfo;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with ConnectionHelper as the initialization, connection, demo and library
 * listener. Helper results for the default request paths (connect, account linking, titles, user
 * library, per-title subscriptions) therefore arrive in the override methods below. Several of
 * those overrides have empty bodies.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
    OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Name of the SharedPreferences file that holds the featured-item cache, the push registration
     * id and the location flag. The methods below pass the same literal "KioskKitPreferences"
     * rather than this constant, so the two must stay equal.
     */
    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";

    /**
     * Key that parseRequestInfos writes into the info map handed to OnIssuesRetrievedListener.
     * Callers read it to decide whether another page of purchased issues exists.
     */
    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";

    /**
     * Preference keys for push state in the KioskKitPreferences file; savePushRegistrationId and
     * loadPushRegistrationId use the same literals. The second key stores the application version
     * code rather than an id, so a registration saved by another build is treated as absent.
     */
    private static final String PUSH_REGISTRATION_ID_KEY = "PushRegistrationIdKey";
    private static final String PUSH_APPLICATION_VERSION_KEY = "PushApplicationIdKey";
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";

    /**
     * Pending subscription purchases live in their own preferences file. These are the file name,
     * the map key that wraps the list inside the JSON, and the preference key that holds the JSON;
     * the methods near the end use the matching literals.
     */
    private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";
    private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";
    private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";

    private static final String LOG_TAG = "KioskKitController";
    /**
     * Gates only part of the logging. Several Log calls, such as the title update summary and the
     * restore results, run regardless of this flag.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Process-wide switches read on each title refresh. UPDATED_ONLY_TITLES skips the per-title
     * issue requests, and DONT_REQUEST_USER_SUBSCRIPTIONS skips every subscription request.
     * MULTIPLE_TITLES_SUBSCRIPTIONS asks once for application-wide subscriptions instead of once
     * per title, and MULTI_PART_ACCESS makes requestSourceForIssue ask for the "MULTI_PART" kind.
     * Set them before connect so the first refresh sees them.
     */
    public static boolean UPDATED_ONLY_TITLES = false;
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Used only as a key prefix inside SharedPreferences, not as a directory: key "home" with
     * locale "fr" is stored under "featured-home_fr".
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured";

    /**
     * The context handed to the first getInstance call, kept for the instance's lifetime and used
     * for preferences, resources and factories. ConnectionHelper itself receives the application
     * context.
     */
    private Context _context;
    private ConnectionHelper _connectionHelper;

    /**
     * Owns the issue, title and product DAOs. Every write in this class is wrapped in
     * synchronized(_dataController) because several background tasks may save at once; reads are
     * not synchronized.
     */
    private KioskKitDataController _dataController;
    /**
     * Shared mode read when issue requests complete: the Month and Year values make the completion
     * switches call updateIssueInDate instead of notifying listeners. One field serves all
     * requests, so the value seen at completion is whatever the latest request set.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;
    /**
     * Plain lists of registered callbacks, one per listener interface. The add methods keep them
     * free of duplicates, and the perform methods iterate them inside runnables posted to
     * sHandler.
     */
    private List<KioskKitControllerListener> _kioskKitControllerListeners;
    private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private List<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;

    /**
     * Holds tasks submitted before ConnectionHelper finished initializing. The copy-on-write list
     * lets onConnectionHelperInitialized iterate a snapshot while other threads may still add to
     * it.
     */
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;
    /**
     * Credentials kept between linkDeviceWithUser and onAccountLinked. They are saved as the user
     * only if linking succeeds, and cleared afterwards either way.
     */
    private String _userMailTmp;
    private String _passwordTmp;
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;
    /**
     * Availability filter sent with getIssuesForTitle; no shown method changes it from All.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * Monitor and counters that let the restore background thread wait for each asynchronous
     * restoreTransaction result in turn. Index, total and error are written under
     * _restoreInProgressLock by initRestoreSync and incrTransactionRestoredSync.
     */
    private Object _restoreInProgressLock = new Object();
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    /**
     * Single slot, so each isInitialized call replaces the previously stored listener.
     */
    private OnKioskKitInitializedListener _onKioskKitInitializedListener;
    private boolean _isInitialized;
    /**
     * Starts true in the constructor and is cleared once, in onConnectionHelperInitialized. While
     * it is true, executeDPConnectionTask queues tasks instead of running them.
     */
    private AtomicBoolean _isInitializationInProgress;
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * Both store managers stay null until their factory callbacks deliver them, which happens
     * asynchronously after helper initialization. Methods that need them check for null and either
     * report an error or fall back.
     */
    private InAppManager _inAppManager;
	private PushManager _pushManager;
	/**
	 * True from the start of a push subscribe or unsubscribe until
	 * performPushNotificationRequestProgressingCompleted clears it.
	 */
	private AtomicBoolean _isPushNotificationSubscribing;
    /**
     * Single slot, fired at most once by performPushNotificationRequestProgressingCompleted and
     * then cleared.
     */
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    private static KioskKitController sInstance;

    /**
     * Lazily creates the singleton under the class lock. A null context before creation returns
     * null; once the instance exists, later contexts are ignored and the first one stays in use.
     */
    public static synchronized KioskKitController getInstance(Context context) {
		if ((sInstance == null) && (context != null)) {
			sInstance = new KioskKitController(context);
		}
		return sInstance;
	}

    /**
     * Created once when the class loads. Every listener notification, restore callback and
     * restoreTransaction call in this class is posted through it.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Touching sHandler forces class loading, and so handler creation, on the calling thread; the
     * looper value itself is discarded. ConnectionHelper's own handler is prepared the same way.
     */
    public static void initHandler() {
        sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    /**
     * Private, so instances come only from getInstance. The registrations at the end route helper
     * initialization, connection results and demo mode into this object.
     */
    private KioskKitController(Context context) {
		_context = context;
		_isInitialized = false;
        // Starts as in progress so requests made before the helper reports initialization are
        // queued rather than dropped.
        _isInitializationInProgress = new AtomicBoolean(true);
        _kioskKitControllerListeners = new ArrayList<KioskKitControllerListener>();
        _kioskKitSubscriptionsListeners = new ArrayList<KioskKitSubscriptionsListener>();
        _kioskKitConnectionListeners = new ArrayList<KioskKitConnectionListener>();
        _kioskKitTitlesListeners = new ArrayList<KioskKitTitlesListener>();
        _kioskKitFeaturedItemsListeners = new ArrayList<KioskKitFeaturedItemsListener>();
        _kioskKitIssuesWithSimpleQueryListeners = new ArrayList<KioskKitIssuesWithSimpleQueryListener>();
        _kioskKitSearchIssuesListeners = new ArrayList<KioskKitSearchIssuesListener>();
        _pendingDPConnectionRequest = new CopyOnWriteArrayList<Runnable>();
        _issueAvailability = ConnectionGlobals.IssueAvailability.All;
        _onKioskKitInitializedListener = null;
        _inAppManager = null;
		_pushManager = null;
        _isPushNotificationSubscribing = new AtomicBoolean(false);

		_dataController = new KioskKitDataController(context);
        // The helper gets the application context, unlike _context, which keeps whatever was
        // passed in.
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        _connectionHelper.setOnConnectionHelperInitializedListener(this);
		_connectionHelper.setOnConnectionEstablishedListener(this);
        _connectionHelper.setDemoListener(this);
        _connectionErrorFactory = _connectionHelper.getErrorFactory();
	}

    /**
     * Called by ConnectionHelper when its initialization ends. The store managers are requested
     * first. The in-progress flag is cleared before the queue is flushed, so any task that a
     * queued task or listener submits runs at once instead of landing in a queue that is about to
     * be cleared. Queued tasks run here whatever the value of success; later submissions go
     * through the isInitialized check in executeDPConnectionTask.
     */
    @Override
    public void onConnectionHelperInitialized(boolean success) {
        this.initializeInAppStoreManager();
        this.initializePushManager();
        _isInitialized = success;
        _isInitializationInProgress.set(false);

        if (null != _onKioskKitInitializedListener) {
            _onKioskKitInitializedListener.onKioskKitInitialized(_isInitialized);
        }

        for (Runnable command : _pendingDPConnectionRequest) {
            command.run();
        }
        // Clearing after the loop drops the snapshot just run, since executeDPConnectionTask stops
        // queuing once the flag is false.
        _pendingDPConnectionRequest.clear();
    }

    /**
     * Reports at once when initialization has already ended; otherwise the stored listener is
     * called from onConnectionHelperInitialized. In both cases only the latest listener is kept.
     */
    public void isInitialized(OnKioskKitInitializedListener onKioskKitInitializedListener) {
        _onKioskKitInitializedListener = onKioskKitInitializedListener;
        if ( ! _isInitializationInProgress.get()) {
            if (null != _onKioskKitInitializedListener) {
                _onKioskKitInitializedListener.onKioskKitInitialized(_isInitialized);
            }
        }
    }

    public boolean isConnected() {
        return _connectionHelper.hasSessionOpen();
    }

    /**
     * True only when a registration id is stored and was saved under the current application
     * version code; loadPushRegistrationId returns an empty string otherwise.
     */
    public boolean isSubscribedToNotifications() {
        String registration = loadPushRegistrationId();
        return ( false == TextUtils.isEmpty(registration) );
    }

    /**
     * Demo mode reaches controller listeners as a DemoEnable error through onError.
     */
    @Override
    public void onDemoEnabled() {
        this.performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    /**
     * Builds the in-app store manager for the configured market; any other market type adds no
     * allowed profile. The manager arrives asynchronously, and the sandbox flag it reports is
     * copied into a global so later receipts carry it.
     */
    private void initializeInAppStoreManager() {

        InAppManagerFactory inAppManagerFactory = new InAppManagerFactory();

        // Market type "2" is Google, "4" is Amazon
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        }
        else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }

        inAppManagerFactory.createInAppManager(_context, new InAppManagerFactory.OnInAppManagerInitializedListener() {

            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandbox) {
                _inAppManager = inAppManager;
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandbox;
            }
        });
    }

    /**
     * Get the displayed name of the In-App store provider profile. Possible values:
     * GOOGLE, AMAZON, UNDEFINED.
     *
     * @return the In-App store provider profile name to display.
     */
    public String getInAppStoreDisplayName() {
        // UNDEFINED is shown while no manager has been delivered yet, or when none was created.
        InAppManagerFactory.InAppStoreProfile providerProfile = InAppManagerFactory.InAppStoreProfile.UNDEFINED;
        if (null != _inAppManager) {
            providerProfile = _inAppManager.getInAppStoreProfile();
        }

        return providerProfile.getDisplayName();
    }

    /**
     * For any market type except the Google one, no profile is allowed. _pushManager may then stay
     * null, and push requests fail with BadMarketPlaceError.
     */
    private void initializePushManager()
	{
		PushManagerFactory pushManagerFactory = new PushManagerFactory();

		// Market type "2" is Google
		if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
			pushManagerFactory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.GOOGLE);
		}

		pushManagerFactory.createPushManager(_context, new PushManagerFactory.OnPushManagerInitializedListener() {
			@Override
			public void onPushManagerInitialized(PushManager pushManager) {
				_pushManager = pushManager;
			}
		});
	}

    /**
     * Get the displayed name of the Push store provider profile. Possible values:
     * GOOGLE, UNDEFINED.
     *
     * @return the Push store provider profile name to display.
     */
    public String getPushStoreDisplayName() {
        // Same fallback as the store name: UNDEFINED until a push manager exists.
        PushManagerFactory.PushStoreProfile providerProfile = PushManagerFactory.PushStoreProfile.UNDEFINED;
        if (null != _pushManager) {
            providerProfile = _pushManager.getPushStoreProfile();
        }

        return providerProfile.getDisplayName();
    }

    //*****************************************  Add/Remove Listener methods  *******************************************//
    
    /**
     * Add a KioskKitControllerListener to this object methods'callbacks.
     * 
     * @param kioskKitControllerListener the KioskKitControllerListener to add
     */
    public void addKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
        // The contains check means that registering a listener twice still gives it one
        // notification per event.
        if (!_kioskKitControllerListeners.contains(kioskKitControllerListener)) {
            _kioskKitControllerListeners.add(kioskKitControllerListener);
        }
    }

    /**
     * Add a KioskKitSubscriptionsListener to this object methods'callbacks.
     * 
     * @param kioskKitSubscriptionsListener the KioskKitSubscriptionsListener to add
     */
    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener kioskKitSubscriptionsListener) {
        if (!_kioskKitSubscriptionsListeners.contains(kioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.add(kioskKitSubscriptionsListener);
        }
    }

    /**
     * Add a KioskKitConnectionListener to this object methods'callbacks.
     * 
     * @param kioskKitConnectionListener the KioskKitConnectionListener to add
     */
    public void addKioskKitConnectionListener(KioskKitConnectionListener kioskKitConnectionListener) {
        if (!_kioskKitConnectionListeners.contains(kioskKitConnectionListener)) {
            _kioskKitConnectionListeners.add(kioskKitConnectionListener);
        }
    }

    /**
     * Add a KioskKitTitlesListener to this object methods'callbacks.
     * 
     * @param kioskKitTitlesListener the KioskKitTitlesListener to add
     */
    public void addKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (!_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.add(kioskKitTitlesListener);
        }
    }

    /**
     * Add a KioskKitFeaturedItemsListener to this object methods'callbacks.
     * 
     * @param kioskKitFeaturedItemsListener the KioskKitFeaturedItemsListener to add
     */
    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener) {
        if (!_kioskKitFeaturedItemsListeners.contains(kioskKitFeaturedItemsListener)) {
            _kioskKitFeaturedItemsListeners.add(kioskKitFeaturedItemsListener);
        }
    }
    
    /**
     * Add a KioskKitIssuesWithSimpleQueryListener to this object methods'callbacks.
     * 
     * @param kioskKitIssuesWithSimpleQueryListener the KioskKitIssuesWithSimpleQueryListener to add
     */
    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitIssuesWithSimpleQueryListener) {
        if (!_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitIssuesWithSimpleQueryListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.add(kioskKitIssuesWithSimpleQueryListener);
        }
    }

    /**
     * Add a KioskKitSearchIssuesListener to this object methods'callbacks.
     * 
     * @param kioskKitSearchIssuesListener the KioskKitSearchIssuesListener to add
     */
    public void addKioskKitSearchIssuesListener(KioskKitSearchIssuesListener kioskKitSearchIssuesListener) {
        if (!_kioskKitSearchIssuesListeners.contains(kioskKitSearchIssuesListener)) {
            _kioskKitSearchIssuesListeners.add(kioskKitSearchIssuesListener);
        }
    }

    /**
     * Remove a KioskKitControllerListener from this object methods'callbacks
     * 
     * @param kioskKitControllerListener the KioskKitControllerListener to remove
     */
    public void removeKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
        // Removing a listener that was never added does nothing. A notification already posted but
        // not yet run skips a listener removed in between, because the list is read only when the
        // runnable executes.
        if (_kioskKitControllerListeners.contains(kioskKitControllerListener)) {
            _kioskKitControllerListeners.remove(kioskKitControllerListener);
        }
    }

    /**
     * Remove a KioskKitSubscriptionsListener from this object methods'callbacks
     * 
     * @param kioskKitSubscriptionsListener the KioskKitSubscriptionsListener to remove
     */
    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener kioskKitSubscriptionsListener) {
        if (_kioskKitSubscriptionsListeners.contains(kioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.remove(kioskKitSubscriptionsListener);
        }
    }

    /**
     * Remove a KioskKitConnectionListener from this object methods'callbacks
     * 
     * @param kioskKitConnectionListener the KioskKitConnectionListener to remove
     */
    public void removeKioskKitConnectionListener(KioskKitConnectionListener kioskKitConnectionListener) {
        if (_kioskKitConnectionListeners.contains(kioskKitConnectionListener)) {
            _kioskKitConnectionListeners.remove(kioskKitConnectionListener);
        }
    }

    /**
     * Remove a KioskKitTitlesListener from this object methods'callbacks
     * 
     * @param kioskKitTitlesListener the KioskKitTitlesListener to remove
     */
    public void removeKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.remove(kioskKitTitlesListener);
        }
    }

    /**
     * Remove a KioskKitFeaturedItemsListener from this object methods'callbacks
     * 
     * @param kioskKitFeaturedItemsListener the KioskKitFeaturedItemsListener to remove
     */
    public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener) {
        if (_kioskKitFeaturedItemsListeners.contains(kioskKitFeaturedItemsListener)) {
            _kioskKitFeaturedItemsListeners.remove(kioskKitFeaturedItemsListener);
        }
    }
    
    /**
     * Remove a KioskKitIssuesWithSimpleQueryListener from this object methods'callbacks
     * 
     * @param kioskKitIssuesWithSimpleQueryListener the KioskKitIssuesWithSimpleQueryListener to remove
     */
    public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitIssuesWithSimpleQueryListener) {
        if (_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitIssuesWithSimpleQueryListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.remove(kioskKitIssuesWithSimpleQueryListener);
        }
    }

    /**
     * Remove a KioskKitSearchIssuesListener from this object methods'callbacks
     * 
     * @param kioskKitSearchIssuesListener the KioskKitSearchIssuesListener to remove
     */
    public void removeKioskKitSearchIssuesListener(KioskKitSearchIssuesListener kioskKitSearchIssuesListener) {
        if (_kioskKitSearchIssuesListeners.contains(kioskKitSearchIssuesListener)) {
            _kioskKitSearchIssuesListeners.remove(kioskKitSearchIssuesListener);
        }
    }
    
    //*****************************************  User Account Management methods  *******************************************//

    /**
     * Save the user email and password.
     * 
     * @param login the user email
     * @param password the user password
     */
    public void saveUser(String login, String password) {
        // Stored through ConnectionHelper; onAccountLinked calls the three-argument overload after
        // a successful link.
        _connectionHelper.saveUser(login, password);
    }

    /**
     * Save the user email and password along with the account connection type.
     * 
     * @param login the user email
     * @param password the user password
     */
    public void saveUser(String login, String password, ConnectionHelper.AccountConnectionType accountConnectionType) {
        _connectionHelper.saveUser(login, password, accountConnectionType);
    }
    
    /**
     * Reset all user data.
     */
    public void resetUserData() {
        // Also invoked after a BadLoginError on a linked device and after a successful unlink, in
        // both cases before reconnecting.
        _connectionHelper.resetUserData();
    }
    
    /**
     * Enables or disables the user data persistance and saves the user data.
     *
     * @param isUserDataPersistent Enables or disables the user data persistance
     */
    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        // The flag is set first and then the user data is saved, so the new setting persists.
        _connectionHelper.getUserData().setIsUserDataPersistent(isUserDataPersistent);
        _connectionHelper.getUserData().save(_context);
    }

    /**
     * Returns true if user data persistance is enabled.
     * 
     * @return true if user data persistance is enabled
     */
    public boolean isUserDataPersistent() {
        return _connectionHelper.getUserData().isUserDataPersistent();
    }

	/**
	 * Indicates if the current device is linked to a user account
	 * 
	 * @return true if one user is linked
	 */
    public boolean isLinked() {
        return _connectionHelper.isLinked();
    }

    /**
     * 
     * @return true if the device has access to tester issues.
     */
    public boolean isTester() {
        return _connectionHelper.isTester();
    }
    
    /**
	 * Current e-mail address
	 * 
	 * @return current e-mail address
	 */
    public String getLinkedLogin() {
        // The linked login and password are what unlinkDeviceWithUser sends to the server.
        return _connectionHelper.getLinkedLogin();
    }

	/**
	 * Returns the metadatas associated to this user
	 *
	 * @return the metadatas previously associated
	 */
	public String getAccountMetadatas(){
		return _connectionHelper.getUserData().getMetadatas();
	}

    /**
     * Current AccountConnectionType
     *
     * @return current AccountConnectionType
     */
    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return _connectionHelper.getUserData().getAccountConnectionType();
    }

    /**
     * Current password
     * 
     * @return current password
     */
    public String getLinkedPassword() {
        return _connectionHelper.getLinkedPassword();
    }

    /**
     * Runs the task once the connection helper is initialized; while initialization is in progress
     * the task is queued, and it is dropped if the helper failed to initialize.
     */
    private void executeDPConnectionTask(Runnable task) {
        if (!_isInitializationInProgress.get()) {
            // Once initialization has ended, the task runs synchronously on the caller's thread.
            // If the helper failed to initialize, the task is discarded without any callback.
            if (_connectionHelper.isInitialized()) {
                task.run();
            }
        } else {
            // Queued tasks run later, on the thread that delivers onConnectionHelperInitialized.
            _pendingDPConnectionRequest.add(task);
        }
    }

    //***************************************** Connect and Open a session methods *******************************************//

    /**
     * Connect and open a session
     */
    public void connect() {
		// No listener is passed because this object is the registered connection-established
		// listener. The result arrives in onConnectionEtablished, which then refreshes titles.
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				_connectionHelper.connect(null);
			}
		});
	}

    //*****************************************  Device account management methods  *******************************************//

    /**
     * Log into a magazine account, and associate the device and its subscriptions to this account
     *
     * @param login (mail)
     * @param password
     */
    public void linkDeviceWithUser(String login, String password) {
        // No account type is given, so the helper receives null for it.
        linkDeviceWithUser(login, password, null);
    }

    /**
     * Log into a magazine account, and associate the device and its subscriptions to this account
     *
     * @param login (mail)
     * @param password
     * @param accountConnectionType
     */
    public void linkDeviceWithUser(final String login, final String password, final ConnectionHelper.AccountConnectionType accountConnectionType) {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// Either field being non-empty is enough to try, for example an empty login with a
				// password; only both empty is rejected locally with BadParameterError. Both
				// values must be non-null, since length() is called on them.
				if (login.length() > 0 || password.length() > 0) {
					_userMailTmp = login;
					_passwordTmp = password;
					_connectionTypeTmp = accountConnectionType;
					// Passing this routes the answer to onAccountLinked, which reads the temporary
					// fields set just above.
					_connectionHelper.linkDeviceWithUser(login, password, accountConnectionType, KioskKitController.this);
				} else {
					performAccountLinked(login, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
				}
			}
		});
	}


	/**
     * Unlink device ID from authentication mail.
     */
    public void unlinkDeviceWithUser() {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {

				// Sends the stored login, password and connection type, so unlinking needs a
				// linked user; the answer arrives in onAccountUnlinked.
				ConnectionHelper.AccountConnectionType type =_connectionHelper.getLinkedAccountConnectionType();
				_connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(),
						type, KioskKitController.this);
			}
		});
	}

    /**
     * LookUp for the email.
     */
    public void lookUpUserAccount(String login) {
        lookUpUserAccount(login, null);
    }

    public void lookUpUserAccount(final String login, final ConnectionHelper.AccountConnectionType accountConnectionType) {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// An empty login is rejected locally, and performAccountFounded then reports not
				// found because the error is not NoError. The login must be non-null because
				// length() is called on it.
				if (login.length() > 0) {
					_connectionHelper.lookupUser(login, accountConnectionType, KioskKitController.this);
				} else {
					performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
				}
			}
		});
	}

    public void createUserAccount(final String login, final String password, final boolean checkMailFormat) {
        createUserAccount(login, password, null, checkMailFormat);
    }

    public void createUserAccount(final String login, final String password, final ConnectionHelper.AccountConnectionType acountConnectionType, final boolean checkMailFormat) {
        // The five-argument overload takes the account type before the password, so the arguments
        // are reordered here; no metadata is sent.
        createUserAccount(login, acountConnectionType, password, null, checkMailFormat);
    }

    public void createUserAccount(final String login, final ConnectionHelper.AccountConnectionType accountConnectionType, final String password, final Map<String, Object> metaDatas, final boolean checkMailFormat) {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// Only the login is checked; an empty password is passed on to the helper as is.
				if (login.length() > 0) {
					_connectionHelper.createAccountWithUser(login, password, accountConnectionType, metaDatas, checkMailFormat, KioskKitController.this);
				} else {
					performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
				}
			}
		});
	}

    /**
     * Start the request of all titles
     */
    public void requestAllTitles() {
        // Passing this sends the result to onAllTitlesFinished, which saves titles and products
        // and fans out issue and subscription requests.
        requestAllTitles(this);
    }

    public void requestAllTitles(final AllTitlesListener allTitlesListener) {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// Last has no case of its own in the completion switches, so completions after a
				// title refresh fall to the default branch and notify listeners.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
				_issueRequestDate = null;

				_connectionHelper.getAllTitles(allTitlesListener);
			}
		});
	}

    /**
     * Fetches issues for several queries at once. The helper result maps each title id to a map
     * holding an "issues" list of IssueInfo. A successful result is converted, saved and priced on
     * a background task, and then every simple-query listener receives a map from title id to its
     * issues. On failure the listeners receive null with the error.
     */
    public void requestIssuesWithSimpleQuery(final List<TitleQuery> queries) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getIssuesWithSimpleQuery(queries, new AllIssuesWithSimpleQueryListener() {

                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final HashMap<String, Object> result, final ConnectionError error) {

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {


                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private HashMap<String, List<Issue>> _result;

                                @Override
                                protected Void doInBackground(Void... params) {

                                    _result = new HashMap<>();

                                    List<String> titleIds = new ArrayList<String>();
                                    Set<String> keys = result.keySet();
                                    Gson gson = new Gson();
                                    Set<String> skus = new HashSet<>();

                                    for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                                        String key = i.next();
                                        titleIds.add(key);
                                    }

                                    List<Issue> issuesToSave = new ArrayList<>();
                                    // Titles are loaded once into a map so each issue does not
                                    // trigger its own title query.
                                    HashMap<String, Title> allTitles = titleListToHashmap(getTitles());

                                    for (String titleId : titleIds) {
                                        List<Issue> issues = new ArrayList<Issue>();
                                        HashMap<String, Object> dict = (HashMap<String, Object>)result.get(titleId);
                                        // Each value is cast to a map with an "issues" ArrayList
                                        // of IssueInfo; any other shape throws a
                                        // ClassCastException on the background thread.
                                        List<IssueInfo> issueInfos = (ArrayList<IssueInfo>)dict.get("issues");
                                        for (IssueInfo issueInfo : issueInfos) {
                                            // The title may be null when the id is not stored
                                            // locally; the conversion still receives it.
                                            Title title = allTitles.get(titleId);
                                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                            if (issue != null) {
                                                issuesToSave.add(issue);
                                                issues.add(issue);
                                            }

                                            if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
                                                skus.add(issue.getSku());
                                            }
                                        }

                                        // Titles with no convertible issue are left out, so
                                        // listeners never see an empty list for a title.
                                        if (issues.size() > 0) {
                                            _result.put(titleId, issues);
                                        }
                                    }

                                    if (issuesToSave.size() > 0) {
                                        saveIssues(issuesToSave);
                                    }

                                    // Prices are refreshed for every collected SKU, with an empty
                                    // set when none of the issues had one.
                                    KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);


                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        // _result is filled by doInBackground, which runs before
                                        // onPostExecute, so listeners see the complete map.
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();

                        }
                        else {
                            for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                listener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }
                        }


                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

	//****************************************
	// ISSUES PART
	//****************************************

    /**
     * Request to the dp api for all the issue the user purchased.
     *
     * @deprecated Use {@link #requestPurchasedIssues(OnIssuesRetrievedListener)} instead.
     */
    @Deprecated
    public void requestPurchasedIssues() {
        // Deprecated form: issues are still fetched and saved, but the outcome goes to an empty
        // listener.
        requestPurchasedIssues(new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {

            }
        });
    }

    /**
     * Request to the dp api for all the issue the user purchased. This method calls the KioskKitIssuesListener when the request is done.
     *
     * @param controllerIssuesListener The callback used to notify this call is done.
     * @deprecated Use {@link #requestPurchasedIssues(int, int, OnIssuesRetrievedListener)} instead.
     */
    @Deprecated
	public void requestPurchasedIssues(final KioskKitIssuesListener controllerIssuesListener) {
		// A limit of -1 with offset 0 is passed through to the helper. The title argument of the
		// old callback is always null here.
		requestPurchasedIssues(-1, 0, new OnIssuesRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> infosDataMap, ConnectionError error) {
                if (controllerIssuesListener != null)
                    controllerIssuesListener.onIssuesUpdated(null, issues, error);
            }
        });
	}

    /**
     * Request to the dp api for all the issue the user purchased. This method calls the OnIssuesRetrievedListener when the request is done,
     * or when request has failed.
     * Using this method will save issues asynchronously, so you won't have to do it in the listener.
     *
     * @param onIssuesRetrievedListener The callback used to notify this call is done.
     */
    public void requestPurchasedIssues(final OnIssuesRetrievedListener onIssuesRetrievedListener) {
        // Same defaults as the deprecated overloads: limit -1, offset 0.
        requestPurchasedIssues(-1, 0, onIssuesRetrievedListener);
    }

    /**
     * Request to the dp api for all the issue the user purchased. This method calls the OnIssuesRetrievedListener when the request is done,
     * or when request has failed.
     * Using this method will save issues asynchronously, so you won't have to do it in the listener.
     *
     * @param limit          The maximum number of entities to be returned
     * @param offset         The offset (used in conjunction with limit for pagination)
     * @param onIssuesRetrievedListener The callback used to notify this call is done.
     */
    public void requestPurchasedIssues(final int limit, final int offset, final OnIssuesRetrievedListener onIssuesRetrievedListener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Marks the request as All so the completion switch reaches its default branch,
                // unless a month or year request changes the shared field in the meantime.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getPurchasedIssues(limit, offset, new OnIssuesInfoRetrievedListener() {
                    @Override
                    public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfo, final HashMap<String, Object> dataInfos, final ConnectionError error) {

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {


                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private ArrayList<Issue> issuesToSave = new ArrayList<Issue>();

                                @Override
                                protected Void doInBackground(Void... params) {

                                    // Reconciles local purchases with the server list. Each
                                    // returned issue whose title is stored locally is converted
                                    // and taken out of the old map; whatever remains was purchased
                                    // locally but not returned. Example: local purchases A, B and
                                    // C with a server answer of A and C leave B, which is then
                                    // marked not acquired.
                                    HashMap<String, Issue> oldPurchasedIssues = issuesListToHashMap(getPurchasedIssues());
                                    HashMap<String, Title> titles = titleListToHashmap(getTitles());

                                    Gson gson = new Gson();

                                    for (IssueInfo newPurchasedIssueInfo : issuesInfo) {
                                        Title title = titles.get(newPurchasedIssueInfo.getTitleBundleId());
                                        // An issue whose title is not stored locally is neither
                                        // saved nor taken out of the old map, so a local copy of
                                        // it ends up marked not acquired below.
                                        if (title != null) {
                                            Issue issue = Issue.getIssueFromIssueInfo(newPurchasedIssueInfo, title, gson);
                                            issuesToSave.add(issue);
                                            oldPurchasedIssues.remove(issue.getId());
                                        }
                                    }

                                    // saveIssues removes from issuesToSave any issue that is not
                                    // acquired and is off sale or sold out, so the list later
                                    // given to the listener holds only saved issues.
                                    saveIssues(issuesToSave);

                                    // remaining issues from oldPurchasedIssues are no longer acquired
                                    if (oldPurchasedIssues.size() > 0) {
                                        List<Issue> _removeListIssue = new ArrayList<Issue>();
                                        Iterator i = oldPurchasedIssues.keySet().iterator();
                                        while (i.hasNext()) {
                                            Issue issueToRemoveFromLibrary = oldPurchasedIssues.get(i.next());
                                            // Once an issue is not acquired, saveIssues deletes it
                                            // instead of saving it if it is also off sale or sold
                                            // out.
                                            issueToRemoveFromLibrary.setAcquired(false);
                                            _removeListIssue.add(issueToRemoveFromLibrary);
                                        }
                                        saveIssues(_removeListIssue);
                                        // Posts canRemoveDataForIssue to controller listeners with
                                        // the issues that lost their acquired state.
                                        performRemoveListIssue(_removeListIssue);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // Month and Year modes call updateIssueInDate and skip the
                                    // callback. Any other mode reports to the given listener, or
                                    // to controller listeners when no listener was given.
                                    switch (_issueRequest) {
                                        case ControllerIssueRequestMonth:
                                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                            break;
                                        case ControllerIssueRequestYear:
                                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                            break;
                                        default:
                                            if (onIssuesRetrievedListener != null) {
                                                // parseRequestInfos keeps only the moreToLoad flag,
                                                // renamed to MoreToLoad.
                                                onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(dataInfos), error);
                                            } else {
                                                performIssueListUpdated();
                                            }
                                            break;
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();

                        }
                        else {
                            if (onIssuesRetrievedListener != null) {
                                // Any failure is reported as NoIssuesError instead of the error
                                // type the helper returned.
                                onIssuesRetrievedListener.onIssuesRetrieved(null, parseRequestInfos(dataInfos), _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                            } else {
                                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                            }
                        }
                    }
                });

            }
        };
        executeDPConnectionTask(task);
	}


    /**
     * Request to the dp api the issue and the source matching the specific issue id.
     *
     * @param issueId The identifier of a specific issue
     * @param titleId The id of the related title
     * @param kioskKitIssueAndSourceListener The callback used to notify this call is done.
     */
    public void requestIssueAndSource(final String issueId, final String titleId, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {

        // Credentials are read when the task runs, after initialization, so they reflect the user
        // data at that moment.
        Runnable task = new Runnable() {
            @Override
            public void run() {


            final String password = _connectionHelper.getUserData().getPassword();
            final String user = _connectionHelper.getUserData().getUserMail();
            final ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();


                IssueAndSourceListener listener = new IssueAndSourceListener() {

                        @Override
                        public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                    Issue _issue;

                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        // When the issue's title is not stored yet, it is
                                        // converted and saved first so the title lookup below can
                                        // find it.
                                        TitleInfo titleInfo = issueInfo.getTitleInfo();
                                        if (titleInfo != null) {
                                            final Title titleTest = getTitleWithId(titleInfo.getId());
                                            if (titleTest == null) {
                                                Title title = Title.getTitleFromTitleInfo(titleInfo);
                                                saveTitle(title);
                                            }
                                        }


                                        // The lookup uses the titleId argument, not the id inside
                                        // the returned issue info.
                                        final Title title = getTitleWithId(titleId);

                                        if (issueInfo != null) {
                                            Gson gson = new Gson();
                                            _issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                        }
                                        if (_issue != null) {
                                            saveIssue(_issue);
                                        }

                                        // Any non-null SKU triggers a price refresh for this one
                                        // issue; an empty string is still sent.
                                        if (_issue != null && _issue.getSku() != null) {
                                            Set<String> skus = new HashSet<>();
                                            skus.add(_issue.getSku());
                                            KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        // The listener gets the saved issue, or null if conversion
                                        // produced none, together with the source info and the
                                        // helper's error.
                                        if (kioskKitIssueAndSourceListener != null) {
                                            kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                        }
                                    }
                                };
                                saveIssueAsyncTask.submit();

                            }
                            else {
                                if (kioskKitIssueAndSourceListener != null) {
                                    kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                                }
                            }
                        }
                    };
                // This helper call takes user and password before the connection type;
                // requestIssueAndSourceForTitle calls a method with a different argument order.
                _connectionHelper.getIssueAndSource(issueId, user, password, connectionType, listener);

            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request to the dp api the issue and the source matching this title.
     *
     * @param titleId The id of the related title
     * @param kioskKitIssueAndSourceListener The callback used to notify this call is done.
     */
    public void requestIssueAndSourceForTitle(final String titleId, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {

        // Same flow as requestIssueAndSource, except that a missing title is not saved, so the
        // conversion may receive a null title.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                final String password = _connectionHelper.getUserData().getPassword();
                final String user = _connectionHelper.getUserData().getUserMail();
                final ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

                IssueAndSourceListener listener = new IssueAndSourceListener() {

                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {

                                    final Title title = getTitleWithId(titleId);

                                    if (issueInfo != null) {
                                        Gson gson = new Gson();
                                        _issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                    }
                                    if (_issue != null) {
                                        saveIssue(_issue);
                                    }

                                    if (_issue != null && _issue.getSku() != null) {
                                        Set<String> skus = new HashSet<>();
                                        skus.add(_issue.getSku());
                                        KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitIssueAndSourceListener != null) {
                                        kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();

                        }
                        else {
                            if (kioskKitIssueAndSourceListener != null) {
                                kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                            }
                        }
                    }
                };

                // The argument order here is title id, user, connection type, password.
                _connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, listener);

            }
        };
        executeDPConnectionTask(task);
    }


    /**
     * Request to the dp api the metadatas of the current user's account.
     *
     * @param accountMetadatasListener The callback used to notify this call is done.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener accountMetadatasListener) {

        // The metadata string is stored in the user data before the listener runs, even on error,
        // so getAccountMetadatas returns whatever the server sent. The listener must not be null.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {

                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError connectionError, String metadatas) {
                        _connectionHelper.getUserData().setMetadatas(metadatas);
                        accountMetadatasListener.onMetadatasRetrieved(metadatas, connectionError);
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

	//****************************************
	// USER LIBRARY PART
	//****************************************


     /**
     * Request user library to the dp api.
     */
    public void requestUserLibrary() {
        // Both limit and offset are passed as -1.
        requestUserLibrary(-1, -1);
    }

    /**
     * Request the user library to the dp api.
     * @param limit          The maximum number of entities to be returned
     * @param offset         The offset (used in conjunction with limit for pagination)
     */
    public void requestUserLibrary(final int limit, final int offset) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The answer arrives in onGetUserLibraryIssuesFinished, which syncs the inLibrary
                // flags.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getUserLibrary(limit, offset, KioskKitController.this);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Delete the defined issues from the user library.
     * NOTE : issues parameter should only contains kiosk issue objects
     *
     * @param issues The list of issues to delete from the user library.
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues) {
        // Uses this as the listener, so onRemoveFromUserLibraryIssuesFinished reloads the library
        // from the server afterwards.
        removeIssuesFromUserLibrary(issues, this);
    }

    /**
     * Delete the defined issues from the user library.
     * NOTE : issues parameter should only contains kiosk issue objects
     *
     * @param issues The list of issues to delete from the user library.
     * @param listener The listener for service request.
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues,final DisplayInLibraryIssuesListener listener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Issues are flagged and saved locally before the server call, so the local
                // library changes even if the request fails. Issues without an id are saved but
                // not sent.
                List<String> issueIds = new ArrayList<String>();
                List<Issue> issueToSave = new ArrayList<Issue>();

                for (Issue issue : issues) {
                    issue.setInLibrary(false);
                    issueToSave.add(issue);
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                // saveIssues works on the local copy of the list, so the caller's list is not
                // shortened when some issues get deleted; the Issue objects themselves are
                // modified.
                saveIssues(issueToSave);
                _connectionHelper.removeIssuesFromUserLibrary(issueIds, listener);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Add the defined issues to the user library.
     * NOTE : issues parameter should only contains kiosk issue objects
     *
     * @param issues The list of issues to add to the user library.
     */
    public void addIssuesToUserLibrary(final List<? extends Issue> issues) {
        // Mirror of removal: sets inLibrary true locally, then asks the server, and
        // onAddInUserLibraryIssuesFinished reloads the library.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> issueIds = new ArrayList<String>();
                List<Issue> issueToSave = new ArrayList<Issue>();

                for (Issue issue : issues) {
                    issue.setInLibrary(true);
                    issueToSave.add(issue);
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                saveIssues(issueToSave);

                _connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Reset the user purchases.
     *
     * @param listener Callback called after this action.
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {

        // On success, every local issue is marked not acquired with its read date cleared, saved,
        // and reported as removable; then the session is closed and reopened so a fresh title
        // refresh follows. On failure, the listener gets the error and titles are refreshed.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.resetPurchases(new ResetPurchasesListener() {
                    @Override
                    public void onResetPurchasesWithError(ConnectionError connectionError) {

                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                ArrayList<Issue> _allIssues;

                                @Override
                                protected Void doInBackground(Void... voids) {

                                    _allIssues = new ArrayList<Issue>();
                                    _allIssues.addAll(getAllIssues());

                                    if (_allIssues.size() != 0) {
                                        for (Issue issue : _allIssues) {
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }
                                        // Passing false matters: with true, the save would copy
                                        // the stored read date back and undo the reset.
                                        saveIssues(_allIssues, false);
                                        performRemoveListIssue(_allIssues);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {

                                    super.onPostExecute(aVoid);

                                    if (listener != null) {
                                        listener.onPurchasesReset(connectionError);
                                    }
                                    // Closing first makes connect open a new session, and that
                                    // session's success calls requestAllTitles.
                                    _connectionHelper.closeSession();
                                    connect();
                                }
                            };
                            saveIssuesAsyncTask.submit();

                        }
                        else {
                            if (listener != null) {
                                listener.onPurchasesReset(connectionError);
                            }
                            requestAllTitles();
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Perform a request to obtain the prefixed source for the issue.
     *
     * @param issueId          : the id of the issue
     * @param alternativeMedia : the alternative media of the issue
     * @param listener         : listener
     */
    public void requestSourceForIssue(final String issueId, final HashMap<String, Object> alternativeMedia, final SourceIssueListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The source kind is chosen from the static MULTI_PART_ACCESS flag as it stands
                // when the task runs.
                if (MULTI_PART_ACCESS) {
                    _connectionHelper.getSourceForIssue(issueId, "MULTI_PART", alternativeMedia, listener);
                }else{
                    _connectionHelper.getSourceForIssue(issueId, "DEFAULT", alternativeMedia, listener);
                }
            }
        };

        executeDPConnectionTask(runnable);
    }

    /**
     * @param issueId : Get the thumbUrl for 'issueId'
     * @return the thumbnail url of the issue
     * @deprecated use {@link #getCoverUrl(com.ralvavan.dp.kioskkit.model.Issue)} instead
     */
    @Deprecated
    public String getThumbUrlForIssue(String issueId) {
        // These deprecated lookups build the URL from an issue id; the getCoverUrl methods below
        // use the issue's cover id instead.
        return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId);
    }

    /**
     * Get the thumbUrl for 'issueId'
     *
     * @param issueId  : the thumb Url for this issueId
     * @param thumbDim : Permit to get the url of thumb with size 'thumbDim'
     * @return the thumbnail url of the issue
     * @deprecated use {@link #getCoverUrl(com.ralvavan.dp.kioskkit.model.Issue, android.graphics.Point)} instead
     */
    @Deprecated
    public String getThumbUrlForIssue(String issueId, Point thumbDim) {
        return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId, thumbDim);
    }

    /**
     * Works from issue.getCoverId(), so the issue must not be null.
     */
    public String getCoverUrl(Issue issue) {
        return _connectionHelper.getImageUrl(issue.getCoverId());
    }

    public String getCoverUrl(Issue issue, Point thumbnailSize) {
        return _connectionHelper.getImageUrl(issue.getCoverId(), thumbnailSize);
    }

    public String getImageUrl(String imageId) {
        return _connectionHelper.getImageUrl(imageId);
    }

    public String getImageUrl(String imageId, Point imageSize) {
        return _connectionHelper.getImageUrl(imageId, imageSize);
    }

    /**
     * @return the image url of the title with the given size
     */
    public String getUrlForImageTitleWithId(String titleId, Point titleDim) {
        return _connectionHelper.getImageUrlForTitle(titleId, titleDim);
    }

    /**
     * @return the image url of the title
     */
    public String getUrlForImageTitleWithId(String titleId) {
        return _connectionHelper.getImageUrlForTitle(titleId);
    }

    /**
     * Ask for the title user subscriptions, this controller being notified of the result
     *
     * @param titleId the id of the title
     */
    public void requestUserSubscriptionsForTitleId(final String titleId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A null or empty title id makes the task do nothing, with no callback; otherwise
                // the answer reaches onUserSubscriptionsFinished.
                if (!StringUtils.isNullOrEmpty(titleId)) {
                    _connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
                }
            }
        };
        executeDPConnectionTask(runnable);
    }

    /**
     * Ask for the application user subscription
     */
    public void requestApplicationUserSubscriptions() {
        Runnable runnable = new Runnable() {

            // Replaces the local subscribed products with the server list. Every product flagged
            // subscribed is deleted along with its sub-products. Each returned product is then
            // saved as subscribed with no title, and subscription listeners are told.
            @Override
            public void run() {
                // Ask connectionHelper for subscriptions to the application user
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {

                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> subscriptions, ConnectionError error) {
                        // Get all subscribed Product to remove it from subscription
                        List<Product> allSubscribedProducts = getAllSubscribedProducts();
                        for (Product productToRemove : allSubscribedProducts) {
                            deleteProduct(productToRemove);
                        }

                        for (ProductInfo productWithUserSubscription : subscriptions) {
                            Product currentSubscription = Product.getProductFromProductInfo(productWithUserSubscription, null);
                            currentSubscription.setSubscribed(true);
                            // saveProduct skips products whose interval is exactly "Unlimited", so
                            // such subscriptions are deleted above but not stored again.
                            saveProduct(currentSubscription);
                        }

                        performSubscriptionsUpdated();
                    }
                });
            }
        };
        executeDPConnectionTask(runnable);
    }

    /**
     * Allow to request Issues with all options.
     *
     * @param titleId                : the id of the title
     * @param kioskKitIssuesListener : the listener
     */
    public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener) {

        //Execute async query to retrieve all the 'issueInfos' for the title with titleId
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!StringUtils.isNullOrEmpty(titleId)) {
                    // Asks for the issues of one title, passing new Date(0) as the date and the
                    // controller's availability filter. The guard above means a null or empty id
                    // produces no callback at all.
                    _connectionHelper.getIssuesForTitle(titleId, new Date(0), _issueAvailability, new AllIssuesListener() {

                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError connectionError) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private ConnectionError _connectionError;
                                private Title _currentTitle;
                                private List<Issue> _issuesFromTitle;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    ArrayList<Issue> issuesToSaveInTitle = new ArrayList<Issue>();
                                    _connectionError = connectionError;

                                    _issuesFromTitle = new ArrayList<Issue>();

                                    Title currentTitle = getTitleWithId(titleId);
                                    _currentTitle = currentTitle;
                                    Gson gson = new Gson();
                                    Set<String> skus = new HashSet<String>();

                                    // On failure nothing is saved, and the listener gets the error
                                    // with an empty list.
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                        // An empty successful answer becomes NoIssuesError and
                                        // returns before clearDifferencesForIssues, so local
                                        // issues are not deleted because of an empty reply.
                                        if (allIssues.size() == 0) {
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                            return null;
                                        }

                                        // To keep only needed information
                                        clearDifferencesForIssues(allIssues, currentTitle);

                                        // Convert the issue infos to Issues
                                        for (IssueInfo issue : allIssues) {
                                            // Local issues of this title that the server no longer
                                            // lists have just been deleted by
                                            // clearDifferencesForIssues. The returned ones are
                                            // converted here and saved together.
                                            Issue currentIssue = Issue.getIssueFromIssueInfo(issue, currentTitle, gson);
                                            issuesToSaveInTitle.add(currentIssue);
                                            _issuesFromTitle.add(currentIssue);

                                            if (currentIssue != null && !StringUtils.isNullOrEmpty(currentIssue.getSku())) {
                                                skus.add(currentIssue.getSku());
                                            }
                                        }

                                        // Update to the database
                                        if (!issuesToSaveInTitle.isEmpty()) {
                                            saveIssues(issuesToSaveInTitle);
                                        }

                                        // Refresh prices for IAP
                                        KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if (kioskKitIssuesListener != null) {
                                        // The listener receives the locally stored title, which
                                        // may be null if it was never saved, plus the converted
                                        // issues and the possibly replaced error.
                                        kioskKitIssuesListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                    }
                                }

                            };

                            //Save all updated 'IssueInfo's Asynchronously
                            saveIssueAsyncTask.submit();

                        }
                    });
                }
            }
        };

        executeDPConnectionTask(runnable);
    }

    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final KioskKitIssuesListener kioskKitIssuesListener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An empty id list makes the task return without calling the listener.
                if (!issueIds.isEmpty()) {
                    // Unlike the per-title request, nothing is deleted here. Returned issues are
                    // converted with the caller's title, then saved and priced.
                    _connectionHelper.getIssuesById(issueIds, new IssuesByIdListener() {

                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> issues, final ConnectionError connectionError) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private ConnectionError _connectionError;
                                private List<Issue> _issuesRetrieved;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    _issuesRetrieved = new ArrayList<Issue>();
                                    _connectionError = connectionError;

                                    Gson gson = new Gson();
                                    Set<String> skus = new HashSet<String>();

                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                        // An empty answer is reported as NoIssuesError.
                                        if (issues.size() == 0) {
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                            return null;
                                        }

                                        for (IssueInfo issue : issues) {
                                            Issue currentIssue = Issue.getIssueFromIssueInfo(issue, currentTitle, gson);
                                            _issuesRetrieved.add(currentIssue);

                                            if (currentIssue != null && !StringUtils.isNullOrEmpty(currentIssue.getSku())) {
                                                skus.add(currentIssue.getSku());
                                            }
                                        }

                                        if (!_issuesRetrieved.isEmpty()) {
                                            saveIssues(_issuesRetrieved);
                                            // Refresh prices for IAP
                                            KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    if (kioskKitIssuesListener != null) {
                                        kioskKitIssuesListener.onIssuesUpdated(currentTitle, _issuesRetrieved, _connectionError);
                                    }
                                }

                            };

                            //Save all updated 'IssueInfo's Asynchronously
                            saveIssueAsyncTask.submit();
                        }

                    });
                }
            }
        };

        executeDPConnectionTask(runnable);
    }

    /**
     * Allow to subscribe for push notification with a sender id and for all titles
     *
     * @param senderId                                 : the senderId
     * @param kioskKitPushNotificationSubscriptionListener : the listener to check of operation succeed or not
     */
    public void requestPushSubscribe(String senderId, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        requestPushSubscribe(senderId, null, kioskKitPushNotificationSubscriptionListener);
    }

    /**
     * Allow to subscribe for push notification with a sender id and selected titles
     *
     * @param senderId                                 : the senderId
     * @param titlesIds                                : the list of titles ids to subscribe push notifications
     * @param kioskKitPushNotificationSubscriptionListener : the listener to check of operation succeed or not
     */
    public void requestPushSubscribe(String senderId, final List<String> titlesIds, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // The flag is raised before any asynchronous work so that
        // isPushNotificationRequestProgressing waits. Each completion path below calls
        // performPushNotificationRequestProgressingCompleted, which clears it.
        _isPushNotificationSubscribing.set(true);

        if (_pushManager != null) {
            // Registration with the push service happens first. The server subscription is sent
            // only after a registration id arrives, and the id is stored only once the server
            // accepts it.
            _pushManager.requestRegister(senderId, new PushManager.PushRegisterListener() {

                @Override
                public void onPushRegisterFailed(int codeError) {
                    if (LOG_ENABLE)
                        Log.e("KioskKitController", "Push register failed : " + codeError);

                    if (kioskKitPushNotificationSubscriptionListener != null) {
                        // The numeric failure code is turned into a push error type by
                        // getPushError.
                        final ConnectionError connectionError = getPushError(codeError);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(connectionError);
                    }

                    performPushNotificationRequestProgressingCompleted();
                }

                @Override
                public void onPushRegisterCompleted(final String registerId) {
                    if (LOG_ENABLE)
                        Log.d("KioskKitController", "Push register completed with register id : " + registerId);

                    // The server call is queued through executeDPConnectionTask so it waits for
                    // helper initialization. A null titlesIds, as passed by the two-argument
                    // overload, goes to the helper unchanged.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            _connectionHelper.subscribeToNotifications(registerId, titlesIds, new OnNotificationSubscribedListener() {
                                @Override
                                public void onNotificationSubscribed(ConnectionError connectionError) {
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        // Save the registerId
                                        savePushRegistrationId(registerId);

                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else if (kioskKitPushNotificationSubscriptionListener != null) {
                                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(connectionError);
                                    }

                                    performPushNotificationRequestProgressingCompleted();
                                }
                            });
                        }
                    };

                    executeDPConnectionTask(runnable);
                }
            });
        } else {
            // Without a push manager the request fails at once with BadMarketPlaceError, and the
            // progress flag is cleared.
            if (kioskKitPushNotificationSubscriptionListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
            }
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Allow to update push's channels
     *
     * @param channels                                     : the channels
     * @param kioskKitPushNotificationSubscriptionListener : the listener
     */
    public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // Sends the channel list to the server without touching the in-progress flag or the stored
        // registration id.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                _connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError connectionError) {
                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(connectionError);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(runnable);
    }

    /**
     * Allow to unsubscribe form push notifications
     *
     * @param kioskKitPushNotificationsUnsubscriptionListener : the listener to monitor result
     */
    public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener kioskKitPushNotificationsUnsubscriptionListener) {
        _isPushNotificationSubscribing.set(true);

        // Unregister from push
        if (_pushManager != null) {
            String registerId = loadPushRegistrationId();

            // No usable stored id, including one saved under another app version, counts as
            // already unsubscribed: the listener gets success without the push service being
            // contacted.
            if (TextUtils.isEmpty(registerId)) {
                if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                    kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                }
                performPushNotificationRequestProgressingCompleted();
            } else {
                // The push service unregisters first; only then is the server told, and the stored
                // id is cleared once the server agrees.
                _pushManager.requestUnregister(new PushManager.PushUnregisterListener() {

                    @Override
                    public void onPushUnregisterFailed(int codeError) {
                        if (LOG_ENABLE)
                            Log.d("KioskKitController", "Push unregister failed with code error : " + codeError);

                        if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                            final ConnectionError error = getPushError(codeError);
                            kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
                        }

                        performPushNotificationRequestProgressingCompleted();
                    }

                    @Override
                    public void onPushUnregisterCompleted() {
                        if (LOG_ENABLE)
                            Log.d("KioskKitController", "Push unregister completed");

                        Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                _connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {

                                    @Override
                                    public void onNotificationUnsubscribed(final ConnectionError connectionError) {
                                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // Saving an empty id makes isSubscribedToNotifications
                                            // return false.
                                            savePushRegistrationId("");

                                            if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                                                kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                                            }
                                        } else if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                                            kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(connectionError);
                                        }

                                        performPushNotificationRequestProgressingCompleted();
                                    }
                                });
                            }
                        };

                        executeDPConnectionTask(runnable);
                    }

                });
            }
        } else {
            if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
                kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
            }
            performPushNotificationRequestProgressingCompleted();
        }

    }

    /**
     * Allow to update push location
     *
     * @param kioskKitPushNotificationsUpdateListener : the listener of update push location
     */
    public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        // Gets a network-based location first. If that fails, the listener gets
        // LocationUnavailable and no server call is made.
        LocationUtils.getCurrentLocationWithNetwork(_context, new LocationUtils.GetCurrentLocationListener() {

            @Override
            public void onGetCurrentLocationFailed() {
                final ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (kioskKitPushNotificationsUpdateListener != null) {
                    kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                }
            }

            @Override
            public void onGetCurrentLocation(final Location location) {
                Runnable runnable = new Runnable() {

                    // The location is sent from a queued task so it waits for helper
                    // initialization.
                    @Override
                    public void run() {
                        // Update push location
                        _connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {

                            @Override
                            public void onNotificationUpdate(ConnectionError connectionError) {
                                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                                    }
                                } else {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(connectionError);
                                    }
                                }
                            }
                        });
                    }
                };

                executeDPConnectionTask(runnable);
            }
        });
    }

    /**
     * Allow to cancel the push location
     *
     * @param kioskKitPushNotificationsUpdateListener : listener to check result
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        Runnable runnable = new Runnable() {

            // Sending a null location clears the location on the server.
            @Override
            public void run() {
                // Clear push location
                _connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {

                    @Override
                    public void onNotificationUpdate(final ConnectionError connectionError) {
                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(connectionError);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(runnable);
    }

    /**
     * Allow to check if a push notification request is progressing
     */
    public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener kioskKitPushNotificationsRequestProgressingListener) {
        // The listener fires at once when no push request is running; otherwise it fires when the
        // running request completes. Only the latest listener is kept.
        _kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;

        if (!_isPushNotificationSubscribing.get()) {
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Allow to perform call to request push notification progressing
     */
    private void performPushNotificationRequestProgressingCompleted() {
        // Cleared after firing so each listener is called once.
        if (_kioskKitPushNotificationsRequestProgressingListener != null) {
            _kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();
            _kioskKitPushNotificationsRequestProgressingListener = null;
        }

        _isPushNotificationSubscribing.set(false);
    }

	/**
	 * Adding an IpushNotificationListenerCreator
	 * @param pushNotificationListenerCreator
	 * @return true if the creator was added
	 */
	public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator){
		boolean isListenerAdded = false;
		// Creators can only be registered when a push manager exists; otherwise false is returned
		// and nothing is stored.
		if(_pushManager != null){
			PushListenersManager.addPushNotificationListenerCreator(_context, pushNotificationListenerCreator);
			isListenerAdded = true;
		}
		
		return isListenerAdded;
	}
	
	/**
	 *  Removing an IpushNotificationListenerCreator
	 * @param pushNotificationListenerCreator
	 * @return true if the creator was removed
	 */
	public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator){
		boolean isListenerRemoved = false;
		if(_pushManager != null){
			// Returns what PushListenersManager reports, or false when there is no push manager.
			isListenerRemoved = PushListenersManager.removePushNotificationListenerCreator(_context, pushNotificationListenerCreator);
		}
		
		return isListenerRemoved;
	}
	
	
	
	/**
	 * Fetches featured items for a key and locale. Successful non-empty results are cached in
	 * preferences before every featured listener is told, and listeners are told on errors too. A
	 * null or empty key or locale makes the task do nothing.
	 */
	public void requestFeaturedItemsForKey(final String key, final String locale) {
		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(locale)) {

					_connectionHelper.getFeaturedItemsWithKey(key, locale, new OnConnectionHelperFeaturedItemsListener() {

						@Override
						public void onGetFeaturedItems(List<FeaturedItem> result, ConnectionError error) {

							if (error.getType() == ConnectionError.ConnectionErrorType.NoError && result.size() > 0) {
								saveFeaturedItems(key, locale, result);
							}

							for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : _kioskKitFeaturedItemsListeners) {
								kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(result, key, locale, error);
							}
						}
					});
				}
			}
		};
		executeDPConnectionTask(task);
	}

	/**
	 * Variant that sends the result straight to the given listener, without caching and without
	 * notifying the registered featured listeners.
	 */
	public void requestFeaturedItems(final String key, final String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
					_connectionHelper.getFeaturedItemsWithKey(key, locale, onConnectionHelperFeaturedItemsListener);
				}
			}
		};
		executeDPConnectionTask(task);
	}

	/**
	 * Serializes the list to JSON with Gson and commits it synchronously under "featured-" plus
	 * key, underscore and locale, for example "featured-home_en".
	 */
	public void saveFeaturedItems(String key, String locale, List<FeaturedItem> featuredItems) {
		Gson gson = new Gson();
		String featuredItemsString = gson.toJson(featuredItems);
		String featuredItemsName = key + "_" + locale;

		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, featuredItemsString);
        editor.commit();

	}

	/**
	 * Reads the JSON written by saveFeaturedItems; a missing or empty entry yields an empty list.
	 * The TypeToken carries the element type so Gson builds FeaturedItem objects.
	 */
	public List<FeaturedItem> getFeaturedItemsForKey(String key, String locale) {
		List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();
		String featuredItemsName = key + "_" + locale;

		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		String featuredItemsString = prefs.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, null);

		if (!StringUtils.isNullOrEmpty(featuredItemsString)) {
			Gson gson = new Gson();
			featuredItems = gson.fromJson(featuredItemsString, new TypeToken<List<FeaturedItem>>() {
			}.getType());
		}
		return featuredItems;
	}

	/**
	 * Request for issues for a simple searchTerm.<br>
	 * If the phone is connected to the internet, it will give results according to server request<br>
	 * If the phone is offline, it will perform a local search
	 * 
	 * @param searchTerm
	 *            the search term
	 */
	public void requestIssuesWithSearchTerm(final String searchTerm) {
		// A null or empty term does nothing. With a connection, the server runs the search and the
		// results are saved. Without one, local issues are searched on a background task and
		// reported with NoError.
		if (!StringUtils.isNullOrEmpty(searchTerm)) {
			if (Internet.checkInternetConnection(_context)) {
				Runnable task = new Runnable() {

					@Override
					public void run() {
						_connectionHelper.searchIssuesWithTerm(searchTerm, new SearchIssuesListener() {

							@Override
							public void onSearchIssuesFinished(final List<IssueInfo> searchIssuesInfo, final ConnectionError error) {
								if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
									// Save issues result locally
									BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

										ArrayList<Issue> issuesToSave;

										/**
										 * {@inheritDoc}
										 */
										@Override
										protected Void doInBackground(Void... params) {
											issuesToSave = new ArrayList<Issue>();
											HashMap<String, Title> titles = titleListToHashmap(getTitles());

											Gson gson = new Gson();

											Set<String> skus = new HashSet<String>();

											for (IssueInfo issueInfo : searchIssuesInfo) {

												// Results whose title is not stored locally are
												// dropped, so listeners only get issues that could
												// be saved.
												Title title = titles.get(issueInfo.getTitleBundleId());
												if (title != null) {
													Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
													if (issue != null) {
														issuesToSave.add(issue);

														if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
															skus.add(issue.getSku());
														}
													}
												}
											}

											if (!issuesToSave.isEmpty()) {
												saveIssues(issuesToSave);
											}

											KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);

											return null;
										}

										/**
										 * {@inheritDoc}
										 */
										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											// Month and Year modes suppress the listener call,
											// using the same shared mode field as the issue
											// requests.
											switch (_issueRequest) {
											case ControllerIssueRequestMonth:
											case ControllerIssueRequestYear:
												break;

											default:
												for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
													listener.onIssuesWithSearchTermRetrieved(issuesToSave, searchTerm, error);
												}
												break;
											}
										}
									};

									saveIssueAsyncTask.submit();
								}
								else {
									for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
										listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
									}
								}
							}
						});
					}
				};

				executeDPConnectionTask(task);
			}
			else {
				// Offline branch: the local search reads the database off the calling thread and
				// reports to all search listeners.
				BaseAsyncTask<Void, Void, Void> searchAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

					List<Issue> searchIssues;

					/**
					 * {@inheritDoc}
					 */
					@Override
					protected Void doInBackground(Void... params) {

						searchIssues = new ArrayList<Issue>();
						searchIssues.addAll(performLocalSearchWithTerm(searchTerm));
						return null;
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
							listener.onIssuesWithSearchTermRetrieved(searchIssues, searchTerm, _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError));
						}
					}
				};

				searchAsyncTask.submit();
			}
		}
	}

	/**
	 * Make a search locally
	 * 
	 * @param searchTerm
	 *            the search term
	 * @return the list of issues results
	 */
	public List<Issue> performLocalSearchWithTerm(String searchTerm) {
		// Splits the term on spaces and keeps an issue only when every token is found,
		// case-insensitively, in its name, its description or a string value of its list metadata.
		// Example: "spring travel" matches an issue named "Spring issue" whose description is
		// "Travel guide". A term made only of spaces yields no tokens, so every issue matches.
		List<Issue> searchIssues = new ArrayList<Issue>();

		// TokenizeString to process
		StringTokenizer tokens = new StringTokenizer(searchTerm, " ");
		List<String> stringArray = new ArrayList<String>();

		// Add all tokens in strings
		while (tokens.hasMoreElements()) {
			String resultString = tokens.nextElement().toString();

			// Don't add if string is not valid
			if (!StringUtils.isNullOrEmpty(resultString)) {
				stringArray.add(resultString);
			}
		}

		// Searches the whole local issue table, read newest first by publication date, so results
		// keep that order.
		List<Issue> searchableIssues = getAllIssues();

		// Loop all issue to make a search
		for (Issue issue : searchableIssues) {

			boolean found = true;

			// For each sub entry of the search term
			for (String string : stringArray) {

				// Need all sub string to be found
				if (!resultIssue(issue, string) && !searchIssues.contains(issue)) {
					found = false;
				}
			}

			if (found) {
				searchIssues.add(issue);
			}
		}

		return searchIssues;
	}

	/**
	 * Test method to check if the search is a valid
	 * 
	 * @param issue
	 *            the issue to test
	 * @param searchTerm
	 *            the value to test
	 * @return True if issue is valid
	 */
	private boolean resultIssue(Issue issue, String searchTerm) {
		// Lowercasing uses the default locale for both the term and the fields. Name and
		// description are lowercased before the empty check, so they must not be null.
		String searchLowercaseString = searchTerm.toLowerCase(Locale.getDefault());

		// Search for issue name
		String issueName = issue.getName().toLowerCase(Locale.getDefault());
		if (!StringUtils.isNullOrEmpty(issueName) && issueName.contains(searchLowercaseString)) {
			return true;
		}

		// Search for issue description
		String issueDesc = issue.getDescription().toLowerCase(Locale.getDefault());
		if (!StringUtils.isNullOrEmpty(issueDesc) && issueDesc.contains(searchLowercaseString)) {
			return true;
		}

		// Test issue metadatas to find occurrence in their string values
		HashMap<String, Object> metadatas = issue.getMetaDatas();
		if (metadatas != null && metadatas.size() > 0) {

			Set<String> metadatasKeys = metadatas.keySet();
			for (String key : metadatasKeys) {

				// Only ArrayList values are searched, and only their String elements; scalar
				// metadata values are ignored.
				if (metadatas.get(key) instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> valuesMetadata = (ArrayList<Object>) metadatas.get(key);
					if (valuesMetadata != null && valuesMetadata.size() > 0) {
						for (Object object : valuesMetadata) {
							if (object instanceof String) {
								String metadataString = (String) object;

								if (!StringUtils.isNullOrEmpty(metadataString) && metadataString.toLowerCase(Locale.getDefault()).contains(searchLowercaseString)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Not queued through executeDPConnectionTask, so the request goes to the helper at once, even
	 * before initialization. With a null listener the outcome is dropped.
	 */
	public void requestUseVoucher(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
		_connectionHelper.useVouncherCode(voucherCode, new VoucherListener() {

			@Override
			public void onVoucherFinished(String voucher, ConnectionError error) {

				if (kioskKitVoucherListener != null) {
					if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
						kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
					}
					else {
						kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
					}
				}
			}
		});
	}

	public Date getFirstDate() {
		Date date = null;

		// Oldest for-sale issue: ascending publication date with no limit; null when none exists.
		List<Issue> firstIssueArray = getIssues(-1L, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

		if (firstIssueArray != null && firstIssueArray.size() >= 1) {
			Issue issue = firstIssueArray.get(0);

			date = issue.getPublicationDate();
		}

		return date;
	}

	public Issue getLastIssue() {
		// Newest for-sale issue, from the same query in descending order.
		List<Issue> lastIssueArray = getIssues(-1L, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

		return lastIssueArray != null && lastIssueArray.size() >= 1 ? lastIssueArray.get(0) : null;
	}

	/**
	 * The overload chain fills in defaults step by step: no limit (-1), no conditions, All
	 * availability, newest first by publicationDate.
	 */
	public List<Issue> getAllIssues() {
		return getIssues(-1);
	}

	public List<Issue> getIssues(int limit) {
		return getIssues(limit, null);
	}

	public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond) {
		return getIssues(limit, equalCond, ConnectionGlobals.IssueAvailability.All);
	}

	public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond, ConnectionGlobals.IssueAvailability availability) {
		return getIssues(limit, equalCond, availability, "publicationDate", false);
	}

	public List<Issue> getIssues(long limit, HashMap<String, Object> equalCond, ConnectionGlobals.IssueAvailability availability, String orderByColumnName, boolean ascending) {

		// A null condition map is replaced; a given map is modified in place by the availability
		// step.
		if (equalCond == null) {
			equalCond = new HashMap<String, Object>();
		}

		// ReadyForSale filters on available=true, and every other value except All filters on
		// available=false; All or null adds no filter. Example: SoldOut with limit 10 queries
		// available=false and returns the newest 10.
		if (availability != null && availability != ConnectionGlobals.IssueAvailability.All) {
			if (availability == ConnectionGlobals.IssueAvailability.ReadyForSale) {
				equalCond.put("available", true);
			}
			else {
				equalCond.put("available", false);
			}
		}

		return _dataController.getIssueDao().query(equalCond, orderByColumnName, ascending, Long.valueOf(limit));
	}

	public List<Issue> getPurchasedIssues() {

		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		// Purchased means the acquired column is true, whatever the availability.
		equalCond.put("acquired", true);

		return getIssues(-1L, equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
	}

	public List<Issue> getInLibraryIssues() {

		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		// Library issues need both inLibrary and acquired; numberOfinLibraryIssues counts the same
		// two conditions.
		equalCond.put("inLibrary", true);
		equalCond.put("acquired", true);

		return getIssues(-1L, equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
	}

	public long numberOfinLibraryIssues() {

		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired", true);
		equalCond.put("inLibrary", true);

		// Counts rows with a null not-equal map instead of loading them.
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	public List<Issue> getIssuesBetweenDates(Date fromDate, Date toDate) {
		// Ordered oldest first with no limit; whether the bounds are inclusive is decided by the
		// DAO.
		return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
	}

	/**
	 * Sets the Month mode so pending issue completions skip listener notifications, and calls
	 * updateIssueInDate now and again after titles arrive. The custom titles listener stands in
	 * for this object's onAllTitlesFinished, so this request saves no titles.
	 */
	public void updateIssuesForMonthInDate(Date date) {
		_issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;

		_issueRequestDate = date;

		updateIssueInDate(_issueRequestDate, Calendar.MONTH);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.getAllTitles(new AllTitlesListener() {

					@Override
					public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
						updateIssueInDate(_issueRequestDate, Calendar.MONTH);
					}
				});
			}
		};

		executeDPConnectionTask(task);
	}

	/**
	 * Only sets the Year mode and date; no server request is made.
	 */
	public void updateIssuesForYearInDate(Date date) {
		_issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;

		_issueRequestDate = date;

		updateIssueInDate(date, Calendar.YEAR);
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param date
	 *            the date of the period
	 * @param timeInterval
	 *            the calendar interval type
	 */
	private void updateIssueInDate(Date date, int timeInterval) {
	}

	/**
	 * Retrieves all the titles available in the database.
	 * 
	 * @return the list of titles
	 */
	public List<Title> getTitles() {
		// Reads all titles with no ordering given.
		return _dataController.getTitleDao().fetchAll();
	}

	/**
	 * Retrieves all the titles available in the database sort by name.
	 * 
	 * @param ascending
	 *            Type of order
	 * @return the list of titles that results of the request
	 */
	public List<Title> getTitlesSortedByName(boolean ascending) {
		return getTitlesWithConditions(null, ascending);
	}

	/**
	 * Retrieves the titles matching the conditions, sorted by name.
	 * 
	 * @param equalCond
	 *            the condition to use as filter to ask the title list.
	 * @param ascending
	 *            Type of order
	 * @return the list of titles that results of the request
	 */
	public List<Title> getTitlesWithConditions(HashMap<String, Object> equalCond, boolean ascending) {

		if (equalCond == null) {
			equalCond = new HashMap<String, Object>();
		}

		// Sorted by the name column with no limit (-1).
		return _dataController.getTitleDao().query(equalCond, "name", ascending, Long.valueOf(-1L));
	}

	/**
	 * Retrieves an issue with its identifier.
	 * 
	 * @param issueId
	 *            the issue id
	 * @return the issue, or null if none is found
	 */
	public Issue getIssue(String issueId) {

		// A null or empty id returns null without querying; otherwise the first row with that id
		// is returned.
		Issue issue = null;

		if (issueId != null && issueId.length() > 0) {
			List<Issue> issues = _dataController.getIssueDao().queryEqual("id", issueId);
			if (issues.size() > 0) {
				issue = issues.get(0);
			}
		}

		return issue;
	}

	/**
	 * Retrieves the issues of a title.
	 * 
	 * @param titleId
	 *            the title id
	 * @return the list of issues for a title
	 */
	public List<Issue> getIssueForTitleWithId(String titleId) {

		// Goes through the stored title's issues collection and copies it into a new list; an
		// unknown title gives an empty list.
		List<Issue> issues = new ArrayList<Issue>();

		if (!StringUtils.isNullOrEmpty(titleId)) {
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
			if (titles.size() > 0 && titles.get(0).getIssues().size() > 0) {
				issues.addAll(titles.get(0).getIssues());
			}
		}

		return issues;
	}

	/**
	 * Retrieves a title with an identifier.
	 * 
	 * @param titleId
	 *            the tittle id
	 * @return a title
	 */
	public Title getTitleWithId(String titleId) {

		// Same lookup pattern as getIssue: a null or empty id returns null, otherwise the first
		// match.
		Title title = null;

		if (titleId != null && titleId.length() > 0) {
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
			if (titles.size() > 0) {
				title = titles.get(0);
			}
		}

		return title;
	}

	/**
	 * Retrieves all products present locally.
	 * 
	 * @return the list of all local products
	 */
	public List<Product> getAllProducts() {
		return _dataController.getProductDao().fetchAll();
	}

	/**
	 * Retrieves a product with his identifier.
	 * 
	 * @param productId
	 *            The product id
	 * @return a product
	 */
	public Product getProductWithId(String productId) {

		// Lookups by id or SKU return the first matching row, or null for null or empty input.
		Product product = null;

		if (productId != null && productId.length() > 0) {
			List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
			if (products.size() > 0) {
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Retrieves a product with his identifier sku.
	 * 
	 * @param sku
	 *            The product id sku
	 * @return a product
	 */
	public Product getProductWithSku(String sku) {

		Product product = null;

		if (sku != null && sku.length() > 0) {
			List<Product> products = _dataController.getProductDao().queryEqual("sku", sku);
			if (products.size() > 0) {
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Retrieves a issue with a identifier sku.
	 * 
	 * @param sku
	 *            The product id sku
	 * @return a issue
	 */
	public Issue getIssueWithSku(String sku) {

		Issue issue = null;

		if (sku != null && sku.length() > 0) {
			List<Issue> issues = _dataController.getIssueDao().queryEqual("sku", sku);
			if (issues.size() > 0) {
				issue = issues.get(0);
			}
		}

		return issue;
	}

	/**
	 * Retrieves an issue array with skus
	 * 
	 * @param skus
	 *            the set of skus
	 * @return a list of issue
	 */
	public List<Issue> getIssuesWithSkus(Set<String> skus) {

		// Null and empty SKUs are dropped before the query. Results are ordered by SKU descending
		// with no limit, and an empty set still runs the query.
		List<Object> skusTmp = new ArrayList<Object>();
		for (String sku : skus) {
			if (sku != null && sku.length() > 0) {
				skusTmp.add(sku);
			}
		}

		List<Issue> issues = _dataController.getIssueDao().query("sku", skusTmp, "sku", false, null);
		return issues;
	}

	/**
	 * Gets the issues with the matching IDs.
	 * @param ids the IDs.
	 * @return the issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids){
		// Same filtering as getIssuesWithSkus, ordered by publication date, newest first.
		List<Object> idsTmp = new ArrayList<Object>();
		for (String s : ids) {
			
			if (s != null && s.length() > 0){
				
				idsTmp.add(s);
				
			}
			
		}
				
		List<Issue> issues = _dataController.getIssueDao().query("id", 
				idsTmp, "publicationDate", false, null);

		return issues;
	}	
	
	
	
	/**
	 * Gets the issues with the matching IDs.
	 * @param ids the IDs.
	 * @param orderByWithColumnNameAndAscending the ordering, column name mapped to ascending.
	 * @return the issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, HashMap<String, Boolean>orderByWithColumnNameAndAscending){
		// Same id filtering; the caller supplies the ordering as a map from column name to
		// ascending flag.
		List<Object> idsTmp = new ArrayList<Object>();
		for (String s : ids) {
			
			if (s != null && s.length() > 0){
				
				idsTmp.add(s);
				
			}
			
		}

		List<Issue> issues = _dataController.getIssueDao().query("id", 
				idsTmp, orderByWithColumnNameAndAscending, null);
			
		return issues;
	}

		
	/**
	 * Gets the product with the matching type of issue.
	 * @param typeOfIssue the type of the issue.
	 * @return the product, null if no product matched.
	 */
	public Product getProductWithTypeOfIssue(String typeOfIssue)
	{
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("typeOfIssue", typeOfIssue);
		// Takes the first product of that type by ascending id, querying with a limit of 1.
		List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1L);
		Product result = null;
		if (products != null && !products.isEmpty())
			result = products.get(0);
		return result;
	}
	
	/**
	 * Gets whether this kiosk has subscriptions.
	 * @return true if there are subscriptions, false if none.
	 */
	public boolean hasSubscriptions(){
		HashMap<String, Object> andEquals = new HashMap<String, Object>();
		// Counts products of the Subscription kind, further filtered by the not-equal conditions
		// on subscriptionInterval; any count above zero means true.
		andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
		HashMap<String, Object> andNotEquals = new HashMap<String, Object>();
		andNotEquals.put("subscriptionInterval", null);
		andNotEquals.put("subscriptionInterval", "unlimited");
		return _dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0;		
	}

	/**
	 * Gets the subscriptions for this kiosk.
	 * @return the subscriptions.
	 */
	public List<Product> getSubscriptions() {
		HashMap<String, Object> andEquals = new HashMap<String, Object>();
		andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
		HashMap<String, Object> andNotEquals = new HashMap<String, Object>();
		andNotEquals.put("subscriptionInterval", null);
		andNotEquals.put("subscriptionInterval", "unlimited");
		return  _dataController.getProductDao().query(andEquals, andNotEquals, "id", true, -1L);
	}

	
	/**
	 * Gets the available subscriptions, that is to say the subscriptions which are buyable.
	 * @return the available subscriptions.
	 */
	public List<Product> getAvailableSubscriptions() {
		// A null result becomes an empty list. Non-testers see only subscriptions with a non-empty
		// price, while testers see all of them.
		List<Product> subscriptions = getSubscriptions();
		if (subscriptions == null)
			subscriptions = new ArrayList<Product>();
		if (!isTester()) {
		    Iterator<Product> iterator = subscriptions.iterator();
		    while (iterator.hasNext()) {
		    	Product product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice()))
	            	iterator.remove();
	        }
		}
		return subscriptions;
	}

	/**
	 * Gets whether the user is subscribed to the kiosk.
	 * @return true if the user is subscribed.
	 */
	public boolean isSubscribed(){
		// True as soon as any stored product has isSubscribed set.
		HashMap<String, Object> andEquals = new HashMap<String, Object>();
		andEquals.put("isSubscribed", true);
		return _dataController.getProductDao().countQuery(andEquals, null) > 0;
	}
	
	/**
	 * Gets the number of purchased issues by the user.
	 * @return The number of purchased issues.
	 */
	public long numberOfPurchasedIssues(){
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired", true);
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	/**
	 * Gets whether an issue is stored in the database.
	 * @param issueId The ID of the issue.
	 * @return True if the issue is in the database.
	 */
	public boolean isIssueInDatabase(String issueId){
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("id", issueId);
		// Counts rows with that id rather than loading the issue.
		return _dataController.getIssueDao().countQuery(equalCond, null) > 0;
	}

	
	/**
	 * Saves a title in the database.
	 */
	private void saveTitle(Title title){
		// Writes are synchronized on _dataController so concurrent background tasks do not
		// interleave their DAO writes.
		synchronized (_dataController) {
			_dataController.getTitleDao().createOrUpdate(title);
		}
	}
	
	/**
	 * Saves a list of titles in the database.
	 */
	private void saveTitles(List<Title> titles){
		synchronized (_dataController) {
			_dataController.getTitleDao().createOrUpdate(titles);
		}
	}
	
	/**
	 * Saves the issue in the database, or deletes it if it is not acquired and no longer on sale.
	 * This method keeps the read date and the read state of the issue in the database.
	 * @param issue The issue to save.
	 */
	public void saveIssue(Issue issue){
		// Keeps the stored read state by default.
		saveIssue(issue, true);
	}
	
	/**
	 * Saves the issue in the database, or deletes it if it is not acquired and no longer on sale.
	 * @param issue The issue to save.
	 * @param keepOldReadValues Specifies if the old read state and read date of the issue in the database should be kept and no overwritten.
	 */
	public void saveIssue(Issue issue, boolean keepOldReadValues){
		// An issue that is not acquired and is removed from sale or sold out is deleted instead of
		// stored; an acquired issue is kept whatever its availability.
		if (!issue.isAcquired() && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut)){
			deleteIssue(issue);
		}
		else {
			// keep the stored read date and read state
			if (keepOldReadValues){
				// Copies the stored read date only when one exists, and always copies the read
				// flag. Example: the stored row has read=true with date D and the incoming server
				// copy has read=false with no date; the saved row keeps read=true and date D.
				Issue oldIssue = this.getIssue(issue.getId());
				if (oldIssue != null){
					if (oldIssue.getReadDate() != null)
						issue.setReadDate(oldIssue.getReadDate());
					issue.setRead(oldIssue.isRead());
				}
			}
			synchronized (_dataController) {
				_dataController.getIssueDao().createOrUpdate(issue);
			}
		}		
	}

	/**
	 * Saves a list of issues in the database; issues which are not acquired and no longer on sale are removed from the list and deleted.
	 * This method keeps the read date and the read state of the issues in the database.
	 * @param issues The issues to save.
	 */
	public void saveIssues(List<Issue> issues){
		saveIssues(issues, true);
	}
	
	/**
	 * Saves a list of issues in the database; issues which are not acquired and no longer on sale are removed from the list and deleted.
	 * @param issues The issues to save.
	 * @param keepOldReadValues Specifies if the old read state and read date of the issues in the database should be kept and no overwritten.
	 */
	public void saveIssues(List<Issue> issues, boolean keepOldReadValues){
		// The caller's list is changed: deleted issues are removed from it through the iterator.
		// The list must therefore be modifiable, and afterwards it holds only what was saved.
		Iterator<Issue> iterator = issues.iterator();
		while (iterator.hasNext()){
			Issue issue = iterator.next();
			if (!issue.isAcquired() && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut)){
				iterator.remove();
				deleteIssue(issue);
			}
		}
		Trigger trigger = null;
		// With keepOldReadValues, the trigger is passed to the batch createOrUpdate; without it,
		// null is passed.
		if (keepOldReadValues)
			trigger = new KeepOldReadValuesTrigger();
		synchronized (_dataController) {
			_dataController.getIssueDao().createOrUpdate(issues, trigger);
		}
	}
	
	/**
	 * Saves a product in the database.
	 * @param product The product to save.
	 */
	protected final void saveProduct(Product product) {
		// A product whose interval is exactly "Unlimited" (case-sensitive) is never stored; a null
		// interval is stored.
		if (product.getSubscriptionInterval() == null || !product.getSubscriptionInterval().contentEquals("Unlimited")) {
			synchronized (_dataController) {
				_dataController.getProductDao().createOrUpdate(product);
			}
		}		
	}
	
	/**
	 * Compares the local titles with the given updated titles.
	 * Local titles found in the updated titles are updated, the others are deleted.
	 * @param newTitles the updated titles.
	 */
	private void clearDifferencesForTitles(List<TitleInfo> newTitles) {
		// Local titles that also appear in the new list are overwritten with fresh conversions,
		// and local titles missing from it are deleted with their issues and products. New titles
		// are not added here; initKioskContentWithTitles saves them afterwards. Example: local T1
		// and T2 with server T2 and T3 gives T2 updated, T1 deleted and T3 left for the caller.
		HashMap<String, TitleInfo> newTitlesMap = new HashMap<String, TitleInfo>();
		List<Title> currentTitles = getTitles();
		List<Title> titlesToDelete = new ArrayList<Title>();
		List<Title> titlesToSave = new ArrayList<Title>();
		for (TitleInfo t : newTitles) {
			newTitlesMap.put(t.getId(), t);
		}
		for (Title t : currentTitles) {
			if (newTitlesMap.containsKey(t.getId())) {
				titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(t.getId())));
			}
			else {
				titlesToDelete.add(t);
			}
		}
		if (!titlesToSave.isEmpty())
			saveTitles(titlesToSave);
		
		for (Title t : titlesToDelete) {
			deleteTitle(t);
		}
		
		// Logged regardless of LOG_ENABLE.
		Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
	}
	
	/**
	 * Deletes the current local issues of the title which are not given in the parameter.
	 * @param allIssues
	 * @param title
	 */
	private void clearDifferencesForIssues(List<IssueInfo> allIssues, Title title) {
		// Deletes each local issue of the title whose id is absent from the server list, comparing
		// every pair. The title and every server id must be non-null.
		List<Issue> currentIssues = title.getIssues();
		for (Issue i : currentIssues) {
			final String id = i.getId();
			boolean found = false;
			for (IssueInfo ti : allIssues) {
				if (ti.getId().contentEquals(id))
					found = true;
			}
			if (!found)
				deleteIssue(i);
		}
	}
	
	/**
	 * Deletes the given title, its issues and its products in Dao.
	 * @param toRemove The title to delete.
	 * @return true if the operation was successful.
	 */
	private boolean deleteTitle(Title toRemove) {
		// Deletes issues, then products, then the title row, and keeps going after a failed
		// delete. The result is true only if every step succeeded.
		boolean result = true;
		List<Issue> issuesToDelete = toRemove.getIssues();
		for (Issue i : issuesToDelete) {
			result &= deleteIssue(i);
		}
		
		List<Product> ProductsToDelete = toRemove.getProducts();
		for (Product p : ProductsToDelete) {
			result &= deleteProduct(p);
		}
		
		result &= (_dataController.getTitleDao().delete("id", toRemove.getId()) > 0);

		return result;
	}
	
	/**
	 * Deletes the given issue in Dao.
	 * @param toRemove The issue to delete.
	 * @return true if the operation is successful.
	 */
	private boolean deleteIssue(Issue toRemove) {
		// True only when exactly one row was deleted.
		return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
	}
	
	/**
	 * Deletes the given issues in Dao.
	 * @param toRemove The issues to delete.
	 */
	public void deleteIssues(List<Issue> toRemove){
		// Deletion counts are ignored, and issues with a null id are passed to the DAO as is.
		for (Issue current : toRemove)
			_dataController.getIssueDao().delete("id", current.getId());
	}
	
	/**
	 * Deletes the product's sub-products recursively before the product itself; a product without
	 * an id has only its children deleted. The result is true only if every delete removed one
	 * row.
	 */
	private boolean deleteProduct(Product toRemove) {
		boolean result = true;
		
		List<Product> ProductsToDelete = toRemove.getSubscriptions();
		for (Product p : ProductsToDelete) {
			result &= deleteProduct(p);
		}
		
		if (toRemove.getId() != null)
			result &= 1 == _dataController.getProductDao().delete("id", toRemove.getId());
		
		return result;
	}
	
	public List<Product> getAllSubscribedProducts() {
		// Products flagged subscribed; requestApplicationUserSubscriptions deletes these before
		// saving the server list again.
		List<Product> products = _dataController.getProductDao().queryEqual("isSubscribed", true); 
		return products;
	}
	
	private int deleteAutoProducts() {
		// Deletes every product whose id begins with "auto" and returns how many were removed.
		// Called at the end of each title refresh.
		return _dataController.getProductDao().deleteBeginWith("id", "auto");
	}
	
	/**
	 * Indicates if it is possible to retrieve prices of store items.
	 * @return True if it is possible to retrieve prices.
	 */
	public boolean canRetrievePrices(){
		// False until the in-app manager has been delivered, then whatever the manager reports.
		boolean canRetrievePrices = false;
		if (_inAppManager != null)
			canRetrievePrices = _inAppManager.isItemDataSupported();
		return canRetrievePrices;
	}
	
	/**
	 * Indicates if it is possible to restore the In/App transactions.
	 * @return True if it is possible to restore the In/App transactions.
	 */
	public boolean canRestoreInAppTransactions(){
		boolean canRestoreInAppTransactions = false;
		if (_inAppManager != null)
			canRestoreInAppTransactions =  _inAppManager.isRestoreTransactionsEnabled();
		return canRestoreInAppTransactions;
	}
	
	/**
	 * Buys an issue, either directly, through a subscription or through In-App billing.
	 * Testers are asked whether to bypass the store.
	 * @param c The activity context.
	 * @param issue The issue to buy.
	 * @param purchaseListener The listener for the buying workflow.
	 * @return The connection error. ConnectionError.ConnectionErrorType.NoError if the method has successfully started to buy of the issue.
	 */
	public ConnectionError buyIssue(Context c, final Issue issue, final KioskKitPurchaseListener purchaseListener) {
		// Picks one of four purchase routes: a subscription grant when the issue can be acquired
		// that way, a tester prompt, the store, or a direct add when the issue is free or has no
		// SKU. The returned error is NoError whenever the flow started; the final outcome comes
		// through purchaseListener.
		ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
		String sku = null;
		
		// A free issue keeps a null SKU, so it always takes the direct route below even if it has
		// a SKU.
		if (!issue.isFree()) {
			sku = issue.getSku();
		}
		
		if (StringUtils.isNullOrEmpty(sku) == false) { // We are in an In-App billing issue
			
			if (issue.isAcquirableViaSubscription()) {
				// The buying flag is saved before the request; createOnIssueAddedListener clears
				// it and saves again when the server answers.
				issue.setBuying(true);
				saveIssue(issue);
				
				Runnable task = new Runnable() {
					
					@Override
					public void run() {
						// The request id is null, and errorMessageAlreadyShown is set to true.
						_connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), createOnIssueAddedListener(null, purchaseListener, true));						
					}
				};
				executeDPConnectionTask(task);				
			}
			else if (_connectionHelper.isTester()) {
							
				// Dialog to choose with method used
				DialogUtils.showSimpleQuestionDial(c, 0, 
						_context.getResources().getString(R.string.afdpkk_buy_test_issue), 
						_context.getResources().getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__),
						_context.getResources().getString(R.string.yes), 
						_context.getResources().getString(R.string.no), new DialogUtils.SimpleQuestionListener() {

					// Testers choose: yes adds the issue to the account directly with no receipt
					// or signature, bypassing the store, and no goes through the store. This
					// direct call does not go through executeDPConnectionTask and does not set the
					// buying flag.
					@Override
					public void dialogResponse(boolean response, Object tag) {
						if (response) {
							_connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false, createOnIssueAddedListener(null, purchaseListener, true));
						}
						else {
							sendRequestToInAppBillingInterface(issue, purchaseListener);
						}
					}

					@Override
					public void dialogCancelled(Object tag) {
						ConnectionErrorFactory errorFactory = ConnectionErrorFactory.getInstance(_context);		
						ConnectionError userCancelError = errorFactory.getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
						// Cancelling the dialog reports UserCancelNoError with a null request id.
						purchaseListener.onPurchaseFailed(null, userCancelError , false);
					}
				});
				
			}
			else {
				// Without a connection, the failure is both returned and sent to the listener.
				if (Internet.checkInternetConnection(c)) {
					result = sendRequestToInAppBillingInterface(issue, purchaseListener);
				}
				else {
					result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
					purchaseListener.onPurchaseFailed(null, result, true);
				}
			}
		
		}
		else { // We have a direct purchase!			
			issue.setBuying(true);
			saveIssue(issue);
			
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					// The direct route sends empty strings for receipt, signature and API version.
					_connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false,
							createOnIssueAddedListener(null, purchaseListener, true));						
				}
			};
			executeDPConnectionTask(task);
		}

		return result;
	}
	
	/**
	 * The developer payload carries the issue and title ids, so the issue must have a title. The
	 * issue is marked buying only when the store manager exists; otherwise ActionFailedError with
	 * the store configuration message is returned and reported.
	 */
	private ConnectionError sendRequestToInAppBillingInterface(Issue issue, KioskKitPurchaseListener purchaseListener) {
		ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
		
		String sku = issue.getSku();
		String issueId = issue.getId();
		
		HashMap<String, String> developerPayload = new HashMap<String, String>();
		developerPayload.put("issueId", issueId);
		developerPayload.put("titleId", issue.getTitle().getId());
		
		InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
		if (_inAppManager != null){
			issue.setBuying(true);
			saveIssue(issue);
			_inAppManager.requestPurchase(sku, InAppManager.InAppItemType.inapp, developerPayload, validator);
		}
		else{
			result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
			purchaseListener.onPurchaseFailed(null, result, true);
		}
		return result;
	}
	
	/**
	 * Subscribes for a subscription product on the first title.
	 * @param product The Product subscription to buy/subscribe for.
	 * @param purchaseListener The listener for the subscribe workflow.
	 * @return The connection error. ConnectionError.ConnectionErrorType.NoError if the method has successfully started to buy of the issue.
	 */
	public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener purchaseListener) {
		// The title argument is null, so the first stored title is used.
		return subscribeForProduct(product, null, purchaseListener);
	}

	/**
	 * Subscribes for a subscription product to buy.
	 * @param product The Product subscription to buy/subscribe for.
	 * @param titleId The id of title to subscribe for, the first title if null.
	 * @param purchaseListener The listener for the subscribe workflow.
	 * @return The connection error. ConnectionError.ConnectionErrorType.NoError if the method has successfully started to buy of the issue.
	 */
	public ConnectionError subscribeForProduct(Product product, String titleId, final KioskKitPurchaseListener purchaseListener) {
		ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);

		String sku = product.getSku();
		String productId = product.getId();
		// With no titleId, the first stored title is used, so at least one title must be stored.
		String finalTitleId = titleId == null ? getTitles().get(0).getId() : titleId;
		
		// No SKU means a direct subscription through addSubscription, with empty receipt,
		// signature and version and sandbox off.
		if (StringUtils.isNullOrEmpty(sku)) { // We have a direct subscribe! 	
			
			addSubscription(productId, finalTitleId, "", "", "", false ,purchaseListener);
			
		} else {  // We are in an In-App billing product
			if (Internet.checkInternetConnection(_context)) {
				HashMap<String, String> developerPayload = new HashMap<String, String>();
				developerPayload.put("subscriptionId", product.getId());
				// The payload takes the title id from the product itself, while the validator
				// receives finalTitleId.
				developerPayload.put("titleId", product.getTitle().getId());
				
				InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(productId, finalTitleId, purchaseListener);
				if (_inAppManager != null){
					_inAppManager.requestPurchase(sku, InAppManager.InAppItemType.subs, developerPayload, subscribeValidator);
				}
				else{
					result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
					result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
					purchaseListener.onPurchaseFailed(null, result, true);
				}
			}
			else {
				result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
				purchaseListener.onPurchaseFailed(null, result, true);
			}
		}	
		
		return result;
	}
	
	/**
	 * 
	 * @return If KioskKit is restoring transactions.
	 */
	public boolean isTransactionsRestoring() {
		return _isTransactionsRestoring.get();
	}

	/**
	 * Restores the in app billing transactions via the current in app billing helper. 
	 * This method will notify the restoration progress through the restoreTransactionsListener.
	 * @param restoreTransactionsListener The listener for the restoration workflow.
	 */
	public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener restoreTransactionsListener) {
		// The restoring flag is set first, and every branch clears it before posting
		// onAllTransactionsRestored, so isTransactionsRestoring covers the whole operation.
		_isTransactionsRestoring.set(true);
		if (_inAppManager != null){
			if (_inAppManager.isRestoreTransactionsEnabled()){
				_inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
										
						
					@Override
					public void onTransactionsRestored(final List<TransactionData> transactions) {
						
						BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
							
							@Override
							protected Void doInBackground(Void... params) {
								
								// The shared error starts as NoError, and
								// onAllTransactionsRetrieved is posted before any restore begins.
								_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);

								// notify that all transaction has been retrieved
								performAllTransactionsRetrieved(restoreTransactionsListener, transactions, _restoreConnectiontError);
								
								if(transactions.size() == 0){
									// An empty list ends with NoTransactionsToRestore as the final
									// error, and no server call is made.
									_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
								}
								else{
									OnTransactionRestoredListener onTransactionRestoredListener = new OnTransactionRestoredListener() {
										@Override
										public void onTransactionRestored(ConnectionError transactionConnectionError, String payload) {
											incrTransactionRestoredSync(transactionConnectionError);
										}
									};
									
									// Resets index and total under the lock before the first
									// restore.
									initRestoreSync(transactions.size());
									
									// Restores run one at a time. Each restoreTransaction posts to
									// sHandler, its callback advances the index and records the
									// error, and the loop stops at the first non-NoError result.
									// Example with three transactions: index 0 is sent, the
									// callback sets index 1, progress is posted for 0 of 3, and so
									// on until index 3 ends the loop.
									while (_restoreTransactionIndex < _restoreTransactionTotal && _restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError){
										
										// The index is captured before the callback advances it,
										// so progress reports the transaction that was just
										// restored.
										int currentTransactionIndex = _restoreTransactionIndex;
										
										TransactionData transaction = transactions.get(_restoreTransactionIndex);
										
										// initiate restoreTransaction
										restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(), transaction.isSandboxMode(), onTransactionRestoredListener);	
										
										// wait until this restoration is finished
										waitRestoreTransactionSync();
										
										// if no error occurred, notify transaction restoring
										if(_restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError)
											performTransactionRestoring(restoreTransactionsListener, transaction, currentTransactionIndex, _restoreTransactionTotal);
									}
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								
								// Update titles if synchronization is OK or not
								requestAllTitles();
								
								// The flag is cleared before the final callback is posted, so a
								// listener that checks isTransactionsRestoring sees false.
								_isTransactionsRestoring.set(false);
								
								// notify that all transactions have been restored
								performAllTransactionsRestored(restoreTransactionsListener, _restoreConnectiontError);
							}
						};
						
						restoreAsyncTask.submit();
					}

					
					@Override
					public void onTransactionsFailed(int responseCode, String errorMessage) {
						// The store's response code and message are not forwarded; the listener
						// gets a plain ActionFailedError.
						ConnectionError transactionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
						_isTransactionsRestoring.set(false);
						performAllTransactionsRestored(restoreTransactionsListener, transactionError);
					}
					
				});
			}
			else{
				// restore transactions is not supported from this marketplace
				ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
				connectionError.setAditionalMessage("Can't restore transactions from this market place.");
				_isTransactionsRestoring.set(false);
				performAllTransactionsRestored(restoreTransactionsListener, connectionError);
			}
		}
		else{
			// no in-app store is configured
			ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
			_isTransactionsRestoring.set(false);
			performAllTransactionsRestored(restoreTransactionsListener, connectionError);
		}
	}

    /**
     * Retrieves the prices of the given products<br>
     * 
     * @param skus
     *            Set of product sku
     * @param kioskKitRetrievePriceListener
     *            KioskKitRetrievePriceListener where you get the price list
     */
    public void retrievePrice(Set<String> skus,
            final KioskKitRetrievePriceListener kioskKitRetrievePriceListener) {
        // Three outcomes. An empty or null SKU set gives an empty list with NoError. A missing
        // manager, or one without item data support, gives an empty list with ActionFailedError.
        // Otherwise the store's item data arrives with NoError. The first two answer synchronously
        // on the calling thread.
        if (skus == null || skus.isEmpty()) {
            if (kioskKitRetrievePriceListener != null) {
                kioskKitRetrievePriceListener.onPricesRetrieved(new ArrayList<ItemData>(), ConnectionErrorFactory
                        .getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError));
            }
        } else if (_inAppManager == null || !_inAppManager.isItemDataSupported()) {
            if (kioskKitRetrievePriceListener != null) {
                kioskKitRetrievePriceListener.onPricesRetrieved(new ArrayList<ItemData>(), ConnectionErrorFactory
                        .getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError));
            }
        } else {
            _inAppManager.requestItemData(skus, new InAppManager.InAppBillingItemDatasListener() {
                @Override
                public void onItemDataReceived(List<ItemData> itemdatas) {
                    if (kioskKitRetrievePriceListener != null) {
                        kioskKitRetrievePriceListener
                                .onPricesRetrieved(itemdatas, ConnectionErrorFactory.getInstance(_context).getError(
                                        ConnectionError.ConnectionErrorType.NoError));
                    }
                }
            });

        }
    }

    /**
     * Increment number of transaction restored and save connection error. This method is thread safe for _restoreTransactionIndex and
     * _restoreConnectiontError 
     * 
     * @param transactionConnectionError the connection error for the last transaction restored
     */
    public void incrTransactionRestoredSync(ConnectionError transactionConnectionError) {
        // Runs on the thread that delivers restore callbacks; notify wakes the background loop
        // blocked in waitRestoreTransactionSync.
        synchronized (_restoreInProgressLock) {
            _restoreTransactionIndex++;
            _restoreConnectiontError = transactionConnectionError;
            _restoreInProgressLock.notify();
        }
    }

    /**
     * Waits for the next restored transaction if not all transactions are restored yet.
     * 
     * @return false if the wait was interrupted, true otherwise
     */
    public boolean waitRestoreTransactionSync() {
        // Blocks only while fewer transactions than the total have been counted; an interrupt is
        // logged and reported by returning false.
        boolean res = true;

        try {
            synchronized (_restoreInProgressLock) {
                if (_restoreTransactionIndex < _restoreTransactionTotal) {
                    _restoreInProgressLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.w("KioskKitController", "waitRestoreTransactionSync interrupted : " + e.toString());
            res = false;
        }

        return res;
    }

    /**
     * Init the monitor for restoreTransaction. This method is thread safe
     * 
     * @param total the number of transactions
     */
    private void initRestoreSync(int total) {
        // Resets the counters and the error together under the lock so the waiting loop never sees
        // a mix of old and new values.
        synchronized (_restoreInProgressLock) {
            _restoreTransactionIndex = 0;
            _restoreTransactionTotal = total;
            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);
        }

    }

    /**
     * Restore callbacks are posted to sHandler instead of being called from the background thread
     * that runs the restore loop.
     */
    private void performAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final List< TransactionData > transactions,
            final ConnectionError connectionError) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onAllTransactionsRetrieved(transactions, connectionError);
                }
            }
        });

    }

    private void performAllTransactionsRestored(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final ConnectionError connectionError) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onAllTransactionsRestored(connectionError);
                }
            }
        });
    }

    private void performTransactionRestoring(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
            final TransactionData transaction, final int transactionIndex, final int transactionCount) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onTransactionRestoring(transaction, transactionIndex, transactionCount);
                }
            }
        });

    }

    /**
     * A new session or an already open one both count as logged in: listeners are told and titles
     * are refreshed. When the user subscribed to pushes, allowed location and network location is
     * available, the push location is updated as well.
     */
    @Override
    public void onConnectionEtablished(ConnectionError connectionError) {
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError
                || connectionError.getType() == ConnectionError.ConnectionErrorType.SessionExistError) {
            performLoginCompleted();
            requestAllTitles();
            if (isSubscribedToNotifications() && isDeviceLocationAllowed()) {
                if (LocationUtils.isNetworkLocationAccessible(_context)) {
                    this.requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {
                        
                        @Override
                        public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
                            Log.e("KioskKitController", "Update push location failed (" + connectionError.getMessage() + ")");
                        }

                        @Override
                        public void onPushNotificationsUpdateCompleted() {
                            Log.i("KioskKitController", "Update push location sent succesfully");
                        }
                    });
                }
            }
        } else {
            performLoginFailed(connectionError);
        }
        // A bad login on a linked device drops the stored user and reconnects without it; on an
        // unlinked device the failure is only reported.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.BadLoginError) {
            if (this.isLinked()) {
                // Drop the stored user and reconnect
                this.resetUserData();

                this.connect();
            }
        }
    }

    @Override
    public void onAccountCreationFinished(ConnectionError connectionError) {
        // Account creation results go straight to the connection listeners through sHandler.
        performAccountCreated(connectionError);
    }

    @Override
    public void onLookUpAccountFinished(ConnectionError connectionError) {
        performAccountFounded(connectionError);
    }

    @Override
    public void onAccountLinked(ConnectionError connectionError) {
        // The email is captured before the temporary fields are cleared, so the notification still
        // carries the login that was attempted.
        String email = _userMailTmp;
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // Credentials are saved only on success, before the login notification and the title
            // refresh.
            saveUser(_userMailTmp, _passwordTmp, _connectionTypeTmp);
            performLoginCompleted();
            requestAllTitles();
        }
        _userMailTmp = null;
        _passwordTmp = null;
        _connectionTypeTmp = null;
        performAccountLinked(email, connectionError);
    }

    @Override
    public void onAccountUnlinked(ConnectionError connectionError) {
        // After a successful unlink, the session is closed, acquisition and library flags are
        // cleared, subscribed products are deleted, the user is forgotten and the controller
        // reconnects. The result is reported either way.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            _connectionHelper.closeSession();
            resetAllAcquiredIssues();
            resetAllSubscribedProducts();
            resetUserData();
            this.connect();
        }
        performAccountUnlinked(connectionError);
    }

    private void resetAllAcquiredIssues() {
        // Clears three flags on the issue rows matching the condition map; listeners are told only
        // if at least one row changed.
        HashMap< String, Object > valuesToUpdate = new HashMap< String, Object >();
        valuesToUpdate.put("acquirableViaSubscription", false);
        valuesToUpdate.put("acquired", false);
        valuesToUpdate.put("inLibrary", false);
        HashMap< String, Object > conditionsList = new HashMap< String, Object >();
        conditionsList.put("acquired", true);
        conditionsList.put("acquirableViaSubscription", true);
        conditionsList.put("inLibrary", true);

        int updatedNumber = _dataController.getIssueDao().updateAll(valuesToUpdate, conditionsList);

        if (LOG_ENABLE) {
            Log.i("KioskKitController", updatedNumber + " updated issues");
        }
        if (updatedNumber > 0) {
            performIssueListUpdated();
        }
    }

    private void resetAllSubscribedProducts() {
        // Deletes every product flagged subscribed, and tells subscription listeners only when at
        // least one row was removed.
        int subsProductsDeleted = _dataController.getProductDao().delete("isSubscribed", true);
        if (LOG_ENABLE) {
            Log.i("KioskKitController", subsProductsDeleted + " deleted products");
        }
        if (subsProductsDeleted > 0) {
            performSubscriptionsUpdated();
        }
    }

    /**
     * Category results are not stored by this class.
     */
    @Override
    public void onAllCategoriesFinished(List< CategoryInfo > allCategories, ConnectionError error) {
    }

    @Override
    public void onIssuesForCategoriesFinished(List< IssueInfo > issues, List< CategoryInfo > categories,
            HashMap< String, Object > requestInfos, ConnectionError error) {
    }

    /**
     * Failed title requests are ignored here, and listeners hear nothing.
     */
    @Override
    public void onAllTitlesFinished(final List< TitleInfo > allTitles, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            initKioskContentWithTitles(allTitles);
        }
    }

    /**
     * Title refresh on a background task. It syncs titles, saves each title with its products and
     * subscription products, and queues the per-title issue and subscription requests. It then
     * deletes auto products, reports the titles, refreshes prices and resends pending subscription
     * receipts. Once initialization has ended, executeDPConnectionTask runs the queued requests on
     * this background thread.
     */
    private void initKioskContentWithTitles(final List< TitleInfo > allTitles) {
        BaseAsyncTask< Void, Void, Void > contentTitlesAsyncTask = new BaseAsyncTask< Void, Void, Void >() {

            @Override
            protected Void doInBackground(Void... voids) {

                Set< String > productSku = new HashSet< String >();

                // An empty list is only logged here; the NoTitlesError is reported after
                // processing.
                if (allTitles.size() == 0) {
                    if (LOG_ENABLE) {
                        Log.e("KioskKitController", "allTitles.size() == 0");
                    }
                }

                clearDifferencesForTitles(allTitles);

                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestApplicationUserSubscriptions();
                }

                for (TitleInfo titleInfo : allTitles) {
                    String titleId = titleInfo.getId();

                    // An existing local title, just refreshed by clearDifferencesForTitles, is
                    // reused; only new titles are converted here.
                    Title title = getTitleWithId(titleId);
                    if (title == null) {
                        title = Title.getTitleFromTitleInfo(titleInfo);
                    }
                    saveTitle(title);

                    for (ProductInfo productInfo : titleInfo.getProducts()) {
                        // An existing product is kept as stored and is not updated from the new
                        // product info; only missing products are converted.
                        Product productOriginal = getProductWithId(productInfo.getProductId());
                        if (productOriginal == null) {
                            productOriginal = Product.getProductFromProductInfo(productInfo, title);
                        }
                        saveProduct(productOriginal);

                        if (!StringUtils.isNullOrEmpty(productOriginal.getSku())) {
                            productSku.add(productOriginal.getSku());
                        }

                        if (productInfo.getSubscriptionProducts() != null) {
                            for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {
                                Product product = getProductWithId(productInfoSubscription.getProductId());
                                if (product == null) {
                                    product = Product.getProductFromProductInfo(productInfoSubscription, title);
                                }
                                // On every refresh, each subscription product is linked to its
                                // parent product as its family.
                                product.setSubscriptionFamily(productOriginal);
                                saveProduct(product);

                                if (!StringUtils.isNullOrEmpty(product.getSku())) {
                                    productSku.add(product.getSku());
                                }
                            }
                        }
                    }

                    // Retrieve and store all the issues for this title

                    if (title.getId() != null) {

                        if (!UPDATED_ONLY_TITLES) {
                            requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {

                                @Override
                                public void onIssuesUpdated(Title title, List< Issue > issues, ConnectionError error) {
                                    // Per-title result: success with issues tells controller
                                    // listeners the list changed, and anything else becomes an
                                    // error report.
                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (issues.size() != 0) {
                                            performIssueListUpdated();
                                        } else {
                                            performError(_connectionErrorFactory
                                                    .getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                        }
                                    } else {
                                        performError(error);
                                    }
                                }
                            });
                        }

                        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                            requestUserSubscriptionsForTitleId(title.getId());
                        }
                    }
                }

                // Auto products are deleted after the per-title requests have been queued.
                int nOfDeleteItem = deleteAutoProducts();

                if (LOG_ENABLE) {
                    Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);
                }

                if (allTitles.size() == 0) {
                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
                } else {
                    performTitlesUpdated();
                }

                KioskKitProductController.getInstance().updatePricesForProducts(_context, productSku);

                try {
                    // Each pending subscription receipt is resent on every title refresh until a
                    // successful answer removes it through clearSubscriptionPurchasing. These
                    // resends carry no purchase listener.
                    for (final PurchaseData subscriptionPurchased : loadSubscriptionsPurchasing()){
                        Runnable task = new Runnable() {

                            @Override
                            public void run() {
                                OnSubscriptionAddedListener onSubscriptionAddedListener =
                                        createOnSubscriptionAddedListener(null);

                                _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(),
                                        subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(),
                                        subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(),
                                        subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);
                            }
                        };
                        executeDPConnectionTask(task);
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    clearSuscriptionsPurchasing();
                    return null;
                }
            }
        };
        contentTitlesAsyncTask.submit();
    }

    /**
     * Helper callback for a title's issues. It deletes local issues the server no longer lists,
     * saves the rest and refreshes prices, then notifies listeners unless the shared mode is Month
     * or Year. Empty answers and errors reach controller listeners as errors.
     */
    @Override
    public void onAllIssuesFinished(final String titleId, final List< IssueInfo > allIssues, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if (allIssues.size() != 0) {
                BaseAsyncTask< Void, Void, Void > saveIssueAsyncTask = new BaseAsyncTask< Void, Void, Void >() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Title title = getTitleWithId(titleId);
                        Gson gson = new Gson();

                        Set< String > productSku = new HashSet< String >();

                        List< Issue > issuesToSave = new ArrayList< Issue >();

                        clearDifferencesForIssues(allIssues, title);

                        for (IssueInfo issueInfo : allIssues) {
                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                            if (issue != null) {
                                issuesToSave.add(issue);
                            }

                            if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
                                productSku.add(issue.getSku());
                            }
                        }

                        if (!issuesToSave.isEmpty()) {
                            saveIssues(issuesToSave);
                        }

                        KioskKitProductController.getInstance().updatePricesForIssues(_context, productSku);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        switch (_issueRequest) {
                            case ControllerIssueRequestMonth:
                                updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                break;
                            case ControllerIssueRequestYear:
                                updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                break;
                            default:
                                performIssueListUpdated();
                                break;
                        }
                    }
                };
                saveIssueAsyncTask.submit();
            } else {
                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
            }
        } else {
            performError(error);
        }
    }

    /**
     * Call when the issue list is updated
     */
    private void performIssueListUpdated() {

        // Every perform method posts its loop to sHandler, so listeners are called on that
        // handler's thread and the list is read only when the runnable runs.
        Runnable r = new Runnable() {

            @Override
            public void run() {

                for (KioskKitControllerListener o : _kioskKitControllerListeners) {
                    o.onIssueListUpdated(KioskKitController.this);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when the removeable list is updated
     */
    private void performRemoveListIssue(final List<Issue> issues) {
        // Receives issues that lost their acquired or library state; listeners get them through
        // canRemoveDataForIssue.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener o : _kioskKitControllerListeners) {
                    o.canRemoveDataForIssue(issues);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when an account has been created
     */
    private void performAccountCreated(final ConnectionError connectionError) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener o : _kioskKitConnectionListeners) {
                    o.onAccountCreated(KioskKitController.this, connectionError);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when the account lookup is done, telling whether it was found
     */
    private void performAccountFounded(final ConnectionError connectionError) {
        // Turns the lookup error into a boolean: the account counts as found only when the error
        // is NoError.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener o : _kioskKitConnectionListeners) {
                    o.onAccountFounded(KioskKitController.this,
                            connectionError.getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when an account has been linked
     */
    private void performAccountLinked(final String email, final ConnectionError connectionError) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener o : _kioskKitConnectionListeners) {
                    o.onAccountLinked(KioskKitController.this, email, connectionError);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when an account has been unlinked
     */
    private void performAccountUnlinked(final ConnectionError connectionError) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener o : _kioskKitConnectionListeners) {
                    o.onAccountUnlinked(KioskKitController.this, connectionError);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when the login is completed
     */
    private void performLoginCompleted() {
        // Called on success by both onConnectionEtablished and onAccountLinked.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener o : _kioskKitControllerListeners) {
                    o.onLoginCompleted(KioskKitController.this);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when the login has failed
     */
    private void performLoginFailed(final ConnectionError error) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener o : _kioskKitControllerListeners) {
                    o.onLoginFailed(KioskKitController.this, error);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Call when the titles are updated
     */
    private void performTitlesUpdated() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitTitlesListener o : _kioskKitTitlesListeners) {
                    o.onTitlesUpdated(KioskKitController.this);
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Syncs library flags. Server issues that are acquired, in the library and whose title is
     * stored locally are saved. Local library issues with no matching server id are flagged out of
     * the library and reported as removable. Example: local A and B with a server answer of "a"
     * means A matches ignoring case and B is cleared.
     */
    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, final ConnectionError error) {

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {


            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    List<Issue> localUserLibraryIssues = getInLibraryIssues();

                    ArrayList<Issue> issuesToSave = new ArrayList<Issue>();

                    HashMap<String, Title> titles = KioskKitController.titleListToHashmap(getTitles());

                    Gson gson = new Gson();

                    for (IssueInfo issueInfo : userLibraryIssues) {
                        if (issueInfo.isAcquired() && issueInfo.isInLibrary()) {

                            Title issueTitle = titles.get(issueInfo.getTitleBundleId());

                            if (issueTitle != null) {
                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, issueTitle, gson);

                                if (issue != null) {

                                    issuesToSave.add(issue);

                                    for (Issue localIssue : localUserLibraryIssues) {
                                        if (issue.getId().equalsIgnoreCase(localIssue.getId())) {
                                            // Breaking right after remove ends the iteration
                                            // before the list is touched again, which avoids a
                                            // ConcurrentModificationException.
                                            localUserLibraryIssues.remove(localIssue);
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // begin save all issue in issue list
                    saveIssues(issuesToSave);

                    // Leftovers are reloaded from the database before their flag is cleared, so
                    // the saved copy carries current column values.
                    if (localUserLibraryIssues.size() > 0) {

                        List<Issue> issueToSave = new ArrayList<Issue>();

                        for (Issue issueToRemoveFromLibrary : localUserLibraryIssues) {



                            Issue issue = getIssue(issueToRemoveFromLibrary.getId());
                            issue.setInLibrary(false);

                            issueToSave.add(issue);
                        }

                        saveIssues(issueToSave);
                        performRemoveListIssue(issueToSave);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    switch (_issueRequest) {
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                            break;
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                            break;
                        default:
                            performIssueListUpdated();
                            break;
                    }

                }
            };
            saveIssueAsyncTask.submit();

        } else {
            // Failures are reported as NoIssuesError.
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    @Override
    public void onIssueThumbFinished(HashMap<String, Object> issueInfo) {

    }

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo) {

    }

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> issueInfo) {

    }

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> issueInfo) {

    }

    public void onMetadataValueFinished(HashMap<String, Object> metadataInfo, ConnectionError error) {

    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error) {

    }

    @Override
    public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts) {

    }

    /**
     * After adding, the library is reloaded from the server whatever the error, and
     * onGetUserLibraryIssuesFinished syncs the flags.
     */
    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        // libray perform is update

        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        // libray perform is update
        requestUserLibrary();
    }

    @Override
    public void onNotificationSubscribed(ConnectionError error) {

    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError error) {

    }

    @Override
    public void onTransactionRestored(ConnectionError error, String payload) {

    }

    /**
     * Saves the user's subscriptions for one title. Each returned product is attached to a
     * subscription family of that title matched by label, or to a new auto family marked
     * subscribed. Example: if a family labelled "Monthly" exists, a returned product labelled
     * "Monthly" joins it, while one labelled "Yearly" gets a new auto family. An empty list marks
     * the title id invalid instead.
     */
    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    if (newUserSubscriptions != null && !newUserSubscriptions.isEmpty()) {
                        for (ProductInfo pi : newUserSubscriptions) {
                            // find title to fill subcriptions
                            Title currentTitle = getTitleWithId(titleId);

                            // check for existing family in title product
                            // product of subsciption kind need to have subscription family

                            List<Product> subscriptionFamilies = new ArrayList<Product>();
                            // Families are products of the Subscription kind that already have
                            // sub-products; the title must be stored locally.
                            List<Product> allProducts = currentTitle.getProducts();
                            for (Product p : allProducts) {
                                List<Product> subscriptions = p.getSubscriptions();
                                if (p.getKind() == ConnectionGlobals.ProductKind.Subscription && subscriptions != null && !subscriptions.isEmpty()) {
                                    subscriptionFamilies.add(p);
                                }
                            }

                            Product p = Product.getProductFromProductInfo(pi, currentTitle);

                            boolean needToAddAfamily = true;
                            for (Product familyP : subscriptionFamilies) {
                                // Containment uses Product equality. A family that already holds
                                // the product, or that shares its label, prevents a new family
                                // from being created.
                                if (familyP.getSubscriptions().contains(p)) {
                                    needToAddAfamily = false;
                                }

                                if (familyP.getLabel().contentEquals(p.getLabel())) {
                                    p.setSubscriptionFamily(familyP);
                                    needToAddAfamily = false;
                                }
                            }
                            if(needToAddAfamily) {
                                Product newFamily = new Product();
                                // Product.getAutoId supplies the id of the generated family.
                                newFamily.setId(Product.getAutoId());
                                newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                                newFamily.setTitle(currentTitle);
                                newFamily.setSubscribed(true);
                                newFamily.setLabel(p.getLabel());

                                p.setSubscriptionFamily(newFamily);
                                saveProduct(newFamily);
                            }
                            saveProduct(p);
                            // On success, validity is recorded per product id; when the list is
                            // empty, it is recorded per title id.
                            _connectionHelper.getUserData().setSubscriptionValid(pi.getProductId(), true);
                        }
                    } else {
                        _connectionHelper.getUserData().setSubscriptionValid(titleId, false);
                    }
                    // User data is saved once after the loop, on both branches.
                    _connectionHelper.getUserData().save(_context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    performSubscriptionsUpdated();
                }
            };
            saveSubscriptions.submit();
        } else {
            // The error is reported to controller listeners, and nothing is stored.
            performError(error);
            if (LOG_ENABLE) {
                Log.e("KioskKitController", "AllsubscriptionsDidFinish Error:" + error.getMessage());
            }
        }
    }

    /**
     * Notifies the controller listeners of an error
     */
    private void performError(final ConnectionError error) {

        // Controller listeners receive every error reported through here, including the
        // NoIssuesError and NoTitlesError from the refresh paths.
        Runnable r = new Runnable() {

            @Override
            public void run() {

                for (KioskKitControllerListener o : _kioskKitControllerListeners) {
                    o.onError(KioskKitController.this, error);
                }
            }
        };
        sHandler.post(r);
    }

    //--------------------------------------------------------------------------
    // RUN ON MAIN THREAD

    /**
     * Call when the subscriptionsListeners have to be called
     */
    private void performSubscriptionsUpdated() {

        // Called after subscription data changes: user subscriptions saved, application
        // subscriptions replaced, subscribed products deleted, or a subscription added.
        Runnable r = new Runnable() {

            @Override
            public void run() {

                for (KioskKitSubscriptionsListener o : _kioskKitSubscriptionsListeners) {

                    o.onSubscriptionsUpdated();
                }
            }
        };
        sHandler.post(r);
    }

    /**
     * Create a OnIssueAddedListener for listen the Creation of a Issue aquired
     */
    private OnIssueAddedListener createOnIssueAddedListener(final String requestId, final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown) {


        // Shared completion for issue purchases. On a background task, the stored issue's buying
        // flag is cleared and, on success, acquired is set and the issue saved; then the purchase
        // listener and controller listeners are told. The callback's own requestId parameter
        // shadows the factory's, so the reported id is the one the callback receives.
        return new OnIssueAddedListener() {

            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error, final String requestId) {

                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {

                    @Override
                    protected Issue doInBackground(Void... params) {

                        // When the issue is not stored locally, nothing is saved, but the listener
                        // is still told.
                        Issue issue = getIssue(issueId);
                        if (issue != null) {
                            issue.setBuying(false);
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                issue.setAcquired(true);
                            }
                            saveIssue(issue);
                        }
                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue result) {
                        super.onPostExecute(result);

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(requestId, issueId);
                            }
                            performIssueListUpdated();

                        } else {

                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                            }
                        }
                    }
                };
                issueAddedAsyncTask.submit();
            }
        };
    }

    /**
     * Create a OnSubscriptionAddedListener for listen the Creation of a subscription
     *
     * @return OnSubscriptionAddedListener
     */

    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener) {
        // Only success is handled: the subscription is marked valid, the title's issues are
        // reloaded, the pending receipt is removed and listeners are told. A failed answer
        // produces no callback, so the receipt stays pending until the next title refresh.
        return new OnSubscriptionAddedListener() {

            @Override
            public void onSubscriptionAdded(final String titleId, final String subscriptionId, ConnectionError error,
                                            final String requestId) {
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                    _connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);

                    requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {

                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            performIssueListUpdated();
                        }
                    });
                    clearSubscriptionPurchasing(subscriptionId);
                    performSubscriptionsUpdated();

                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCompleted(requestId, subscriptionId);
                    }
                }
            }
        };
    }

    //------------------------------------------------------------------------------------------
	/*		VISITOR METHOD
	//----------------------------------------------------------------------------------------*/

    /**
     *
     * Try to aquired the product regarding the id into purchaseData
     *
     * @param purchaseData the purchase to add
     * @param purchaseListener notified of the purchase result
     * @return <code>true</code> if a request has been launched
     */
    protected boolean addProductToCurrentAccount(PurchaseData purchaseData, final KioskKitPurchaseListener purchaseListener) {
        // Routes a store purchase to the server by what it contains. No receipt and no signature
        // is a test purchase added as an issue; a subscription id with a title adds a
        // subscription; an issue id with a title adds an issue; anything else is sent as a receipt
        // restore. The test branch returns false even though it may start a request.
        boolean requestlaunch = false;
        String requestId = purchaseData.getRequestId();

        // test purchase without receipt nor signature
        if (purchaseData.getReceipJson() == null && purchaseData.getSignature() == null) {
            Log.i("KioskKitController", "inapp google test");
            if (purchaseData.getIssueId() != null) {

                addIssue(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), purchaseData.isSandboxMode(), createOnIssueAddedListener(requestId, purchaseListener, true));
            }
        } else {
            if (purchaseData.getSubscriptionId() != null && purchaseData.getTitleId() != null) {
                Log.i("KioskKitController", "inapp addsubscripion");

                addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(),
                        purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), purchaseListener);
                requestlaunch = true;

            } else if (purchaseData.getIssueId() != null && purchaseData.getTitleId() != null) {
                Log.i("KioskKitController", "inapp addissue");
                addIssue(purchaseData.getIssueId(), purchaseData.getReceipJson(), purchaseData.getSignature(),
                        purchaseData.getApiVersion(), purchaseData.isSandboxMode(), createOnIssueAddedListener(requestId, purchaseListener, true));
                requestlaunch = true;
            } else {
                Log.i("KioskKitController", "inapp restore receipt");

                restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(),
                        purchaseData.getApiVersion(), purchaseData.isSandboxMode());
                requestlaunch = true;
            }
        }
        return requestlaunch;
    }


    //------------------------------------------------------------------------------------------
	/*		CONTROLER METHOD
	//----------------------------------------------------------------------------------------*/


    /**
     * add a issue for add to UserLibrary
     *
     * @param issueID the issue id
     */
    private void addIssue(final String issueID, final String receipJson, final String signature, final String apiVersion,

                          final boolean isSandboxMode, final OnIssueAddedListener onIssueAddedListener) {

        // With logging on, the receipt and signature are written to the log.
        if (LOG_ENABLE) {

            Log.d("KioskKitController", "addIssue =>");
            Log.d("KioskKitController", "issueID = " + issueID);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {

                // Uses ConnectionHelper.getInstance with _context rather than the
                // _connectionHelper field.
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID, receipJson, signature,
                        apiVersion, isSandboxMode, onIssueAddedListener);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Add a Subscription into current user account.
     *
     * @param productId        The product id to add
     * @param titleId          The title id of the product
     * @param receipJson       Json receip data
     * @param signature        Receipt signature
     * @param apiVersion       API version
     * @param isSandboxMode    <code>true</code> if the user account is a sandbox ccount, <code>false</code> otherwize.
     * @param purchaseListener Notified when the purchase is completed
     */
    public void addSubscription(final String productId, final String titleId, final String receipJson, final String signature,
                                final String apiVersion, final boolean isSandboxMode, final KioskKitPurchaseListener purchaseListener) {

        if (LOG_ENABLE) {

            Log.d("KioskKitController", "addSubscription =>");
            Log.d("KioskKitController", "productID = " + productId);
            Log.d("KioskKitController", "titleId = " + titleId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }

        // The receipt is stored before sending, so if the request fails or the process ends it is
        // resent on the next title refresh; a successful answer removes it.
        saveSubscriptionPurchasing(productId, titleId, receipJson, signature, apiVersion, isSandboxMode);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                _connectionHelper.addSubscriptionToCurrentAccount( productId,  titleId,  receipJson,
                         signature,  apiVersion,  isSandboxMode,  createOnSubscriptionAddedListener(purchaseListener));
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Rewrites the whole pending store: it loads the entries, drops any with the same subscription
     * id, appends the new one, and saves the list wrapped in a map as one JSON string. Exceptions
     * are printed, and the stored value is then left unchanged.
     */
    public void saveSubscriptionPurchasing(String productId, String titleId, String receipJson, String signature, String apiVersion, boolean isSandboxMode)
    {
        try
        {
            PurchaseData purchaseData = new PurchaseData();
            purchaseData.setSubscriptionId(productId);
            purchaseData.setTitleId(titleId);
            purchaseData.setReceipJson(receipJson);
            purchaseData.setSignature(signature);
            purchaseData.setApiVersion(apiVersion);
            purchaseData.setIsSandboxMode(isSandboxMode);

            List<PurchaseData> purchasesDatas = new ArrayList<PurchaseData>();
            purchasesDatas.addAll(loadSubscriptionsPurchasing());

            //check if purchase already present
            Iterator<PurchaseData> iterator = purchasesDatas.iterator();
            while (iterator.hasNext())
            {
                PurchaseData purchaseSaved = iterator.next();
                // An entry already stored for this subscription id is replaced, so each id appears
                // at most once.
                if(purchaseSaved.getSubscriptionId().equals(purchaseData.getSubscriptionId()))
                    iterator.remove();
            }
            purchasesDatas.add(purchaseData);

            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", 0);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            HashMap<String, Object> purchasesHashMap = new HashMap<String, Object>();
            purchasesHashMap.put("SubscriptionsPendingMapKey", purchasesDatas);
            Gson gson = new Gson();
            // loadSubscriptionsPurchasing reads keys such as _subscriptionId and _receipJson back,
            // so the Gson field names of PurchaseData must match those keys.
            String purchasesJSON = gson.toJson(purchasesHashMap);

            subscriptionsEditorPref.putString("SubscriptionsPendingKey", purchasesJSON);
            subscriptionsEditorPref.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public List<PurchaseData> loadSubscriptionsPurchasing()
    {
        // With nothing stored, the default "{}" has no list key and the result is empty; any parse
        // failure also yields the empty list.
        List<PurchaseData> purchasesSaved = new ArrayList<PurchaseData>();
        try
        {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", 0);
            String purchaseJSONSaved = subscriptionsPref.getString("SubscriptionsPendingKey","{}");
            HashMap<String, Object> purchasesSavedHashMap = JSONUtils.dictionaryWithJSONString(purchaseJSONSaved);
            List<HashMap<String, Object>> subscriptionsData = null;
            if(purchasesSavedHashMap.containsKey("SubscriptionsPendingMapKey"))
                subscriptionsData = (List<HashMap<String, Object>>) purchasesSavedHashMap.get("SubscriptionsPendingMapKey");
            if(subscriptionsData!=null)
            {
                for (HashMap<String, Object> subscriptionData : subscriptionsData)
                {
                    PurchaseData purchaseData = transformToTransactionData(subscriptionData);
                    if(purchaseData!=null)
                        purchasesSaved.add(purchaseData);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return purchasesSaved;
    }

    /**
     * Rebuilds a PurchaseData from one JSON map, field by key. A null or empty map gives null,
     * which the loader skips.
     */
    public PurchaseData transformToTransactionData(HashMap<String, Object> purchaseDataHashMap)
    {
        PurchaseData purchaseData = null;
        if(purchaseDataHashMap != null && !purchaseDataHashMap.isEmpty())
        {
            purchaseData = new PurchaseData();

            purchaseData.setApiVersion((String) purchaseDataHashMap.get("_apiVersion"));
            purchaseData.setIssueId((String) purchaseDataHashMap.get("_issueId"));
            purchaseData.setPayload((String) purchaseDataHashMap.get("_payload"));
            purchaseData.setReceipJson((String) purchaseDataHashMap.get("_receipJson"));
            purchaseData.setRequestId((String) purchaseDataHashMap.get("_requestId"));
            purchaseData.setSignature((String) purchaseDataHashMap.get("_signature"));
            purchaseData.setSubscriptionId((String) purchaseDataHashMap.get("_subscriptionId"));
            purchaseData.setTitleId((String) purchaseDataHashMap.get("_titleId"));
        }
        return purchaseData;
    }

    /**
     * Writes an empty string instead of removing the key; the next load then finds no list and
     * returns an empty one.
     */
    public void clearSuscriptionsPurchasing()
    {
        try
        {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", 0);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            subscriptionsEditorPref.putString("SubscriptionsPendingKey", "");
            subscriptionsEditorPref.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every pending entry except the one for subscriptionId: the store is emptied and the
     * other entries are saved back one by one. An empty id, whether stored or given, never
     * matches, so such entries are kept. Example: pending S1 and S2, clearing S1 leaves S2.
     */
    public void clearSubscriptionPurchasing(String subscriptionId)
    {
        List<PurchaseData> subscriptionsPurchased = loadSubscriptionsPurchasing();
        clearSuscriptionsPurchasing();
        for (PurchaseData subscriptionPurchased : subscriptionsPurchased)
        {
            if(!(!TextUtils.isEmpty(subscriptionPurchased.getSubscriptionId()) && !TextUtils.isEmpty(subscriptionId) && subscriptionPurchased.getSubscriptionId().equals(subscriptionId)))
            {
                saveSubscriptionPurchasing(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode());
            }
        }
    }

    public void onProductAdded(String receipJson, String signature, ConnectionError error)
    {
        // Logging only. The result is classed as OK, service unavailable (connection could not be
        // established, or timeout) or not OK, and a null error counts as not OK.
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            // OK
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_OK");
        }
        else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError))
        {
            // SERVICE_UNAVAILABLE
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        }
        else
        {
            // NOT_OK
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
        }

    }

    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode)
    {
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }

    /**
     * The purchase token from the receipt JSON becomes the payload; a parse failure leaves it
     * empty. The helper call is posted to sHandler, and its answer is logged before being
     * forwarded to the optional listener.
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener onTransactionRestoredListener)
    {
        String payloadValue = "";
        try
        {
            JSONObject json = new JSONObject(receipJson);
            payloadValue = json.getString("purchaseToken");
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        final String payload = payloadValue;

        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, payload, apiVersion, isSandboxMode, new OnTransactionRestoredListener()
                {
                    @Override
                    public void onTransactionRestored(ConnectionError error, String payload)
                    {
                        logProductRestored(receipJson, signature, error);
                        if (onTransactionRestoredListener != null)
                        {
                            onTransactionRestoredListener.onTransactionRestored(error, payload);
                        }
                    }
                });
            }
        });
    }

    public void logProductRestored(String receipJson, String signature, ConnectionError error)
    {
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            // OK
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_OK");
        }
        else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError))
        {
            // SERVICE_UNAVAILABLE
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        }
        else
        {
            // NOT_OK
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////
// Internal tools
///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static HashMap<String, Object> parseRequestInfos(HashMap<String, Object> dataMap)
    {
        // Copies only the moreToLoad flag into a new map under the MoreToLoad key, with false as
        // the fallback passed to optBooleanFromMap. Example: {"moreToLoad": true, "total": 40}
        // gives {"MoreToLoad": true}; a null map or a missing flag gives an empty map.
        HashMap<String, Object> res = new HashMap<String, Object>();
        if (dataMap != null)
        {
            if (dataMap.containsKey("moreToLoad"))
            {
                res.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false));
            }
        }

        return res;
    }

    private static HashMap<String, Title> titleListToHashmap(List<Title> titles)
    {
        // A title with an id already in the map overwrites the earlier entry, so the last one
        // wins.
        HashMap<String, Title> res = new HashMap<String, Title>();

        for (Title title : titles)
        {
            res.put(title.getId(), title);
        }

        return res;
    }

    private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues)
    {
        HashMap<String, Issue> res = new HashMap<String, Issue>();

        for (Issue issue : issues)
        {
            res.put(issue.getId(), issue);
        }

        return res;
    }

    private ConnectionError getPushError(int errorCode)
    {
        // The checks are separate ifs, and any code not listed keeps the default PushServiceError.
        ConnectionErrorType connectionErrorType = ConnectionErrorType.PushServiceError;
        if (errorCode == PushManager.PUSH_SERVICE_ERROR)
        {
            connectionErrorType = ConnectionErrorType.PushServiceError; //Push service error
        }
        if (errorCode == PushManager.PUSH_SERVICE_MISSING)
        {
            connectionErrorType = ConnectionErrorType.PushServiceMissing; //Push service missing
        }
        if (errorCode == PushManager.PUSH_SERVICE_VERSION_UPDATE_REQUIRED)
        {
            connectionErrorType = ConnectionErrorType.PushServiceUpdateRequired; //Push service update required
        }
        if (errorCode == PushManager.PUSH_SERVICE_DISABLED)
        {
            connectionErrorType = ConnectionErrorType.PushServiceDisabled; //push notification disabled
        }
        if (errorCode == PushManager.PUSH_SERVICE_INVALID)
        {
            connectionErrorType = ConnectionErrorType.PushServiceInvalid; //invalid push
        }

        return ConnectionErrorFactory.getInstance(_context).getError(connectionErrorType);
    }

    public void setDeviceLocationAllowed(boolean allowLocation)
    {
        // The flag defaults to false when never set, and onConnectionEtablished then skips the
        // push location update.
        SharedPreferences pref = _context.getSharedPreferences("KioskKitPreferences", 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("PushAllowLocationKey", allowLocation);
        editor.commit();
    }

    public boolean isDeviceLocationAllowed()
    {
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", 0);
        boolean result = prefs.getBoolean("PushAllowLocationKey", false);
        return result;
    }

    private void savePushRegistrationId(String registrationId)
    {
        SharedPreferences pref = _context.getSharedPreferences("KioskKitPreferences", 0);

        // The app version code is stored with the id so loadPushRegistrationId can ignore ids
        // saved by another build.
        int appVersion = getApplicationVersion(_context);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("PushRegistrationIdKey", registrationId);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    private String loadPushRegistrationId()
    {
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", 0);
        String registrationId = prefs.getString("PushRegistrationIdKey", "");

        if (registrationId.length() == 0)
        {
            return "";
        }
        else
        {
            // A missing version reads as Integer.MIN_VALUE, which cannot match the version read
            // from the package, so the id is ignored. Example: an id saved under version 12 with
            // the app now at 13 returns "", and isSubscribedToNotifications is false.
            int registeredVersion = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
            int currentVersion = getApplicationVersion(_context);

            if (registeredVersion != currentVersion)
            {
                return "";
            }

        }
        return registrationId;
    }

    private static int getApplicationVersion(Context context)
    {
        PackageInfo packageInfo;
        // 0 is returned when the package info cannot be read.
        int applicationVersion = 0;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = packageInfo.versionCode;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return applicationVersion;
    }

    /**
     * Indicate which type of issue has been requested
     */
    protected enum ControllerIssueRequestType
    {
        /**
         * Only Month and Year change behaviour in the completion switches; All and Last fall to
         * their default branches.
         */
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        private int _issueRequest;

        private ControllerIssueRequestType(int issueRequest)
        {
            _issueRequest = issueRequest;
        }

        /**
         * Returns the numeric request code (1 to 4).
         */
        public int getIssueRequest()
        {
            return _issueRequest;
        }

        /**
         * Unknown codes fall back to All, so both 7 and 0 give ControllerIssueRequestAll.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest)
        {
            ControllerIssueRequestType controllerIssueRequestType;

            switch (issueRequest)
            {
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestYear;
                    break;
                default:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                    break;
            }

            return controllerIssueRequestType;
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
// Internal classes
///////////////////////////////////////////////////////////////////////////////////////////////////////

    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener
    {
        /**
         * Bridges store callbacks for one issue purchase. Validation hands the purchase data to
         * addProductToCurrentAccount, whose listener then reports the outcome.
         */
        private String _issueId;
        private String _purchaseRequestId;
        private KioskKitPurchaseListener _purchaseListener;

        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener)
        {
            this._issueId = issueId;
            this._purchaseListener = purchaseListener;
        }

        /**
         * Returns false after starting the server request; the answer comes later through the
         * listener created in addProductToCurrentAccount.
         */
        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData)
        {
            boolean result = false;
            addProductToCurrentAccount(purchaseData, this._purchaseListener);

            return result;
        }

        /**
         * Treats store-side validation as success and runs the shared completion, which marks the
         * stored issue acquired and notifies listeners.
         */
        @Override
        public void onInAppPurchaseValidated(String requestId, String purchaseRequestId)
        {
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionErrorType.NoError);

            createOnIssueAddedListener(this._purchaseRequestId, this._purchaseListener, true).onIssueAdded(_issueId, connectionError, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppBillingError, String errorMessage, boolean errorMessageAlreadyShown)
        {
            ConnectionError connectionError;

            // Codes 2, 3, 4 and 5 each get a dedicated error type, and any other code falls back
            // to ActionFailedError. The store message is attached in every case.
            if (inAppBillingError == 2)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.IssueAlreadyBoughtError);
            }
            else if (inAppBillingError == 4)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.InAppProductSkuError);
            }
            else if (inAppBillingError == 3)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
            }
            else if (inAppBillingError == 5)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConsumableAlreadyBoughtError);
            }
            else
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
            }

            connectionError.setAditionalMessage(errorMessage);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener
    {
        /**
         * Subscription counterpart of InnAppIssueValidator; of the constructor arguments, only the
         * title id and the listener are kept.
         */
        private String _titleId;
        private String _purchaseRequestId;
        private KioskKitPurchaseListener _purchaseListener;

        public InnAppSubscriptionValidator(String productId, String titleId, KioskKitPurchaseListener purchaseListener) 
        {
            this._titleId = titleId;
            this._purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData)
        {
            // Same as the issue validator: the server request is started and false is returned.
            boolean result = false;
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String requestId, String purchaseRequestId)
        {
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionErrorType.NoError);
            createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_titleId, requestId, connectionError, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppBillingError, String errorMessage, boolean errorMessageAlreadyShown)
        {
            ConnectionError connectionError;
            // Code 5 has no case here, so it falls to ActionFailedError like any other unlisted
            // code.
            if (inAppBillingError == 2)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.SubscriptionAlreadyBoughtError);
            }
            else if(inAppBillingError == 4)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.InAppProductSkuError);
            }
            else if(inAppBillingError == 3)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
            }
            else
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
            }

            connectionError.setAditionalMessage(errorMessage);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

}
