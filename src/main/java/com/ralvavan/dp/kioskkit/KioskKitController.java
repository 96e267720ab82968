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

public final class KioskKitController implements ConnectionListener, DemoListener,
    OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";

    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";

    private static final String PUSH_REGISTRATION_ID_KEY = "PushRegistrationIdKey";
    private static final String PUSH_APPLICATION_VERSION_KEY = "PushApplicationIdKey";
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";

    private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";
    private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";
    private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";

    private static final String LOG_TAG = "KioskKitController";
    public static boolean LOG_ENABLE = false;

    public static boolean UPDATED_ONLY_TITLES = false;
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    public static boolean MULTI_PART_ACCESS = false;

    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured";

    private Context _context;
    private ConnectionHelper _connectionHelper;

    private KioskKitDataController _dataController;
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;
    private List<KioskKitControllerListener> _kioskKitControllerListeners;
    private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private List<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;

    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;
    private String _userMailTmp;
    private String _passwordTmp;
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    private Object _restoreInProgressLock = new Object();
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    private OnKioskKitInitializedListener _onKioskKitInitializedListener;
    private boolean _isInitialized;
    private AtomicBoolean _isInitializationInProgress;
    private ConnectionErrorFactory _connectionErrorFactory;
    private InAppManager _inAppManager;
	private PushManager _pushManager;
	private AtomicBoolean _isPushNotificationSubscribing;
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    private static KioskKitController sInstance;

    /**
     * The first non-null context creates the single instance, and contexts passed later are
     * ignored. If no instance exists yet, a null context returns null.
     */
    public static synchronized KioskKitController getInstance(Context context) {
		if ((sInstance == null) && (context != null)) {
			sInstance = new KioskKitController(context);
		}
		return sInstance;
	}

    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Calling any static method first runs the class's static initialisers, which create sHandler
     * before ConnectionHelper sets up its own handler.
     */
    public static void initHandler() {
        sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    private KioskKitController(Context context) {
		_context = context;
		_isInitialized = false;
        // Starts true so that requests made before the helper finishes initializing are queued,
        // not dropped.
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
        // The helper is a shared instance built from the application context. This controller
        // registers itself for the helper's initialization, connection and demo callbacks.
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        _connectionHelper.setOnConnectionHelperInitializedListener(this);
		_connectionHelper.setOnConnectionEstablishedListener(this);
        _connectionHelper.setDemoListener(this);
        _connectionErrorFactory = _connectionHelper.getErrorFactory();
	}

    @Override
    public void onConnectionHelperInitialized(boolean success) {
        // The in-app and push managers are requested before the flag is cleared. Both are set
        // later, from their own callbacks, so either may still be null when the listener and
        // queued tasks run below.
        this.initializeInAppStoreManager();
        this.initializePushManager();
        _isInitialized = success;
        // Clearing the flag first means any later executeDPConnectionTask call runs directly
        // instead of joining a queue that is about to be emptied.
        _isInitializationInProgress.set(false);

        // The listener is told before queued tasks run, so it sees the result before any queued
        // request starts.
        if (null != _onKioskKitInitializedListener) {
            _onKioskKitInitializedListener.onKioskKitInitialized(_isInitialized);
        }

        // Queued tasks run in the order they were added, whatever the value of success. Calls made
        // after this point go through the isInitialized check in executeDPConnectionTask instead.
        for (Runnable command : _pendingDPConnectionRequest) {
            command.run();
        }
        // Emptying the queue after the loop means each queued task runs at most once.
        _pendingDPConnectionRequest.clear();
    }

    /**
     * Only one initialization listener is kept; a second call replaces the first. If
     * initialization has already ended, the listener is called at once with the stored result.
     * Otherwise it is called from onConnectionHelperInitialized.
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

    public boolean isSubscribedToNotifications() {
        // A null or empty stored registration id counts as not subscribed.
        String registration = loadPushRegistrationId();
        return ( false == TextUtils.isEmpty(registration) );
    }

    @Override
    public void onDemoEnabled() {
        // Demo mode is reported to listeners through the error path, as a DemoEnable error.
        this.performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    private void initializeInAppStoreManager() {

        InAppManagerFactory inAppManagerFactory = new InAppManagerFactory();

        // Market type "2" is Google, "4" is Amazon
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            // If the market type matches neither branch, no store profile is allowed on the
            // factory.
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        }
        else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }

        // _inAppManager stays null until this callback fires. Until then getInAppStoreDisplayName
        // reports the UNDEFINED profile.
        inAppManagerFactory.createInAppManager(_context, new InAppManagerFactory.OnInAppManagerInitializedListener() {

            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandbox) {
                _inAppManager = inAppManager;
                // The sandbox flag is global and is overwritten by each in-app manager
                // initialization.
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
        InAppManagerFactory.InAppStoreProfile providerProfile = InAppManagerFactory.InAppStoreProfile.UNDEFINED;
        if (null != _inAppManager) {
            providerProfile = _inAppManager.getInAppStoreProfile();
        }

        return providerProfile.getDisplayName();
    }

    private void initializePushManager()
	{
		PushManagerFactory pushManagerFactory = new PushManagerFactory();

		// Market type "2" is Google
		if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
			// No other market type adds a push profile, so getPushStoreDisplayName reports
			// UNDEFINED unless the factory supplies a manager.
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
        // Adding a listener already present, by equals, is ignored, so each listener is notified
        // at most once per event. The lists are plain ArrayLists with no locking.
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
        // Removing a listener that is not registered does nothing.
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
        _connectionHelper.resetUserData();
    }
    
    /**
     * Enables or disables the user data persistance and saves the user data.
     *
     * @param isUserDataPersistent Enables or disables the user data persistance
     */
    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        // Saving immediately makes the persistence flag take effect without a separate save call.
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
        // Nothing runs here until onConnectionHelperInitialized clears this flag, because the
        // constructor sets it to true. Once it is cleared, a task runs at once only if the helper
        // reports itself initialized. Otherwise the task is dropped and no listener is told.
        if (!_isInitializationInProgress.get()) {
            if (_connectionHelper.isInitialized()) {
                task.run();
            }
        } else {
            // A CopyOnWriteArrayList lets onConnectionHelperInitialized iterate a snapshot of the
            // queue while other callers may still be adding to it.
            _pendingDPConnectionRequest.add(task);
        }
    }

    //***************************************** Connect and Open a session methods *******************************************//

    /**
     * Connect and open a session
     */
    public void connect() {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// A null listener is passed, so connection results reach this controller only
				// through the listener registered in the constructor.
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
        // Passes a null account connection type through to the helper.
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
				// The request is sent if either field is non-empty. When both are empty,
				// BadParameterError is reported through performAccountLinked without contacting
				// the server. A null login or password throws here, inside the task.
				if (login.length() > 0 || password.length() > 0) {
					// These copies are kept on the controller while the link request is in flight.
					_userMailTmp = login;
					_passwordTmp = password;
					_connectionTypeTmp = accountConnectionType;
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

				// The unlink request reuses the stored login, password and connection type of the
				// currently linked account.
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
				// An empty login reports BadParameterError through performAccountFounded and sends
				// no lookup.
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
        // The parameter order changes between overloads: here the connection type comes before the
        // password, and metadata is null.
        createUserAccount(login, acountConnectionType, password, null, checkMailFormat);
    }

    public void createUserAccount(final String login, final ConnectionHelper.AccountConnectionType accountConnectionType, final String password, final Map<String, Object> metaDatas, final boolean checkMailFormat) {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// Only the login is checked for emptiness. An empty password is still passed to
				// createAccountWithUser.
				if (login.length() > 0) {
					_connectionHelper.createAccountWithUser(login, password, accountConnectionType, metaDatas, checkMailFormat, KioskKitController.this);
				} else {
					// With an empty login the creation failure is reported locally, as
					// BadParameterError, without a request.
					performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
				}
			}
		});
	}

    /**
     * Start the request of all titles
     */
    public void requestAllTitles() {
        // This controller itself is the default AllTitlesListener.
        requestAllTitles(this);
    }

    public void requestAllTitles(final AllTitlesListener allTitlesListener) {
		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				// Each titles request resets the issue request type to ControllerIssueRequestLast
				// and clears its date before the fetch starts.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
				_issueRequestDate = null;

				_connectionHelper.getAllTitles(allTitlesListener);
			}
		});
	}

}
