package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationDetailsInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.CertificateInfo;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a lightweight Api for the AFDP platform. It will help you connect to it and starts displaying publications.
 * 
 */
public final class ConnectionHelper {

    /*
     * Actual values when debugging
     */
    private static final boolean DEBUG_ENABLE = false;

    // Package used when debugging
    private static final String PACKAGE_DEBUG = "";
    // Java system properties naming the URLs used when debugging; unset or empty keeps the certificate's URLs
    private static final String AVEPUBLISHING_URL_DEBUG = "dpconnection.url_debug";
    private static final String AVEPUBLISHING_MEDIA_URL_DEBUG = "dpconnection.media_url_debug";
    private static final String AVEPUBLISHING_KYASHU_URL_DEBUG = "dpconnection.kyashu_url_debug";

    // Production
    private static final String AVEPUBLISHING_CORE_DEFAULT_URL = "http://kiosk.vendor.example/applicationController.php";
    private static final String AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL = "http://partner.media.vendor.example/";
    private static final String AVEPUBLISHING_MEDIA_DEFAULT_URL = "http://media.vendor.example/";
    private static final String AVEPUBLISHING_KYASHU_DEFAULT_URL = "http://images.vendor.example/wsapi/ImageDownload.php";
    // Preprod
    private static final String AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.vendor.example/applicationController.php";
    private static final String AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.vendor.example/";

    private static final String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";

    private static final String LOG_TAG = "DPConnection";
    private static final String SHARED_PREFERENCES_NAME = "DPConnectionSharedPreferences";
    private static final String NEWSSTAND_COMPATIBLE_PREF_KEY = "isNewsstandCompatible";
    public static boolean LOG_ENABLE = false;

    private static final int CONNECTION_MAX_RETRY = 3;

    /**
     * Issue kind : Default
     */
    public static final String ISSUE_KIND_DEFAULT = "DEFAULT";

    /**
     * Issue kind : Multi-parts
     */
    public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";

    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    private static long sDemoCheckerDisplayTime = 300000 + 1;
   

    /*
     * singleton
     */
    private static ConnectionHelper sInstance = null;
    /*
     * memory data block
     */
    private DataHelper _sharedDataHelper;
    private String _sessionId;
    private UserData _userData;
    private Context _context;

    /**
     * Intitialization process is done.
     */
    private boolean _isInitialized;

    /**
     * (Ask to the server) The current device is a tester.
     */
    private boolean _isTester;

    /**
     * The last display time of the DemoChecker.
     */
    private long _demoCheckerLastDisplayTime;

    private int _connectionRetryCount;

    private Object _connectionInProgressLock;

    private boolean _isConnectionInProgress;

    /**
     * Requests waiting for the connection in progress to finish.
     */
    private CopyOnWriteArrayList<AsyncDPRequestTask> _pendingRequest;

    private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;

    /**
     * {@link DemoListener}.
     */
    private DemoListener _demoListener;

    private OnConnectionEstablishedListener _connectionEstablishedListener;

    private String _avePublishingCoreUrl;
    private String _avePublishingMediaUrl;
    private String _avePublishingKyashuUrl;

    private ConnectionErrorFactory _errorFactory;

    private static final String TAG_INFO_MAP_SESSION_ID = "SessionId";

    /**
     * AFDPConnectionRequest codes on multiple platforms
     */
    public enum AFDPConnectionRequest {
        AFDPConnectionRequestConnect(0), AFDPConnectionRequestCreateAccount(1), AFDPConnectionRequestLink(2), AFDPConnectionRequestUnlink(
                3), AFDPConnectionRequestTitles(4), AFDPConnectionRequestIssues(5), AFDPConnectionRequestAddIssue(
                6), AFDPConnectionRequestSubscriptions(7), AFDPConnectionRequestAddSubscription(8), AFDPConnectionRequestIssueThumb(
                9), AFDPConnectionRequestIssueMiniThumb(10), AFDPConnectionRequestIssuePreview(11), AFDPConnectionRequestIssueSummary(
                12), AFDPConnectionRequestIssueSource(13), AFDPConnectionRequestNotificationSubscribe(14), AFDPConnectionRequestNotificationUnsubscribe(
                15), AFDPConnectionRequestLookUp(16), AFDPConnectionRequestForgotPassword(17), AFDPConnectionRequestChangeInfo(
                18), AFDPConnectionRequestGetInfo(19), AFDPConnectionRequestTestAdvantageNumber(20), AFDPConnectionRequestCategories(
                21), AFDPConnectionRequestIssuesForCategory(22), AFDPConnectionRequestMetadataValue(
                23), AFDPConnectionRequestIssueFromMetadata(24), AFDPConnectionRequestStats(25), AFDPConnectionRequestRestoreAccount(
                26), AFDPConnectionRequestPurchasedIssues(27), AFDPConnectionRequestUserLibraryIssues(
                28), AFDPConnectionRequestAddInUserLibraryIssues(29), AFDPConnectionRequestRemoveFromUserLibraryIssues(
                30), AFDPConnectionRequestApplicationUserSubscriptions(31), AFDPConnectionRequestSelectIssueWithSubscription(
                32), AFDPConnectionRequestIssueWithSimpleQuery(33), AFDPConnectionRequestSearch(34), AFDPConnectionRequestFeaturedItems(
                35), AFDPConnectionRequestResetPurchases(36), AFDPConnectionRequestUpdateNotificationChannels(
                37), AFDPConnectionRequestUpdateNotificationLocation(38), AFDPConnectionRequestIssueAndSource(
                39), AFDPConnectionRequestIssueAndSourceForTitle(40), AFDPConnectionRequestAccountMetadatas(
                41), AFDPConnectionRequestIssuesById(42), AFDPConnectionRequestUseVouncher(43), AFDPDefaultRequest(
                -1);

        private int _connectionRequest;

        AFDPConnectionRequest(int connectionRequest) {
            _connectionRequest = connectionRequest;
        }

        public int getConnectionRequest() {
            return _connectionRequest;
        }

        public boolean isImageRequest() {
            return _connectionRequest == AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb.getConnectionRequest() || _connectionRequest == AFDPConnectionRequest.AFDPConnectionRequestIssuePreview.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssueThumb.getConnectionRequest() || _connectionRequest == AFDPConnectionRequestIssueSummary.getConnectionRequest();
        }

        public static boolean isImageRequest(AFDPConnectionRequest request) {
            return request == AFDPConnectionRequestIssueMiniThumb || request == AFDPConnectionRequestIssuePreview
                    || request == AFDPConnectionRequestIssueThumb || request == AFDPConnectionRequestIssueSummary;
        }

        public static boolean isImageRequest(String requestID) {
            int id = Integer.parseInt(requestID);
            return id == AFDPConnectionRequestIssueMiniThumb.getConnectionRequest() || id == AFDPConnectionRequestIssuePreview.getConnectionRequest()
                    || id == AFDPConnectionRequestIssueThumb.getConnectionRequest() || id == AFDPConnectionRequestIssueSummary.getConnectionRequest();
        }

        private static boolean isSessionRequest(AFDPConnectionRequest request) {
            return request != AFDPConnectionRequest.AFDPConnectionRequestConnect && request != AFDPConnectionRequest.AFDPConnectionRequestCreateAccount;
        }

        public static AFDPConnectionRequest getConnectionRequest(int connectionRequest) {
            AFDPConnectionRequest connectionRequestValue = AFDPDefaultRequest;
            switch (connectionRequest) {
                case 0:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestConnect;
                    break;
                case 1:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestCreateAccount;
                    break;
                case 2:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestLink;
                    break;
                case 3:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestUnlink;
                    break;
                case 4:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestTitles;
                    break;
                case 5:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssues;
                    break;
                case 6:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestAddIssue;
                    break;
                case 7:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestSubscriptions;
                    break;
                case 8:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestAddSubscription;
                    break;
                case 9:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueThumb;
                    break;
                case 10:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb;
                    break;
                case 11:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssuePreview;
                    break;
                case 12:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueSummary;
                    break;
                case 13:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueSource;
                    break;
                case 14:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe;
                    break;
                case 15:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe;
                    break;
                case 16:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestLookUp;
                    break;
                case 17:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestForgotPassword;
                    break;
                case 18:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestChangeInfo;
                    break;
                case 19:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestGetInfo;
                    break;
                case 20:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestTestAdvantageNumber;
                    break;
                case 21:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestCategories;
                    break;
                case 22:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory;
                    break;
                case 23:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestMetadataValue;
                    break;
                case 24:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueFromMetadata;
                    break;
                case 25:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestStats;
                    break;
                case 26:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount;
                    break;
                case 27:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues;
                    break;
                case 28:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues;
                    break;
                case 29:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues;
                    break;
                case 30:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues;
                    break;
                case 31:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions;
                    break;
                case 32:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription;
                    break;
                case 33:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery;
                    break;
                case 34:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems;
                    break;
                case 35:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestSearch;
                    break;
                case 36:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestResetPurchases;
                    break;
                case 37:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels;
                    break;
                case 38:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation;
                    break;
                case 39:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource;
                    break;
                case 40:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle;
                    break;
                case 41:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas;
                    break;
                case 42:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestIssuesById;
                    break;
                case 43:
                    connectionRequestValue = AFDPConnectionRequest.AFDPConnectionRequestUseVouncher;
                    break;
                default:
                    break;
            }
            return connectionRequestValue;
        }
    };

    public enum AccountConnectionType {
        AvePublishingType("avepublishing"),
        FacebookType("facebook");

        private String _connectionTypeKey;

        private AccountConnectionType(String connectionTypeKey) {
            _connectionTypeKey = connectionTypeKey;
        }

        public String getConnectionTypeKey() {
            return _connectionTypeKey;
        }

        public static AccountConnectionType createAccountConnectionType(String typeKey) {
            AccountConnectionType result = null;
            if (typeKey.equalsIgnoreCase(AccountConnectionType.FacebookType.getConnectionTypeKey())) {
                result = AccountConnectionType.FacebookType;
            } else if (typeKey.equalsIgnoreCase(AccountConnectionType.AvePublishingType.getConnectionTypeKey())) {
                result = AccountConnectionType.AvePublishingType;
            }
            return result;
        }
    }

    private ConnectionHelper(Context c) {
        this._context = c;
        this._isInitialized = false;
        this._isTester = false;
        this._demoCheckerLastDisplayTime = 0;
        this._connectionRetryCount = 0;

        this._connectionInProgressLock = new Object();
        this._isConnectionInProgress = false;
        this._pendingRequest = new CopyOnWriteArrayList<AsyncDPRequestTask>();

        this._onConnectionHelperInitializedListener = null;
        this._connectionEstablishedListener = null;

        this._avePublishingCoreUrl = null;
        this._avePublishingMediaUrl = null;
        this._avePublishingKyashuUrl = null;

        this._errorFactory = ConnectionErrorFactory.getInstance(c);

        this._userData = new UserData(c);
        this._sharedDataHelper = new DataHelper();

        if (canFindCertificate(null)) {
            this.initialize(null);
        }
    }

    /**
     * Gets the AFDPConnectionHelper singleton.
     */
    public static ConnectionHelper getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new ConnectionHelper(c.getApplicationContext());
        }

        return sInstance;
    }

    public static void initHandler() {
        sHandler.getLooper();
    }
   

    /**
     * Initialize the ConnectionHelper with a {@link OnConnectionHelperInitializedListener} for giving the initialization result to the
     * application, using the default "certificat.aveapp" file. This is done asynchronously.
     * 
     * @param callback
     *            : the onConnectionHelperInitializedListener attached.
     */
    private void initialize(OnConnectionHelperInitializedListener callback) {
        this.initialize(null, callback);
    }

    /**
     * Initialize the ConnectionHelper with a {@link OnConnectionHelperInitializedListener} for giving the initialization result to the
     * application, using the given certificate or the default "certificat.aveapp" file. This is done asynchronously.
     * 
     * @param certificatePath
     *              path of the certificate
     * @param onConnectionHelperInitializedListener
     *              {@link OnConnectionHelperInitializedListener}
     */
    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        BaseAsyncTask<Void, Void, Boolean> initializeAsyncTask = new BaseAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (certificatePath != null) {
                    ConnectionHelper.this._sharedDataHelper.initWithPath(ConnectionHelper.this._context, certificatePath);
                } else {
                    ConnectionHelper.this._sharedDataHelper.init(ConnectionHelper.this._context);
                }
                return ConnectionHelper.this._sharedDataHelper.isready();
            }

            @Override
            protected void onPostExecute(Boolean isInitialized) {
                super.onPostExecute(isInitialized);
                ConnectionHelper.this._isInitialized = isInitialized.booleanValue();

                if (ConnectionHelper.this._isInitialized) {
                    startDemoChecker();
                }

                if (onConnectionHelperInitializedListener != null) {
                    onConnectionHelperInitializedListener.onConnectionHelperInitialized(ConnectionHelper.this._isInitialized);
                } else if (ConnectionHelper.this._onConnectionHelperInitializedListener != null) {
                    ConnectionHelper.this._onConnectionHelperInitializedListener.onConnectionHelperInitialized(ConnectionHelper.this._isInitialized);
                }
            }

        };
        initializeAsyncTask.submit();
    }

    private void startDemoChecker() {
        if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {
            List<String> applicationLicences = this._sharedDataHelper.getApplicationLicences();

            boolean isValidLicenceFinded = false;
            for (String applicationLicence : applicationLicences) {
                for (String licenceAuthorized : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
                    if (applicationLicence.equals(licenceAuthorized)) {
                        isValidLicenceFinded = true;
                    }
                }
            }

            if (!isValidLicenceFinded) {
                triggerDemoChecker(true);
            }
        }
    }

    /**
     * Schedules the demo notification, shortening the delay on each run.
     */
    private void triggerDemoChecker(boolean startImmediately) {

        long triggerDelay = (startImmediately ? 0 : ConnectionHelper.sDemoCheckerDisplayTime);
        this._demoCheckerLastDisplayTime = System.currentTimeMillis();

        sHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (ConnectionHelper.sDemoCheckerDisplayTime > 5 * 60 * 1000) {
                    ConnectionHelper.sDemoCheckerDisplayTime = 5 * 60 * 1000;
                } else if (ConnectionHelper.sDemoCheckerDisplayTime == 5 * 60 * 1000) {
                    ConnectionHelper.sDemoCheckerDisplayTime = 2 * 60 * 1000;
                } else if (ConnectionHelper.sDemoCheckerDisplayTime == 2 * 60 * 1000) {
                    ConnectionHelper.sDemoCheckerDisplayTime = 1 * 60 * 1000;
                }
                if (ConnectionHelper.this._demoListener != null) {
                    ConnectionHelper.this._demoListener.onDemoEnabled();
                }
                triggerDemoChecker(false);
            }
        }, triggerDelay);
    }

    /**
     * Returns a boolean if the {@link ConnectionHelper} is initialized.
     * 
     * @return a boolean if the {@link ConnectionHelper} is initialized.
     */
    public boolean isInitialized() {
        return this._isInitialized;
    }

    /**
     * Sets the {@link DemoListener}.
     * 
     * @param demoListener
     *            the {@link DemoListener}.
     */
    public final void setDemoListener(DemoListener demoListener) {
        this._demoListener = demoListener;
    }

    /**
     * Set a callback to be called when the AFDPConnectionHelper is fully initialized. The callback will be called within the UI Thread.
     * 
     * @param callback
     *            the initialization listener.
     */
    public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener callback) {
        this._onConnectionHelperInitializedListener = callback;
    }

    public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
        return this._onConnectionHelperInitializedListener;
    }

    /**
     * Sets the {@link OnConnectionEstablishedListener}.
     * 
     * @param connectionEstablishedListener
     *            the connection established listener.
     */
    public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener connectionEstablishedListener) {
        this._connectionEstablishedListener = connectionEstablishedListener;
    }

    /**
     * Returns the porta type.
     * 
     * @return the portal type.
     */
    public final ConnectionGlobals.AFDPPortalType getPortalType() {
        checkIntegrety();

        return this._sharedDataHelper.getPortal();
    }


    /**
     * Gets the error factory.
     * 
     * @return the error factory.
     */
    public ConnectionErrorFactory getErrorFactory() {
        return this._errorFactory;
    }

    /**
     * Gets the device informations.
     * 
     * @return the device informations.
     */
    private HashMap<String, String> getDeviceInformations() {
        WindowManager windowManager = (WindowManager) this._context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;

        String screenSize = widthPixels + "x" + heightPixels;

        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("os", "Android");
        deviceInfo.put("version", Build.VERSION.RELEASE);
        deviceInfo.put("modele", Build.MODEL);
        deviceInfo.put("screenSize", screenSize);
        deviceInfo.put("newsstand_compatible", loadFromSharedPreferences(NEWSSTAND_COMPATIBLE_PREF_KEY, "false"));
        return deviceInfo;
    }

    public String getSessionId() {
        return this._sessionId;
    }

    public UserData getUserData() {
        return this._userData;
    }

    public void saveUser(String email, String password) {
        this._userData.setUserMail(email);
        this._userData.setPassword(password);
        this._userData.save(_context);
    }

    public void saveUser(String email, String password, AccountConnectionType connectionType) {
        this._userData.setUserMail(email);
        this._userData.setPassword(password);
        this._userData.setAccountConnectionType(connectionType);
        this._userData.save(_context);
    }

    /**
     * Reset the user data.
     */
    public void resetUserData() {
        this._userData.reset(this._context);
    }

    /**
     * <p>
     * Determines if the current account is linked.
     * </p>
     * 
     * @return a boolean value equal to true if current account is linked, false otherwise.
     */
    public boolean isLinked() {
        return this._userData.isLinked();
    }

    /**
     * Gets the user linked login.
     * 
     * @return the user linked login.
     */
    public String getLinkedLogin() {
        return this._userData.getUserMail();
    }

    /**
     * Gets the user linked password.
     * 
     * @return the user linked password.
     */
    public String getLinkedPassword() {
        return this._userData.getPassword();
    }

    /**
     * Gets the user linked accountConnectionType
     * @return the user linked accountConnectionType
     */
    public AccountConnectionType getLinkedAccountConnectionType() {
        return _userData.getAccountConnectionType();
    }

    /**
     * Check if the session is open.
     * 
     * @return a boolean, <b>true</b> if an session is open, <b>false</b> otherwise.
     */
    public boolean hasSessionOpen() {
        return this._sessionId != null;
    }

    /**
     * Closes the session.
     */
    public void closeSession() {
        this._sessionId = null;
    }

    /**
     * Gets if it's a tester mode.
     * 
     * @return <b>true</b> if tester mode is activated, <b>false</b> otherwise.
     */
    public boolean isTester() {
        return this._isTester;
    }

    /**
     * Check if the ConnectionHelper is initialized and throws an {@link ConnectionHelperNotInitializedException} if not.
     * 
     * @throws ConnectionHelperNotInitializedException
     *             if the ConnectionHelper is not initialized.
     */
    private void checkIntegrety() throws ConnectionHelperNotInitializedException {
        if (!this._isInitialized) {
            throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized.");
        }
    }

    /**
     * Executes a session task.
     * 
     * @param requestDPTask
     *            The request to execute.
     */
    private void executeSessionTask(AsyncDPRequestTask requestDPTask) {
        synchronized (this._connectionInProgressLock) {
            if (this._isConnectionInProgress) {
                this._pendingRequest.add(requestDPTask);
            } else if (!hasSessionOpen() && Internet.checkInternetConnection(this._context)) {
                this._pendingRequest.add(requestDPTask);
                if (isLinked()) {
                    connect(this._userData.getUserMail(), this._userData.getPassword(), null, true);
                } else {
                    connect(null, null, null, true);
                }
            } else {
                requestDPTask.submit();
            }
        }
    }

    /*
     * Connection part
     */

    /**
     * Connects to the portal by checking if the user is already linked to an account.
     * 
     * @param connectionListener
     *            the connection listener with the result of the connection.
     */
    public void connect(OnConnectionEstablishedListener connectionListener) {
        checkIntegrety();

        if (Internet.checkInternetConnection(this._context)) {
            if (isLinked()) {
                connectSavedUser(connectionListener);
            } else {
                connectWithDeviceID(connectionListener);
            }
        } else {
            if (connectionListener != null) {
                connectionListener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.NoConnectionError));
            } else if (this._connectionEstablishedListener != null) {
                this._connectionEstablishedListener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.NoConnectionError));
            }
        }
    }

    /**
     * Connects to the portal by checking the user account with an avepublishing account type.
     * 
     * @param user
     *            the user email of the account.
     * @param password
     *            the user password of the account.
     * @param listener
     *            the listener with the the result of the connection.
     */
    public void connectWithUser(String user, String password, OnConnectionEstablishedListener listener) {
        connectWithUser(user, password, null, listener);
    }

    /**
     * Connects to the portal by checking the user account with the given account type.
     *
     * @param user
     *            the user email of the account.
     * @param password
     *            the user password of the account.
     * @param accountConnectionType
     *            the account type, null for avepublishing.
     * @param listener
     *            the listener with the the result of the connection.
     */
    public void connectWithUser(String user, String password, AccountConnectionType accountConnectionType, OnConnectionEstablishedListener listener) {
        checkIntegrety();

        if (user != null && user.length() > 0 && ((password != null || (accountConnectionType != null && accountConnectionType.equals(AccountConnectionType.FacebookType))) && (password == null || password.length() > 0))) {
            connect(user, password, accountConnectionType, listener, true);
        } else {
            if (listener != null) {
                listener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.BadParameterError));
            } else if (this._connectionEstablishedListener != null) {
                this._connectionEstablishedListener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.BadParameterError));
            }
        }
    }

    /**
     * Connects the device with an user account.
     * 
     * @param listener
     *            an {@link OnConnectionEstablishedListener} for the callback of this request.
     */
    private void connectSavedUser(OnConnectionEstablishedListener listener) {
        checkIntegrety();

        if (isLinked()) {
            connectWithUser(this._userData.getUserMail(), this._userData.getPassword(), this._userData.getAccountConnectionType(), listener);
        } else {
            if (listener != null) {
                listener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.UserNotFoundError));
            } else if (this._connectionEstablishedListener != null) {
                this._connectionEstablishedListener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.UserNotFoundError));
            }
        }
    }

    /**
     * Connects the device without any user account by checking the device id.
     * 
     * @param listener
     *            an {@link OnConnectionEstablishedListener} for the callback of this request.
     */
    private void connectWithDeviceID(OnConnectionEstablishedListener listener) {
        checkIntegrety();

        if (this._sessionId == null) {
            connect(null, null, listener, true);
        } else {
            if (listener != null) {
                listener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.SessionExistError));
            } else if (this._connectionEstablishedListener != null) {
                this._connectionEstablishedListener.onConnectionEtablished(this._errorFactory.getError(ConnectionErrorType.SessionExistError));
            }
        }
    }

    /**
     * Connects the device by using an optional user account.<br>
     * <u>Note:</u> This method is called by others methods.
     * 
     * @param email
     *            the optional user email to connect to the portal.
     * @param password
     *            the optional user password to connect to the portal.
     * @param onConnectionEstablishedListener
     *            an {@link OnConnectionEstablishedListener} for the callback of this request.
     */
    public void connect(String email, String password, OnConnectionEstablishedListener onConnectionEstablishedListener, final boolean forceReconnection) {
        connect(email, password, null, onConnectionEstablishedListener, forceReconnection);
    }

    /**
     * Connects the device by using an optional user account.<br>
     * <u>Note:</u> This method is called by others methods.
     *
     * @param email
     *            the optional user email to connect to the portal.
     * @param password
     *            the optional user password to connect to the portal.
     * @param onConnectionEstablishedListener
     *            an {@link OnConnectionEstablishedListener} for the callback of this request.
     */
    public void connect(final String email, final String password, final AccountConnectionType accountConnectionType, final OnConnectionEstablishedListener onConnectionEstablishedListener, final boolean forceReconnection) {
        checkIntegrety();

        synchronized (this._connectionInProgressLock) {
            this._isConnectionInProgress = true;
        }

        this._connectionRetryCount++;

        String openUDID = getOpenUDID(this._context);
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        postDataDict.put("pattern", "hello");
        postDataDict.put("openUDID", openUDID);
        postDataDict.put("uid", openUDID);
        postDataDict.put("legacyUDID", "legacy_" + openUDID);

        postDataDict.put("deviceInformation", getDeviceInformations());

        postDataDict.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (email != null) {
            postDataDict.put("email", email);
        }
        if (password != null) {
            postDataDict.put("password", password);
        }
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, postDataDict, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ConnectionErrorType errortype = ConnectionErrorType.NoError;

                    HashMap<String, Object> dataMap = response.getDataMap();

                    String realApplicationBundleId = ConnectionHelper.this._context.getPackageName();

                    if (!StringUtils.isNullOrEmpty(ConnectionHelper.PACKAGE_DEBUG)) {
                        realApplicationBundleId = ConnectionHelper.PACKAGE_DEBUG;
                    }

                    if (!dataMap.get("applicationBundleId").equals(realApplicationBundleId)) {
                        errortype = ConnectionErrorType.BadApplicationError;
                    }

                    dataMap.get("applicationBundleId").equals(realApplicationBundleId);

                    if (dataMap.containsKey("metadata")) {
                        String metadatas = dataMap.get("metadata").toString();
                        ConnectionHelper.this._userData.setMetadatas(metadatas);
                    }

                    ConnectionHelper.this._isTester = (Boolean) dataMap.get("tester");
                    ConnectionHelper.this._sessionId = (String) dataMap.get("token");

                    if (ConnectionHelper.LOG_ENABLE) {
                        Log.i("DPConnect", "Connected to the publishing portal : " + ConnectionHelper.this._sharedDataHelper._portalType + " (testDevice="
                                + ConnectionHelper.this._isTester + ")");
                    }
                    response.setConnectionError(ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(errortype));
                }

                boolean isReconnecting = false;

                if (response.getConnectionError().getType() == ConnectionErrorType.BadLoginError && ConnectionHelper.this._userData.isLinked()) {
                    isReconnecting = true;
                    ConnectionHelper.this._userData.reset(ConnectionHelper.this._context);
                    connect(null, null, onConnectionEstablishedListener, true);
                } else {
                    if (forceReconnection) {
                        if (response.getConnectionError().getType() != ConnectionErrorType.NoError) {
                            if (ConnectionHelper.this._connectionRetryCount < CONNECTION_MAX_RETRY) {
                                isReconnecting = true;
                                connect(email, password, accountConnectionType, onConnectionEstablishedListener, true);
                            } else {
                                ConnectionHelper.this._connectionRetryCount = 0;
                            }
                        } else {
                            ConnectionHelper.this._connectionRetryCount = 0;
                        }
                    } else {
                        ConnectionHelper.this._connectionRetryCount = 0;
                    }
                }

                if (!isReconnecting) {
                    synchronized (ConnectionHelper.this._connectionInProgressLock) {
                        ConnectionHelper.this._isConnectionInProgress = false;
                        for (AsyncDPRequestTask pendingRequest : ConnectionHelper.this._pendingRequest) {
                            pendingRequest.submit();
                        }
                        ConnectionHelper.this._pendingRequest.clear();
                    }

                    if (onConnectionEstablishedListener != null) {
                        onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    } else if (ConnectionHelper.this._connectionEstablishedListener != null) {
                        ConnectionHelper.this._connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    }
                }
            }
        });

        requestTask.submit();
    }

    /*
     * Account creation part
     */

    /**
     * Build an url for a specific request id. <u>Note:</u> Returns the URL of the request concatenated with all POST parameters.
     * 
     * @param requestId
     *            : requestId of the request.
     * @param postDataDict
     *            : POST parameters to the requestId.
     * @return the concatened request.
     */
    public String buildURLRequest(AFDPConnectionRequest requestId, HashMap<String, Object> postDataDict) {
        checkIntegrety();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(requestId, postDataDict, null, null);
        requestTask.setOnlyBuildURL(true);
        requestTask.submit();

        String urlRequest = null;
        try {
            ConnectionResponse response = requestTask.get();
            urlRequest = response.getURLRequest();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return urlRequest;
    }

    /**
     * <p>
     * Creates an user account.
     * </p>
     * 
     * @param user
     *            the desired user login.
     * @param password
     *            the desired account password.
     * @param checkMailFormat
     *            <b>true</b> to check if user value is a mail format, <b>false</b> to don't check if user value is a mail format.
     * @param accountCreationListener
     *            an {@link OnAccountCreationListener} for the callback of this request.
     */
    public void createAccountWithUser(String user, String password, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
        createAccountWithUser(user, password, null, checkMailFormat, accountCreationListener);
    }

    /**
     *
     * <p>
     * Creates an user account.
     * </p>
     *
     * @param user
     *            the desired user login.
     * @param password
     *            the desired account password.
     * @param connectionType
     *            type of the account
     * @param checkMailFormat
     *            <b>true</b> to check if user value is a mail format, <b>false</b> to don't check if user value is a mail format.
     * @param accountCreationListener
     *            an {@link OnAccountCreationListener} for the callback of this request.
     */
    public void createAccountWithUser(String user, String password, AccountConnectionType connectionType, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
        createAccountWithUser(user, password, connectionType, null, checkMailFormat, accountCreationListener);
    }

    /**
     *
     * <p>
     * Creates an user account.
     * </p>
     *
     * @param user
     *            the desired user login.
     * @param password
     *            the desired account password.
     * @param connectionType
     *            type of the account
     * @param metaDatas
     *            additional datas
     * @param checkMailFormat
     *            <b>true</b> to check if user value is a mail format, <b>false</b> to don't check if user value is a mail format.
     * @param accountCreationListener
     *            an {@link OnAccountCreationListener} for the callback of this request.
     */
    public void createAccountWithUser(String user, String password, AccountConnectionType connectionType, Map<String, Object> metaDatas, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
        checkIntegrety();

        boolean isMailValid;
        if (checkMailFormat) {
            isMailValid = WebUtils.validateEmail(user);
        } else {
            if (StringUtils.isNullOrEmpty(user)) {
                isMailValid = false;
            } else {
                isMailValid = true;
            }
        }

        if (isMailValid && (!StringUtils.isNullOrEmpty(password) || (connectionType != null && AccountConnectionType.FacebookType.equals(connectionType)))) {

            HashMap<String, Object> postDataMap = new HashMap<String, Object>();
            postDataMap.put("email", user);
            postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
            if (metaDatas != null) {
                postDataMap.put("metadatas", metaDatas);
            }
            if (!StringUtils.isNullOrEmpty(password)) {
                postDataMap.put("password", password);
            }

            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, postDataMap, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                 
                    if (accountCreationListener != null) {
                        accountCreationListener.onAccountCreationFinished(response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);
        } else {
            ConnectionHelper.sHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (accountCreationListener != null) {
                        accountCreationListener.onAccountCreationFinished(ConnectionHelper.this._errorFactory.getError(ConnectionErrorType.BadParameterError));
                    }
                }
            });
        }
    }

    /**
     * Lookup user account linked into the specified account type. Use the default avepublishing connection type.
     * @param user
     *            the user login.
     * @param lookUpAccountListener
     *            an {@link LookUpAccountListener} for the callback of this request.
     */
    public void lookupUser(String user, LookUpAccountListener lookUpAccountListener) {
        lookupUser(user, null, lookUpAccountListener);
    }

    /**
     * Lookup user account linked into the specified account type.
     *
     * @param user
     *            the user login.
     * @param accountConnectionType
     *            the account connection type
     * @param lookUpAccountListener
     *            an {@link LookUpAccountListener} for the callback of this request.
     */
    public void lookupUser(String user, AccountConnectionType accountConnectionType, final LookUpAccountListener lookUpAccountListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", user);
        postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                if (lookUpAccountListener != null) {
                    lookUpAccountListener.onLookUpAccountFinished(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Adds a free issue to the current account.
     * 
     * @param issueId
     *            the id of the issue to add to the account.
     * @param onIssueAddedListener
     *            an {@link OnIssueAddedListener} for the callback of this request.
     */
    public void addFreeIssueToCurrentAccount(String issueId, final OnIssueAddedListener onIssueAddedListener) {
        addIssueToCurrentAccount(issueId, null, null, null, false, onIssueAddedListener);
    }

    /**
     * Adds an issue to the curent account.
     * 
     * @param issueId
     *            the id of the issue to add to the account.
     * @param receipt
     *            the receipt to be associated
     * @param apiVersion
     *            the API version to be associated
     * @param isSandboxMode
     *            define if the transaction is in Sandbox mode
     * @param onIssueAddedListener
     *            an {@link OnIssueAddedListener} for the callback of this request.
     */
    public void addIssueToCurrentAccount(String issueId, final String receipt, final String signature, final String apiVersion, final boolean isSandboxMode,
            final OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();

        if (ConnectionHelper.LOG_ENABLE) {
            Log.e(LOG_TAG, "issueId:" + issueId);
            Log.e(LOG_TAG, "receipt:" + receipt);
            Log.e(LOG_TAG, "signature:" + signature);
            Log.e(LOG_TAG, "MARKET_TYPE_ID:" + ConnectionGlobals.MARKET_TYPE_ID);
        }

        String receiptToSend = this._sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("receipt", receiptToSend);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("issueId", issueId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, postDataMap, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded((String) tagInfoMap.get("issueId"), response.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Adds an issue to the curent account with subscription.
     * 
     * @param issueId
     *            the id of the issue to add to the account.
     * @param onIssueAddedListener
     *            an {@link OnIssueAddedListener} for the callback of this request.
     */
    public void addSelectedIssueToCurrentAccount(String issueId, final OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();

        if (ConnectionHelper.LOG_ENABLE) {
            Log.e(LOG_TAG, "issueId:" + issueId);
            Log.e(LOG_TAG, "MARKET_TYPE_ID:" + ConnectionGlobals.MARKET_TYPE_ID);
        }

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("receipt", null);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("issueId", issueId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, postDataMap, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded((String) tagInfoMap.get("issueId"), response.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Gets the issue source.
     * 
     * @param issueId
     *            the id of the issue to find the source.
     * @param kind 
     *            {@link #ISSUE_KIND_MULTIPART}, null if not multi-part
     * @param alternativeMedia
     *            the alternative medias searched.
     * @param sourceIssueListener
     *            the callback's listener of the method.
     */
    public void getSourceForIssue(final String issueId, final String kind, HashMap<String, Object> alternativeMedia, final SourceIssueListener sourceIssueListener) {
        checkIntegrety();

        String screenSizeField = ConnectionHelper.getDeviceSizeType(this._context);
        String screenDensityField = ConnectionHelper.getDeviceDensity(this._context);

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("screenSize", screenSizeField);
        postDataMap.put("screenDensity", screenDensityField);
        if (alternativeMedia != null) {
            postDataMap.put("alternativeMedia", alternativeMedia);
        }
        
        String kindIssue;
        if (kind == null) {
            kindIssue = ISSUE_KIND_DEFAULT;
        } else {
            kindIssue = kind;
        }
        postDataMap.put("kind", kindIssue);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, postDataMap, postDataMap, new RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String issueSource = "";
                String issueID = "";
                String hashUserBundle = "";
                String kind = ISSUE_KIND_DEFAULT;
                
                List<ZavePart> parts = null;
                HashMap<String, Object> responseDataMap = response.getDataMap();
                
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError && responseDataMap != null) {

                    issueID = (String) tagInfoMap.get("issueId");

                    String issueHash = (String) responseDataMap.get("hash");
                    String applicationID = (String) responseDataMap.get("applicationId");
                    issueSource = (String) responseDataMap.get("source");
                    parts = createZaveParts((List<HashMap<String, Object>>) responseDataMap.get("resources"));
                    
                    if (parts != null) {
                        parts.add(0, createFirstZavePart(responseDataMap));
                    }

                    kind = (String) responseDataMap.get("kind");
                    if (kind == null) {
                        kind = ISSUE_KIND_DEFAULT;
                    }
                    
                    if (ConnectionHelper.LOG_ENABLE) {
                        Log.v(LOG_TAG, "getSourceForIssue() => applicationId : " + applicationID + ", issueId : "
                                + issueID + ", hash : " + issueHash);
                    }

                    hashUserBundle = MD5.getHashString(applicationID + issueID + issueHash);

                }
                if (sourceIssueListener != null) {
                    sourceIssueListener.onIssueSourceFinished(issueID, issueSource, hashUserBundle, kind, response
                            .getConnectionError(), parts);
                }
            }

        });

        executeSessionTask(requestTask);

    }
    
    public ZavePart createFirstZavePart(HashMap<String, Object> responseDataMap) {
        ZavePart currentZavePart = new ZavePart();

        currentZavePart.setId("zave.zaveParts");
        currentZavePart.setPartName("zave.zaveParts");

        if (responseDataMap.get("filesize") != null) {
            currentZavePart.setZavePartSize(((BigInteger)responseDataMap.get("filesize")).longValue());
        }
        currentZavePart.setZavePartSrc((String) responseDataMap.get("source"));
        return currentZavePart;
    }
    
    
    public List<ZavePart> createZaveParts(List<HashMap<String, Object>> partMap){
        ArrayList<ZavePart> parts = null;
        if (partMap != null && partMap.size() > 0) {
            parts = new ArrayList<ZavePart>();

            for (HashMap<String, Object> currentPart : partMap) {

                ZavePart currentZavePart = new ZavePart();

                currentZavePart.setId((String) currentPart.get("id"));
                currentZavePart.setPartName((String) currentPart.get("id"));

                currentZavePart.setZavePartSize(Long.parseLong((String) currentPart.get("filesize")));
                currentZavePart.setZavePartSrc((String) currentPart.get("src"));
                parts.add(currentZavePart);
            }

            Collections.sort(parts);
        }
        return parts;
    }

    /**
     * Link the current device with an user account identified by an user login and a password.
     * 
     * @param user
     *            the user login to connect to the portal.
     * @param password
     *            the user password to connect to the portal.
     * @param onAccountLinkedListener
     *            an {@link OnAccountLinkedListener} for the callback of this request.
     */
    public void linkDeviceWithUser(String user, String password, OnAccountLinkedListener onAccountLinkedListener) {
        linkDeviceWithUser(user, password, null, onAccountLinkedListener);
    }

    /**
     * Link the current device with an user account identified by an user login and a password.
     * 
     * @param user
     *            the user login to connect to the portal.
     * @param password
     *            the user password to connect to the portal.
     * @param connectionType
     *            the type of the account to be linked
     * @param onAccountLinkedListener
     *            an {@link OnAccountLinkedListener} for the callback of this request.
     */
    public void linkDeviceWithUser(String user, String password, AccountConnectionType connectionType, final OnAccountLinkedListener onAccountLinkedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", user);
        postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
        if (!StringUtils.isNullOrEmpty(password)) {
            postDataMap.put("password", password);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                
                HashMap<String, Object> dataMap = response.getDataMap();
                if (dataMap != null && dataMap.get("metadata") != null && dataMap.get("metadata") instanceof String) {
                    getUserData().setMetadatas((String) dataMap.get("metadata"));
                }

                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Unlink the device with an avepublishingType user account identified by an user login and a password.
     * 
     * @param user
     *            the user login to connect to the portal.
     * @param password
     *            the user password to connect to the portal.
     * @param onAccountUnlinkedListener
     *            an {@link OnAccountUnlinkedListener} for the callback of this request.
     */
    public void unlinkDeviceWithUser(String user, String password, OnAccountUnlinkedListener onAccountUnlinkedListener) {
        unlinkDeviceWithUser(user, password, null, onAccountUnlinkedListener);
    }

    /**
     * Unlink the device with an user account identified by an user login and a password.
     *
     * @param user
     *            the user login to connect to the portal.
     * @param password
     *            the user password to connect to the portal.
     * @param connectionType
     *            the type of the account to be unlinked
     * @param onAccountUnlinkedListener
     *            an {@link OnAccountUnlinkedListener} for the callback of this request.
     */
    public void unlinkDeviceWithUser(String user, String password, AccountConnectionType connectionType, final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", user);
        postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
        if (!StringUtils.isNullOrEmpty(password)) {
            postDataMap.put("password", password);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onAccountUnlinkedListener != null) {
                    onAccountUnlinkedListener.onAccountUnlinked(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Subscribe the device to receive the new issue notifications.
     * 
     * @param token
     *            the token identifying the device on notification server.
     * @param titles
     *            the titles to subscribe to, null or empty for none.
     * @param onNotificationSubscribedListener
     *            an {@link OnNotificationSubscribedListener} for the callback of this request.
     */
    public void subscribeToNotifications(String token, List<String> titles, final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        String titlesToSend;

        if(titles!=null && !titles.isEmpty()) {
            titlesToSend = "[";
            for(int i = 0; i<titles.size(); i++) {
                titlesToSend+="\""+titles.get(i)+"\"";
                if(i<titles.size()-1)
                    titlesToSend+=", ";
            }

            titlesToSend+="]";
            saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "true");
        }
        else {
            titlesToSend = "[\"_title_filter_!NONE!\"]";
            saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "false");
        }

        postDataMap.put("titles", titlesToSend);
        postDataMap.put("notificationToken", token);

        postDataMap.put("deviceInformation", getDeviceInformations());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }
    
    public void updateNotificationsLocation(Location location, final OnNotificationUpdateListener onNotificationUpdateListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        
        if(location != null) {
            postDataMap.put("long", location.getLongitude());
            postDataMap.put("lat", location.getLatitude());
        }
        else {
            postDataMap.put("long", "");
            postDataMap.put("lat", "");
        }
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onNotificationUpdateListener != null) {
                    onNotificationUpdateListener.onNotificationUpdate(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }
    
    
    public void updateNotificationsChannels(List<String> channels, final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        
        postDataMap.put("channels", channels);
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Unscuscribes the device from the notifications.
     * 
     * @param onNotificationUnsubscribedListener
     *            an {@link OnNotificationUnsubscribedListener} for the callback of this request.
     */
    public void unsubscribeToNotifications(final OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onNotificationUnsubscribedListener != null) {
                    onNotificationUnsubscribedListener.onNotificationUnsubscribed(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Gets all categories and return an array of {@link CategoryInfo}
     * 
     * @param allCategoriesListener
     *            an {@link AllCategoriesListener} for the callback of this request.
     */
    public void getAllCategories(final AllCategoriesListener allCategoriesListener) {
        checkIntegrety();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<CategoryInfo> allCategories = new ArrayList<CategoryInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    ArrayList<HashMap<String, Object>> categoriesData = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("categories");
                    CategoryInfo category;
                    for (HashMap<String, Object> categoryData : categoriesData) {
                        category = new CategoryInfo((Map<String, Object>) categoryData.get("category"));
                        allCategories.add(category);
                    }
                }

                if (allCategoriesListener != null) {
                    allCategoriesListener.onAllCategoriesFinished(allCategories, response.getConnectionError());
                }
            }

        });
        executeSessionTask(requestTask);
    }

    /**
     * Gets issues for a category id. Returns an array of {@link IssueInfo}
     * 
     * @param categoryId
     *            the id of the category.
     * @param offset
     *            the offset of limit.
     * @param limit
     *            the limit of results.
     * @param getCategories
     *            boolean to also get the sub-categories of the category.
     * @param availability
     *            see {@link ConnectionGlobals.IssueAvailability}. To filter issues according to their availability.
     * @param issuesForCategoryListener
     *            an {@link IssuesForCategoryListener} for the callback of this request.
     */
    public void getIssuesForCategoryWithId(String categoryId, int offset, int limit, boolean getCategories, ConnectionGlobals.IssueAvailability availability,
            final IssuesForCategoryListener issuesForCategoryListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("categoryId", categoryId);
        postDataDict.put("offset", offset);
        postDataDict.put("getCategories", getCategories);
        postDataDict.put("filter", availability.getFilterCode());

        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, postDataDict, postDataDict, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
                List<CategoryInfo> allCategories = new ArrayList<CategoryInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();

                    if (dataMap.containsKey("content")) {
                        HashMap<String, Object> content = (HashMap<String, Object>) dataMap.get("content");

                        if (content != null) {

                            ArrayList<HashMap<String, Object>> categoriesList = (ArrayList<HashMap<String, Object>>) content.get("categories");

                            if (categoriesList != null) {
                                CategoryInfo category;
                                for (HashMap<String, Object> categoryData : categoriesList) {
                                    category = new CategoryInfo((Map<String, Object>) categoryData.get("category"));
                                    allCategories.add(category);
                                }
                            }

                            ArrayList<HashMap<String, Object>> issuesList = (ArrayList<HashMap<String, Object>>) content.get("issues");

                            if (issuesList != null) {
                                IssueInfo issue;
                                for (HashMap<String, Object> issueData : issuesList) {
                                    issue = new IssueInfo((Map<String, Object>) issueData.get("issue"));
                                    allIssues.add(issue);
                                }
                            }
                        }
                    }
                }

                if (issuesForCategoryListener != null) {
                    issuesForCategoryListener.onIssuesForCategoriesFinished(allIssues, allCategories, tagInfoMap, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Gets issues by their ids. Returns an array of {@link IssueInfo}
     * 
     * @param ids
     *            the ids of the issues.
     * @param issuesByIdListener
     *            the callback's listener of the method.
     */
    public void getIssuesById(List<String> ids, final IssuesByIdListener issuesByIdListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        String issueList = "";
        for (String id : ids) {
            issueList += id + ";";
        }

        postDataDict.put("issueIds", issueList);

        if (issueList.length() == 0) {
            if (issuesByIdListener != null) {
                issuesByIdListener.onIssuesByIdFinished(new ArrayList<IssueInfo>(), ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError));
            }
        } else {
            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, postDataDict, postDataDict, new RequestCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    List<IssueInfo> issuesInfos = new ArrayList<IssueInfo>();

                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = response.getDataMap();

                        if (dataMap.containsKey("issues")) {
                            ArrayList<HashMap<String, Object>> issuesList = (ArrayList<HashMap<String, Object>>) dataMap.get("issues");

                            if (issuesList != null) {
                                IssueInfo issue;
                                for (HashMap<String, Object> issueData : issuesList) {
                                    issue = new IssueInfo((Map<String, Object>) issueData.get("issue"));
                                    issuesInfos.add(issue);
                                }
                            }
                        }
                    }

                    if (issuesByIdListener != null) {
                        issuesByIdListener.onIssuesByIdFinished(issuesInfos, response.getConnectionError());
                    }
                }
            });
            executeSessionTask(requestTask);
        }
    }

    /**
     * Gets all titles and return an array of {@link TitleInfo}
     * 
     * @param allTitlesListener
     *            an {@link AllTitlesListener} for the callback of this request.
     */
    public void getAllTitles(final AllTitlesListener allTitlesListener) {
        checkIntegrety();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, null, null, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                ArrayList<TitleInfo> allTitles = new ArrayList<TitleInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("titles");
                    TitleInfo title;
                    for (HashMap<String, Object> titleData : list) {
                        title = new TitleInfo((Map<String, Object>) titleData.get("title"));
                        allTitles.add(title);
                    }
                }

                if (allTitlesListener != null) {
                    allTitlesListener.onAllTitlesFinished(allTitles, response.getConnectionError());
                }
            }

        });

        executeSessionTask(requestTask);
    }

    /**
     * Gets from the server the current issues and return an array of {@link IssueInfo} for a title id.
     * 
     * @param titleId
     *            the id of the title.
     * @param sinceDate
     *            from this date.
     * @param issueAvailability
     *            To filter issues according to their availability
     * @param allIssuesListener
     *            the completion listener with an array of {@link IssueInfo}.
     */
    public void getIssuesForTitle(String titleId, Date sinceDate, ConnectionGlobals.IssueAvailability issueAvailability, final AllIssuesListener allIssuesListener) {
        checkIntegrety();

        Date date;
        if (sinceDate == null) {
            date = new Date();
        } else {
            date = sinceDate;
        }

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);
        postDataMap.put("timestamp", date.getTime() / 1000);
        postDataMap.put("filter", issueAvailability.getFilterCode());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, postDataMap, postDataMap, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                String titleID = (String) tagInfoMap.get("titleId");
                List<IssueInfo> allIssues = new ArrayList<IssueInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");

                    IssueInfo issue;
                    for (HashMap<String, Object> issueData : issues) {
                        issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));
                        allIssues.add(issue);
                    }
                }

                if (allIssuesListener != null) {
                    allIssuesListener.onAllIssuesFinished(titleID, allIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Gets from the server the current issues and return an array of {@link IssueInfo} for a query of titles.
     * 
     * @param queries
     *            query titles with fields maxNumber and fromDate
     * @param allIssuesWithSimpleQueryListener
     *            the completion listener with a hash map with strings as keys and array of {@link IssueInfo} as values.
     */
    public void getIssuesWithSimpleQuery(List<TitleQuery> queries, final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        JSONArray queryArray = new JSONArray();

        for (TitleQuery query : queries) {
            HashMap<String, Object> aQuery = query.toHashMap();

            if (aQuery != null) {
                JSONObject json = new JSONObject(aQuery);
                queryArray.put(json);
            }
        }

        String JSONQuery = queryArray.toString();
        if (StringUtils.isNullOrEmpty(JSONQuery) || queries.size() == 0 || queryArray.length() == 0) {
            if (allIssuesWithSimpleQueryListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError);
                allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null, error);
            }
        } else {
            postDataMap.put("query", JSONQuery);

            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, postDataMap, null, new RequestCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                    HashMap<String, Object> allIssues = new HashMap<String, Object>();

                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        ArrayList<HashMap<String, Object>> contents = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");

                        for (HashMap<String, Object> content : contents) {

                            String titleId = (String) content.get("titleIdentifier");
                            List<IssueInfo> issuesInfos = new ArrayList<IssueInfo>();

                            List<Object> issues = (ArrayList<Object>) content.get("issues");

                            for (int i = 0; i < issues.size(); i++) {
                                HashMap<String, Object> issue = (HashMap<String, Object>) issues.get(i);

                                IssueInfo issueInfo = new IssueInfo((HashMap<String, Object>) issue.get("issue"));

                                if (issueInfo != null) {
                                    issuesInfos.add(issueInfo);
                                }
                            }

                            if (issuesInfos.size() > 0) {
                                HashMap<String, Object> issueContents = new HashMap<String, Object>();
                                issueContents.put("issues", issuesInfos);

                                allIssues.put(titleId, issueContents);
                            }
                        }
                    }

                    if (allIssuesWithSimpleQueryListener != null) {
                        allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(allIssues, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);
        }
    }

    /**
     * Gets the current online version of a given issue and its source.
     * 
     * @param issueId
     *            the id of the issue to find the source.
     * @param user
     *            the user login to search the source and check if the user have acquired an account.
     * @param password
     *            the user password to connect to the portal.
     * @param issueAndSourceListener
     *            the callback's listener of the method.
     */
    public void getIssueAndSource(String issueId, String user, String password, final IssueAndSourceListener issueAndSourceListener) {
        getIssueAndSource(issueId, user, password, null, issueAndSourceListener);
    }

    /**
     * Gets the current online version of a given issue and its source.
     *
     * @param issueId
     *            the id of the issue to find the source.
     * @param user
     *            the user login to search the source and check if the user have acquired an account.
     * @param password
     *            the user password to connect to the portal.
     * @param accountConnectionType
     *            the type of the account with the given user login
     * @param issueAndSourceListener
     *            the callback's listener of the method.
     */
    public void getIssueAndSource(String issueId, String user, String password, AccountConnectionType accountConnectionType, final IssueAndSourceListener issueAndSourceListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        postDataMap.put("issueId", issueId);
        if (!TextUtils.isEmpty(user)) {
            postDataMap.put("email", user);
        }
        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }
        postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(issueId)) {
            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, postDataMap, null, new RequestCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    IssueInfo issueInfo = null;
                    SourceInfo sourceInfo = null;

                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        Map<String, Object> issueDataMap = (Map<String, Object>) response.getDataMap().get("issue");
                        issueInfo = new IssueInfo(issueDataMap);

                        Map<String, Object> sourceDataMap = (Map<String, Object>) issueDataMap.get("source");
                        sourceInfo = new SourceInfo(sourceDataMap);
                    }

                    if (issueAndSourceListener != null) {
                        issueAndSourceListener.onIssueAndSourceFinished(issueInfo, sourceInfo, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);
        } else {
            if (issueAndSourceListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError);
                issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
            }
        }
    }

    /**
     * Gets the current online version of a given issue and its source.
     * 
     * @param titleId
     *            the if of the title to find the source.
     * @param user
     *            the user login to search the source and check if the user have acquired an account.
     * @param password
     *            the user password to connect to the portal.
     * @param issueAndSourceListener
     *            the callback's listener of the method.
     */
    public void getIssueAndSourceForTitle(String titleId, String user, String password, final IssueAndSourceListener issueAndSourceListener) {
        getIssueAndSourceForTitle(titleId, user, null, password, issueAndSourceListener);
    }

    /**
     * Gets the current online version of a given issue and its source.
     *
     * @param titleId
     *            the if of the title to find the source.
     * @param user
     *            the user login to search the source and check if the user have acquired an account.
     * @param accountConnectionType
     *            the type of the account with the given user login
     * @param password
     *            the user password to connect to the portal.
     * @param issueAndSourceListener
     *            the callback's listener of the method.
     */
    public void getIssueAndSourceForTitle(String titleId, String user, AccountConnectionType accountConnectionType, String password, final IssueAndSourceListener issueAndSourceListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        postDataMap.put("titleId", titleId);
        if (!TextUtils.isEmpty(user)) {
            postDataMap.put("email", user);
        }
        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }
        postDataMap.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(titleId)) {
            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, postDataMap, null, new RequestCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    IssueInfo issueInfo = null;
                    SourceInfo sourceInfo = null;

                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        Map<String, Object> issueDataMap = (Map<String, Object>) response.getDataMap().get("issue");
                        issueInfo = new IssueInfo(issueDataMap);

                        Map<String, Object> sourceDataMap = (Map<String, Object>) issueDataMap.get("source");
                        sourceInfo = new SourceInfo(sourceDataMap);
                    }

                    if (issueAndSourceListener != null) {
                        issueAndSourceListener.onIssueAndSourceFinished(issueInfo, sourceInfo, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);
        } else {
            if (issueAndSourceListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError);
                issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
            }
        }
    }

    /**
     * Method to get all user purchased issues and return an array of {@link IssueInfo}
     * 
     * @param purchasedIssuesListener
     *            an {@link PurchasedIssuesListener} for the callback of this request.
     * @deprecated
     */
    @Deprecated
    public void getPurchasedIssues(final PurchasedIssuesListener purchasedIssuesListener) {
        getPurchasedIssues(-1, 0, new OnIssuesInfoRetrievedListener() {

            @Override
            public void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> dataInfos, ConnectionError error) {
                purchasedIssuesListener.onPurchasedIssuesFinished(issues, error);
            }
        });
    }

    /**
     * Gets the user purchased issues.
     * 
     * @param limit
     *            the number of max issues to retrieve.
     * @param offset
     *            the number of issues to skip.
     * @param onIssuesInfoRetrievedListener
     *            {@link OnIssuesInfoRetrievedListener}
     */
    public void getPurchasedIssues(int limit, int offset, final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        if (limit > 0) {
            postDataMap.put("limit", limit);
        }
        if (offset > 0) {
            postDataMap.put("offset", offset);
        }
        if (limit > 0 && offset <= 0) {
            postDataMap.put("offset", 0);
        }
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, postDataMap, postDataMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> purchasedIssues = new ArrayList<IssueInfo>();

                HashMap<String, Object> dataMap = response.getDataMap();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> issuesDataMap = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    HashMap<String, Object> issueInfoDataMap;

                    for (HashMap<String, Object> map : issuesDataMap) {
                        issueInfoDataMap = CollectionsUtils.optHashMapFromMap(map, "issue", null);
                        if (issueInfoDataMap != null) {
                            purchasedIssues.add(new IssueInfo(issueInfoDataMap));
                        }
                    }

                    dataMap.remove("issues");
                }

                if (onIssuesInfoRetrievedListener != null) {
                    onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(purchasedIssues, dataMap, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Gets the list of issues in the user library.
     * 
     * @param limit
     *            the max number of results to retrieve.
     * @param offset
     *            the number to skip in the result list.
     * @param displayInLibraryIssuesListener
     *            {@link DisplayInLibraryIssuesListener}
     */
    public void getUserLibrary(int limit, int offset, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        if (offset >= 0) {
            postDataDict.put("offset", offset);
        }
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> userLibraryIssues = new ArrayList<IssueInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");

                    IssueInfo issue;
                    for (HashMap<String, Object> issueData : issues) {
                        issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));

                        userLibraryIssues.add(issue);
                    }
                }

                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(userLibraryIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Gets the metadatas of the current account.
     * 
     * @param accountMetadatasListener
     *            {@link AccountMetadatasListener}
     */
    public void getAccountMetadatas(final AccountMetadatasListener accountMetadatasListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, postDataDict, postDataDict, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String metadata = null;

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    if (response.getDataMap() != null && response.getDataMap().containsKey("data") && response.getDataMap().get("data") != null && response.getDataMap().get("data") instanceof String) {
                        metadata = (String) response.getDataMap().get("data");
                    }
                }
                if (accountMetadatasListener != null) {
                    accountMetadatasListener.onAccountMetadatasRetrieved(response.getConnectionError(), metadata);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Remove a list of purchased issues from user library.
     * 
     * @param issueIds
     *            a list of String that contains issue ids.
     * @param displayInLibraryIssuesListener
     *            {@link DisplayInLibraryIssuesListener}.
     */
    public void removeIssuesFromUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Add a list of purchased issues to user library.
     * 
     * @param issueIds
     *            a list of String that contains issue ids.
     * @param displayInLibraryIssuesListener
     *            {@link DisplayInLibraryIssuesListener}.
     */
    public void addIssuesToUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Reset all user purchases.
     * 
     * @param listener
     *            {@link ResetPurchasesListener}
     */
    public void resetPurchases(final ResetPurchasesListener listener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, postDataDict, postDataDict, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (listener != null) {
                    listener.onResetPurchasesWithError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);

    }

    /**
     * Gets issues filtered by tokens, the tokens are words corresponding to title or description of issues.
     * 
     * @param searchTerm
     *            a string that contains or not multiple words.
     * @param searchIssuesListener
     *            {@link SearchIssuesListener}.
     */
    public void searchIssuesWithTerm(String searchTerm, final SearchIssuesListener searchIssuesListener) {
        checkIntegrety();

        StringTokenizer brutTokens = new StringTokenizer(searchTerm, " ");
        String tokens = "";
        int i = 0;

        while (brutTokens.hasMoreElements()) {
            String resultString = brutTokens.nextElement().toString();

            if (!StringUtils.isNullOrEmpty(resultString)) {
                if (i == 0) {
                    tokens = resultString;
                } else {
                    tokens = tokens + ";" + resultString;
                }
                i++;
            }
        }

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        if (!StringUtils.isNullOrEmpty(tokens)) {
            postDataDict.put("tokens", tokens);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> searchIssues = new ArrayList<IssueInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();

                    if (dataMap != null) {
                        if (dataMap.containsKey("issues")) {
                            ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) dataMap.get("issues");

                            if (issues != null) {
                                IssueInfo issue;
                                for (HashMap<String, Object> issueData : issues) {

                                    if (issueData.containsKey("issue")) {
                                        issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));

                                        if (issue != null) {
                                            searchIssues.add(issue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (searchIssuesListener != null) {
                    searchIssuesListener.onSearchIssuesFinished(searchIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);

    }

    /**
     * Gets the URL of image for an issue in a chosen type. See {@link ConnectionGlobals.IssueImageType} to choose an image type.
     * 
     * @param imageType
     *            the image type value. See {@link ConnectionGlobals.IssueImageType}.
     * @param issueId
     *            the id of the issue.
     * @return the url of the image of an issue.
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId) {
        return getImageUrlForIssue(imageType, issueId, new Point());
    }

    /**
     * Gets the URL of image for an issue in a chosen type. See {@link ConnectionGlobals.IssueImageType} to choose an image type.
     * 
     * @param imageType
     *            the image type value. See {@link ConnectionGlobals.IssueImageType}.
     * @param issueId
     *            the id of the issue.
     * @param size
     *            the max size of the image returned by the URL.
     * @return the url of the image of an issue.
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId, Point size) {
        String mediaType;
        String imgSize = "";

        switch (imageType) {
            case AFDPConnectionIssueImageThumb:
                mediaType = "thumbnail";
                break;
            case AFDPConnectionIssueImageMiniThumb:
                mediaType = "thumbnail/low";
                break;
            case AFDPConnectionIssueImagePreview:
                mediaType = "preview";
                break;
            case AFDPConnectionIssueImageSummary:
                mediaType = "summary";
                break;
            default:
                mediaType = "thumbnail";
                break;
        }

        if (size.x > 0 && size.y > 0) {
            imgSize = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
        }

        if (this._avePublishingMediaUrl != null && !this._avePublishingMediaUrl.endsWith("/")) {
            this._avePublishingMediaUrl += "/";
        }

        String imageURL = this._avePublishingMediaUrl + issueId + "/" + mediaType + "?format=png" + imgSize;

        return imageURL;
    }

    /**
     * Builds an image url with the desired imageId
     *
     * @param imageId
     *            the image identifier.
     * @return the image url directly downloadable.
     */
    public String getImageUrl(String imageId) {
        return getImageUrl(imageId, new Point());
    }

    /**
     * Builds an image url with the desired imageId and the size.
     *
     * @param imageId
     *            the image identifier.
     * @param size
     *            the size of the image returned by the server.
     * @return the image url directly downloadable.
     */
    public String getImageUrl(String imageId, Point size) {
        StringBuilder sb = new StringBuilder(getDefaultKyashuUrl());

        sb.append("?service=KS-AvePublishing&error=404&keepaspect=1&format=jpg&uselength=1&upscale=0");

        sb.append("&id=");
        sb.append(imageId);
        sb.append("&ratio_filter=0");

        if (size.x > 0 && size.y > 0) {
            sb.append("&width=");
            sb.append(size.x);
            sb.append("&height=");
            sb.append(size.y);
        }

        return sb.toString();
    }

    /**
     * Gets the image url for a {@link TitleInfo} passing by a title id.
     * 
     * @param titleId
     *            the title id.
     * @return the image url directly downloadable.
     */
    public String getImageUrlForTitle(String titleId) {
        return getImageUrlForTitle(titleId, new Point());
    }

    /**
     * Gets the image url for a {@link TitleInfo} passing by a title id.
     * 
     * @param titleId
     *            the title id.
     * @param size
     *            the size of the image returned by the server.
     * @return the image url directly downloadable.
     */
    public String getImageUrlForTitle(String titleId, Point size) {
        String imgSize = "";

        if (size.x > 0 && size.y > 0) {
            imgSize = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
        }

        if (!this._avePublishingMediaUrl.endsWith("/")) {
            this._avePublishingMediaUrl += "/";
        }

        String imageURL = this._avePublishingMediaUrl + "title/" + titleId + "?format=png" + imgSize;

        return imageURL;
    }

    /**
     * Gets the default media url.
     * 
     * @return the default media url.
     */
    private String getDefaultMediaUrl() {
        ConnectionGlobals.AFDPPortalType portalType = this._sharedDataHelper.getPortal();
        if (portalType == null) {
            portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
        }

        String imgUrl;
        if (portalType == ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark) {
            imgUrl = ConnectionHelper.AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL;

        } else {
            if (this._avePublishingCoreUrl.equals(ConnectionHelper.AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL)) {
                imgUrl = ConnectionHelper.AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL;
            } else {
                imgUrl = ConnectionHelper.AVEPUBLISHING_MEDIA_DEFAULT_URL;
            }

        }

        return imgUrl;
    }

    private String getDefaultKyashuUrl() {
        String kyashuUrlDebug = System.getProperty(ConnectionHelper.AVEPUBLISHING_KYASHU_URL_DEBUG);
        return StringUtils.isNullOrEmpty(kyashuUrlDebug) ? ConnectionHelper.AVEPUBLISHING_KYASHU_DEFAULT_URL : kyashuUrlDebug;
    }

    /**
     * Gets the current user(s) subscription(s) for a title and return an array of {@link ProductInfo}.
     * 
     * @param titleId
     *            the id of the title.
     * @param userSubscriptionsListener
     *            a {@link UserSubscriptionsListener} for the callback of this request.
     */
    public void getUserSubscriptionsForTitle(String titleId, final UserSubscriptionsListener userSubscriptionsListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, postDataMap, postDataMap, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<ProductInfo> allSubscriptions = new ArrayList<ProductInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("products");
                    ProductInfo product;
                    for (HashMap<String, Object> productData : products) {
                        product = new ProductInfo((HashMap<String, Object>) productData.get("product"));
                        allSubscriptions.add(product);
                    }
                }

                if (userSubscriptionsListener != null) {
                    userSubscriptionsListener.onUserSubscriptionsFinished((String) tagInfoMap.get("titleId"), allSubscriptions, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Gets the current user(s) subscription(s) and return an array of {@link ProductInfo}.
     * 
     * @param onApplicationUserSubscriptionsFinishedListener
     *            {@link OnApplicationUserSubscriptionsFinishedListener}.
     */
    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, postDataMap, null, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<ProductInfo> allSubscriptions = new ArrayList<ProductInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("products");
                    ProductInfo product;
                    for (HashMap<String, Object> productData : products) {
                        product = new ProductInfo((HashMap<String, Object>) productData.get("product"));
                        allSubscriptions.add(product);
                    }
                }

                if (onApplicationUserSubscriptionsFinishedListener != null) {
                    onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(allSubscriptions, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Adds a subscription to the current account.
     * 
     * @param subscriptionId
     *            the id of the subscription to add to the account.
     * @param titleId
     *            the id of the title.
     * @param onSubscriptionAddedListener
     *            an {@link OnSubscriptionAddedListener} for the callback of this request.
     */
    public void addSubscriptionToCurrentAccount(String subscriptionId, String titleId, String receipt, final String signature, final String apiVersion, final boolean isSandboxMode,
            final OnSubscriptionAddedListener onSubscriptionAddedListener) {
        checkIntegrety();

        String receiptToSend = this._sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("titleId", titleId);
        postDataDict.put("receipt", receiptToSend);
        postDataDict.put("productId", subscriptionId);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("titleId", titleId);
        tagInfoMap.put("productId", subscriptionId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, postDataDict, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String titleID = "";
                String subscriptionsID = "";

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    titleID = (String) tagInfoMap.get("titleId");
                    subscriptionsID = (String) tagInfoMap.get("productId");
                }

                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(titleID, subscriptionsID, response.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    public void restoreTransaction(String receipt, final String signature, String payload, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener onTransactionRestoredListener) {
        checkIntegrety();

        String receiptToSend = this._sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("receipt", receiptToSend);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("payload", payload);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, postDataDict, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String payload = (String) tagInfoMap.get("payload");

                if (onTransactionRestoredListener != null) {
                    onTransactionRestoredListener.onTransactionRestored(response.getConnectionError(), payload);
                }
            }
        });

        executeSessionTask(requestTask);

    }

    /**
     * Redeems a voucher code for the current account.
     * 
     * @param voucherCode
     *            the voucher code.
     * @param onUserVoucherListener
     *            {@link VoucherListener}
     */
    public void useVouncherCode(final String voucherCode, final VoucherListener onUserVoucherListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("code", voucherCode);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, postDataMap, postDataMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(voucherCode, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Returns all the featured items defined for the given key. The key must be one configured on the server.
     * 
     * @param key
     *            the key for featured item, null for "phone" or "tablet" depending on the device.
     * @param locale
     *            the expected locale of the content.
     * @param onConnectionHelperFeaturedItemsListener
     *            {@link OnConnectionHelperFeaturedItemsListener}
     */
    public void getFeaturedItemsWithKey(String key, String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {

        if (StringUtils.isNullOrEmpty(key)) {
            if (DeviceUtils.getDeviceType(this._context) == DeviceUtils.DeviceType.PHONE) {
                key = "phone";
            } else {
                key = "tablet";
            }
        }

        if (StringUtils.isNullOrEmpty(locale)) {
            locale = Locale.getDefault().getLanguage();
        }

        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, postDataMap, null, new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<FeaturedItem> featuredItemsList = new ArrayList<FeaturedItem>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    FeaturedItem featured;
                    
                    List<HashMap<String, Object>> entries = (List<HashMap<String, Object>>) response.getDataMap().get("entries");
                    
                    if (entries != null && entries.size() > 0) {
                        
                        for (HashMap<String, Object> entry : entries) {
        
                            featured = new FeaturedItem(_context, entry);
        
                            if (featured != null) {
                                featuredItemsList.add(featured);
                            }
                        }
                    }
                }

                if (onConnectionHelperFeaturedItemsListener != null) {
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(featuredItemsList, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /*
     * SendHTTP Request (HELPER)
     */

    /**
     * Sends the HTTP request with the POST parameters.
     * 
     * @param postDataMap
     *            the POST parameters dictionary.
     * @return the {@link ConnectionResponse} associated to this request.
     */
    private ConnectionResponse sendHTTPRequest(HashMap<String, String> postDataMap) {
        HTTPRequest httpRequest = new HTTPRequest(this._avePublishingCoreUrl, AsyncHTTPRequest.HTTPRequestMethodType.POST, postDataMap);
        httpRequest.connect();

        return parseResponse(httpRequest);
    }

    /**
     * Parses the result of an HTTP request and decrypts its data.
     * 
     * @param httpRequest
     *            the executed HTTP request.
     * @return the {@link ConnectionResponse} associated to this request.
     */
    public ConnectionResponse parseResponse(HTTPRequest httpRequest) {
        ConnectionResponse response = new ConnectionResponse();

        if (httpRequest.isSuccess()) {
            String serverResponse = httpRequest.getResponseResult();
            HashMap<String, Object> resultDict = parseJsonServerResponse(serverResponse);

            int status = -1;
            String message = (String) resultDict.get("message");
            JSONObject jsonDataObject = (JSONObject) resultDict.get("data");
            try {
                status = Integer.parseInt((String) resultDict.get("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            ConnectionError connectionError = ConnectionErrorFactory.getInstance(this._context).getError(ConnectionErrorType.getConnectionErrorType(status));
            connectionError.setAditionalMessage(message);

            HashMap<String, Object> dataMapEncrypted = null;
            HashMap<String, Object> dataMapDecrypted = null;

            try {
                if (status == ConnectionErrorType.NoError.getConnectionError() && jsonDataObject != null) {

                    dataMapEncrypted = this._sharedDataHelper.dictionaryWithJSONString(jsonDataObject.toString());

                    // Récupération des données
                    String dataDecrypted = this._sharedDataHelper.stringWithDataDictionary(dataMapEncrypted);

                    dataMapDecrypted = this._sharedDataHelper.dictionaryWithJSONString(dataDecrypted);
                }

                response.setEncryptedDataMap(dataMapEncrypted);
                response.setDecryptedDataMap(dataMapDecrypted);
                response.setConnectionError(connectionError);
            } catch (Exception e) {
                e.printStackTrace();

                response.setConnectionError(ConnectionErrorFactory.getInstance(this._context).getError(ConnectionErrorType.DecodedResponseError));
            }

        } else {
            if (httpRequest.getError() == HTTPRequest.ERROR_TIMEOUT) {
                response.setConnectionError(ConnectionErrorFactory.getInstance(this._context).getError(ConnectionErrorType.TimeOutError));
            } else if (httpRequest.getError() == HTTPRequest.ERROR_MALFORMED_URL || httpRequest.getError() == HTTPRequest.ERROR_PARAMETER_POST) {
                response.setConnectionError(ConnectionErrorFactory.getInstance(this._context).getError(ConnectionErrorType.BadParameterError));
            } else {
                response.setConnectionError(ConnectionErrorFactory.getInstance(this._context).getError(ConnectionErrorType.ServerError));
            }
        }

        return response;

    }

    /**
     * Builds the URL request.
     * 
     * @param uRL
     *            the default URL.
     * @param args
     *            the POST parameters.
     * @return the URL with the parameters appended.
     */
    private String getURLRequest(String uRL, HashMap<String, String> args) {
        String output = uRL;
        if ((args != null) && !args.isEmpty()) {
            output += "?";
            int argPos = 0;
            for (final Iterator<String> it = args.keySet().iterator(); it.hasNext();) {
                final String key = it.next();

                if (argPos != 0) {
                    output += "&";
                }

                output += key + "=" + args.get(key);

                argPos++;
            }
        }

        return output;
    }

    /*
     * Certificat.aveapp business
     */

    /**
     * Gets the openUDID of the device.
     * 
     * @param context
     *            the context.
     * @return the UDID
     */
    private static String getOpenUDID(Context context) {
        return DeviceUtils.getOpenUDID(context);
    }

    /**
     * Check if the certificate file exists at the given path, or if the default certificat.aveapp is on the classpath.
     * 
     * @return <b>true</b> if the certificate file is found, <b>false</b> otherwise.
     */
    protected final static boolean canFindCertificate(String path) {
        boolean result;
        if (path != null && !path.equals("")) {
            File certificateFile = new File(path);

            result = certificateFile.exists();
        } else {
            URL url = ConnectionHelper.class.getClassLoader().getResource(CERTIFICATE_DEFAULT_LOCATION);

            if (url != null) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    private static InputStream getCertificateInputStream(Context c, String certificatePath) {
        InputStream myInput = null;

        if (certificatePath != null) {

            File certificateFile = new File(certificatePath);

            if (certificateFile.exists()) {
                try {
                    myInput = new FileInputStream(certificateFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            myInput = ResourceUtils.getInputStream(c, ConnectionHelper.class, CERTIFICATE_DEFAULT_LOCATION);
        }

        return myInput;
    }

    /**
     * Encrypts or decrypts using AES.
     * 
     * @param mode
     *            ENCRYPT_MODE or DECRYPT_MODE.
     * @param entree
     *            the input data.
     * @param cle_aes
     *            the secret key.
     * @return the processed data, null on failure.
     */
    private static byte[] chiffrement_sym(int mode, byte[] entree, SecretKey cle_aes) {
        byte[] ciphertext = null;

        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, cle_aes);
            ciphertext = c.doFinal(entree);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ciphertext;
    }

    /**
     * Parse the server Json response and store the corresponding status and message fields. Returns a map associated.
     * 
     * @param response
     *            the response string of the server
     * @return a map associated with the stored values
     */
    protected static HashMap<String, Object> parseJsonServerResponse(String response) {
        HashMap<String, Object> output = new HashMap<String, Object>();
        JSONObject jsonObject = null;
        JSONObject jsonResultObject = null;
        JSONObject jsonDataObject = null;

        try {
            jsonObject = new JSONObject(response);

        } catch (JSONException e) {
            Log.e(LOG_TAG, " server response : " + e.toString());
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                jsonResultObject = jsonObject.getJSONObject("result");

            } catch (JSONException e) {
                Log.e(LOG_TAG, " server response : can't parse result from json.  " + e.toString());
                e.printStackTrace();
            }
        }

        try {
            if (jsonObject != null && jsonObject.has("data")) {
                jsonDataObject = jsonObject.getJSONObject("data");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, " server response :  can't parse data from json. " + e.toString());
            e.printStackTrace();
        }

        int status = -1;
        String message = null;
        if (jsonResultObject != null) {
            try {
                status = jsonResultObject.getInt("status");
                message = jsonResultObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        output.put("status", String.valueOf(status));
        output.put("message", message);
        output.put("data", jsonDataObject);

        return output;
    }

    /**
     * Gets a String array from a JsonArray.
     * 
     * @param jsonArray
     *            the JsonArray object to use to create the String array.
     * @return the String array corresponding the input JsonArray.
     */
    private static ArrayList<String> arrayFromJsonArray(JsonArray jsonArray) {
        ArrayList<String> result = new ArrayList<String>();
        if (jsonArray != null) {
            int len = jsonArray.size();
            for (int i = 0; i < len; i++) {

                result.add(jsonArray.get(i).toString());
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Gets a Map from a JsonObject.
     * 
     * @param jsonObject
     *            the JsonObject used to create the Map.
     * @return the Map corresponding the input JsonObject.
     */
    protected static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        for (Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            map.put(key, getValueFromJsonElement(value));
        }

        return map;
    }

    /**
     * Gets a Map from a JsonArray to be paired with a "issues" key.
     * 
     * @param jsonArray
     *            the JsonArray used to create the Map.
     * @return the Map who contains in the key "issues", all values of the JsonArray.
     */
    protected static HashMap<String, Object> createMapFromJsonArray(JsonArray jsonArray) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("issues", getValueFromJsonElement(jsonArray));

        return map;
    }

    /**
     * Gets a Map from a String to be paired with a "data" key.
     * 
     * @param string
     *            the String used to create the Map.
     * @return the Map who contains in the key "data", the String value.
     */
    protected static HashMap<String, Object> createMapFromNotJsonObject(String string) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("data", string);

        return map;
    }

    /**
     * Gets a value from a Json Element. See the conversion table for know what it will return.
     * 
     * @param jsonElement the Json Element form which the value will be get.
     * @return Object returned by this method corresponding to :
     *         <center>
     *         <table border="1" width="100%" cellpadding="3">
     *         <thead>
     *         <tr bgcolor="#ccccff">
     *         <th align="left" colspan="1">Json Type</th>
     *         <th align="left" colspan="1">Object type</th>
     *         </tr>
     *         </thead> <tbody>
     *         <tr>
     *         <td>isJsonObject()</td>
     *         <td>HashMap<String, Object></td>
     *         </tr>
     *         <tr>
     *         <td>isJsonArray()</td>
     *         <td>ArrayList<Object></td>
     *         </tr>
     *         <tr>
     *         <td>isJsonNull()</td>
     *         <td>null</td>
     *         </tr>
     *         <tr>
     *         <td>isJsonBoolean()</td>
     *         <td>Boolean</td>
     *         </tr>
     *         <tr>
     *         <td>isJsonStringOrNumber()
     *         <td>
     *         <td>String</td>
     *         </tr>
     *         <tr>
     *         <td>
     *         <td>BigInteger</td>
     *         </tr>
     *         <tr>
     *         <td>
     *         <td>BigDecimal</td>
     *         </tr>
     *         </tbody>
     *         </table>
     *         </center>
     */
    private static Object getValueFromJsonElement(JsonElement jsonElement) {
        Object o;

        if (jsonElement.isJsonObject()) {
            o = ConnectionHelper.createMapFromJsonObject(jsonElement.getAsJsonObject());
        } else if (jsonElement.isJsonArray()) {
            JsonArray array = jsonElement.getAsJsonArray();
            ArrayList<Object> list = new ArrayList<Object>(array.size());

            for (JsonElement element : array) {
                list.add(getValueFromJsonElement(element));
            }

            o = list;
        } else if (jsonElement.isJsonNull()) {
            o = null;
        } else {
            // isJsonPrimitive() -> isJsonNumber()
            // isJsonPrimitive() -> isJsonString()
            // isJsonPrimitive() -> isBoolean()

            JsonPrimitive p = jsonElement.getAsJsonPrimitive();
            if (p.isBoolean()) {
                o = p.getAsBoolean();
            } else if (p.isString()) {
                o = p.getAsString();
            } else {
                String s = p.getAsString();
                try {
                    o = new BigInteger(s);
                } catch (NumberFormatException e) {
                    o = new BigDecimal(s);
                }
            }
        }

        return o;
    }

    /*
     * Device Information METHOD
     */

    /**
     * Gets the screen density category used in the naming of the resources directories.
     * 
     * @param c
     *            the context.
     * @return the category : ldpi, mdpi, hdpi, xhdpi.
     */
    protected static String getDeviceDensity(Context c) {

        String deviceDensity;
        int density = DeviceUtils.getDensity(c);

        if (density < 141) {
            deviceDensity = "ldpi";
        } else if (density >= 141 && density < 181) {
            deviceDensity = "mdpi";
        } else if (density >= 181 && density < 271) {
            deviceDensity = "hdpi";
        } else if (density >= 271) {
            deviceDensity = "xhdpi";
        } else {
            deviceDensity = "hdpi";
        }

        return deviceDensity;
    }

    /**
     * Gets the screen size category used in the naming of the resources directories.
     * 
     * @param c
     *            the context.
     * @return the category : small, normal, large, xlarge, 2xlarge.
     */
    protected static String getDeviceSizeType(Context c) {
        String deviceSizeType = "";

        Point screenSize = DeviceUtils.getDisplaySize(c);
        double screenDensity = DeviceUtils.getDensity(c);

        double diagonal = Math.sqrt((screenSize.x * screenSize.x) + (screenSize.y * screenSize.y)) / screenDensity;

        if (diagonal < 3.0) {
            deviceSizeType = "small";
        } else if (diagonal >= 3.0 && diagonal < 5.0) {
            deviceSizeType = "normal";
        } else if (diagonal >= 5.0 && diagonal < 7.0) {
            deviceSizeType = "large";
        } else if (diagonal >= 7.0 && diagonal < 11.0) {
            deviceSizeType = "xlarge";
        } else if (diagonal >= 11.0) {
            deviceSizeType = "2xlarge";
        } else {
            deviceSizeType = "normal";
        }

        return deviceSizeType;
    }

    /**
     * Saves a string value in the shared preferences.
     * 
     * @param key
     *            string key indexing the value to save.
     * @param value
     *            value to save as String.
     */
    public void saveToSharedPreference(String key, String value) {
        SharedPreferences sharedPrefs = this._context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.commit();
    }

    /**
     * Loads a string value from the shared preferences.
     * 
     * @param key
     *            string key indexing the value.
     * @param defValue
     *            value returned when the key is missing.
     * @return the stored value, or defValue.
     */
    public String loadFromSharedPreferences(String key, String defValue) {
        SharedPreferences sharedPrefs = this._context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String loadedString = sharedPrefs.getString(key, defValue);

        return loadedString;
    }

    /*
     * AsyncTask implementation.
     */

    /**
     * The AsyncDPRequestTask is used to send asynchronously a request to the server.
     */
    private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {
        private AFDPConnectionRequest _requestID;
        private HashMap<String, Object> _postDataMap;
        private HashMap<String, Object> _tagInfoMap;
        private RequestCallback _callback;
        private boolean _onlyBuildURL;

        private int _numberAttemptsToSend;

        /**
         * @param requestID
         *            the id of the request.
         * @param postDataMap
         *            the POST parameters.
         * @param tagInfoMap
         *            an dictionary with information useful for the callback.
         * @param callback
         *            the method called when the request has been processed.
         */
        public AsyncDPRequestTask(AFDPConnectionRequest requestID, HashMap<String, Object> postDataMap, HashMap<String, Object> tagInfoMap, RequestCallback callback) {
            this._requestID = requestID;
            this._postDataMap = postDataMap;
            this._tagInfoMap = tagInfoMap;
            this._callback = callback;
            this._onlyBuildURL = false;

            this._numberAttemptsToSend = 0;

            if (this._postDataMap == null) {
                this._postDataMap = new HashMap<String, Object>();
            }

            if (this._tagInfoMap == null) {
                this._tagInfoMap = new HashMap<String, Object>();
            }
        }

        /**
         * Sets a flag to true when the request must only build the URL String.
         */
        public void setOnlyBuildURL(boolean onlyBuildURL) {
            this._onlyBuildURL = onlyBuildURL;
        }

        public void setNumberAttemptsToSend(int numberAttemptsToSend) {
            this._numberAttemptsToSend = numberAttemptsToSend;
        }

        public int getNumberAttemptsToSend() {
            return this._numberAttemptsToSend;
        }

        @Override
        protected ConnectionResponse doInBackground(Void... params) {
            this._tagInfoMap.put(TAG_INFO_MAP_SESSION_ID, ConnectionHelper.this._sessionId);

            ConnectionResponse responseResult = new ConnectionResponse();
            responseResult.setConnectionError(ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(ConnectionErrorType.ActionFailedError));

            if (ConnectionHelper.this._sharedDataHelper.isready()) {

                boolean requestAuthorized = true;

                if (!StringUtils.isNullOrEmpty(ConnectionHelper.this._sessionId)) {

                    RequestType requestType = ConnectionHelper.this.mapRequest.get(this._requestID);

                    if (requestType != null) {
                        HashMap<String, Object> postDataRequestSession = new HashMap<String, Object>();
                        postDataRequestSession.put("uid", ConnectionHelper.getOpenUDID(ConnectionHelper.this._context));

                        if (!StringUtils.isNullOrEmpty(requestType.pattern)) {
                            postDataRequestSession.put("pattern", requestType.pattern);
                        }

                        if (!StringUtils.isNullOrEmpty(requestType.service)) {
                            postDataRequestSession.put("service", requestType.service);
                        }

                        if (!StringUtils.isNullOrEmpty(ConnectionHelper.this._sessionId)) {
                            postDataRequestSession.put("token", ConnectionHelper.this._sessionId);
                        }

                        if (this._postDataMap != null) {
                            this._postDataMap.putAll(postDataRequestSession);
                        }

                    } else {
                        requestAuthorized = false;
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(ConnectionErrorType.BadParameterError));
                    }

                } else if (AFDPConnectionRequest.isSessionRequest(this._requestID)) {

                    requestAuthorized = false;
                    responseResult.setConnectionError(ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(ConnectionErrorType.NoSessionError));
                    if (ConnectionHelper.LOG_ENABLE) {
                        Log.e(LOG_TAG, "Request not send, no session found.");
                    }
                }

                if (requestAuthorized) {
                    String encryptedData = ConnectionHelper.this._sharedDataHelper.encodeStringWithInfo(this._postDataMap);

                    String appCertificate = ConnectionHelper.this._sharedDataHelper.getAppCertificate();

                    String realApplicationBundleId = ConnectionHelper.this._context.getPackageName();

                    if (!StringUtils.isNullOrEmpty(ConnectionHelper.PACKAGE_DEBUG)) {
                        realApplicationBundleId = ConnectionHelper.PACKAGE_DEBUG;
                    }

                    if (appCertificate != null && realApplicationBundleId.contentEquals(appCertificate)) {

                        HashMap<String, String> postDataWithEncryptiondMap = new HashMap<String, String>();
                        postDataWithEncryptiondMap.put("appCertificate", appCertificate);
                        postDataWithEncryptiondMap.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
                        postDataWithEncryptiondMap.put("locale", Locale.getDefault().getLanguage());
                        postDataWithEncryptiondMap.put("country", Locale.getDefault().getCountry());
                        postDataWithEncryptiondMap.put("data", encryptedData);
                        postDataWithEncryptiondMap.put("version", ConnectionGlobals.DPCONNECTION_VERSION);

                        if (ConnectionHelper.LOG_ENABLE) {
                            Log.v(LOG_TAG, "appCertificate : " + appCertificate);
                            Log.v(LOG_TAG, "deviceId : " + ConnectionGlobals.MARKET_TYPE_ID);
                            Log.v(LOG_TAG, "locale : " + Locale.getDefault().getLanguage());
                            Log.v(LOG_TAG, "country : " + Locale.getDefault().getCountry());
                            Log.v(LOG_TAG, "data : " + encryptedData);
                            Log.v(LOG_TAG, "version : " + ConnectionGlobals.DPCONNECTION_VERSION);
                        }

                        if (!this._onlyBuildURL) {

                            if (Internet.checkInternetConnection(ConnectionHelper.this._context)) {

                                responseResult = sendHTTPRequest(postDataWithEncryptiondMap);
                            } else {
                                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(
                                        ConnectionErrorType.NoConnectionError));
                                if (ConnectionHelper.LOG_ENABLE) {
                                    Log.e(LOG_TAG, "Request not send, internet is unavailable.");
                                }
                            }
                        }
                        String urlFinal = getURLRequest(ConnectionHelper.this._avePublishingCoreUrl, postDataWithEncryptiondMap);
                        responseResult.setURLRequest(urlFinal);
                        if (ConnectionHelper.LOG_ENABLE) {
                            Log.e(LOG_TAG, urlFinal);
                        }
                    } else {
                        ConnectionError connectionError = ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(ConnectionErrorType.BadApplicationError);

                        String applicationBundleRequestInfo = "\n" + realApplicationBundleId + " \n" + appCertificate;
                        connectionError.setAditionalMessage(applicationBundleRequestInfo);
                        responseResult.setConnectionError(connectionError);
                    }
                }
            } else {
                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(ConnectionHelper.this._context).getError(ConnectionErrorType.MissingInitializationError));
                if (ConnectionHelper.LOG_ENABLE) {
                    Log.e(LOG_TAG, " DataHelper is not ready.");
                }
            }

            return responseResult;
        }

        @Override
        protected void onPostExecute(ConnectionResponse response) {
            RequestType requestType = ConnectionHelper.this.mapRequest.get(this._requestID);
            if (requestType == null) {
                requestType = new RequestType("Unknow", "Unknow");
            }
            if (ConnectionHelper.LOG_ENABLE) {
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    Log.e(LOG_TAG, " Request type (" + requestType.service + ", " + requestType.pattern + ") sent successfully.");
                } else {
                    Log.e(LOG_TAG, " Request type (" + requestType.service + ", " + requestType.pattern + ") not sent successfully (" + response.getConnectionError().getMessage()
                            + ")");
                }
            }
            if (AFDPConnectionRequest.isSessionRequest(this._requestID)
                    && (response.getConnectionError().getType() == ConnectionErrorType.NoServerConnectionError || response.getConnectionError().getType() == ConnectionErrorType.NoSessionError)
                    && this._numberAttemptsToSend == 0) {

                ConnectionHelper.this.closeSession();

                AsyncDPRequestTask requestTaskClone = new AsyncDPRequestTask(this._requestID, this._postDataMap, this._tagInfoMap, this._callback);

                requestTaskClone.setNumberAttemptsToSend(this.getNumberAttemptsToSend() + 1);
                ConnectionHelper.this.executeSessionTask(requestTaskClone);
            } else {
                super.onPostExecute(response);
                if (!String.valueOf(this._tagInfoMap.get(TAG_INFO_MAP_SESSION_ID)).contentEquals(String.valueOf(ConnectionHelper.this._sessionId))) {
                    Log.w(LOG_TAG, " SessionID changed on request type (" + requestType.service + ", " + requestType.pattern + ") result !");
                } else {
                    if (this._callback != null) {
                        this._callback.processResponse(this._tagInfoMap, response);
                    }
                }
            }
        }
    }

    /*
     * C implementation
     */

    /**
     * Call the C implementation of the (dataDictionaryWithString) on multiple platforms
     * 
     * @param serverKey
     *            the server certificate key
     * @param applicationKey
     *            the user application key
     * @param key
     *            the json
     * @return An Object array containing the encrypt data, envKey and key
     */
    private static native Object[] dataDictionaryWithString(String serverKey, String applicationKey, String key);

    /**
     * Call the C implementation of the (stringWithDataDictionary) on multiple platforms
     * 
     * @param serverKey
     *            the server certificate key
     * @param applicationKey
     *            the user application key
     * @param key
     *            the crypt data
     * @param crypt
     *            the crypted data
     * @param envKey
     *            the envelope key
     * @return the decrypted String
     */
    private static native String stringWithDataDictionary(String serverKey, String applicationKey, byte[] key, byte[] crypt, byte[] envKey);

    private final Map<AFDPConnectionRequest, RequestType> mapRequest = new HashMap<AFDPConnectionRequest, ConnectionHelper.RequestType>() {
        private static final long serialVersionUID = 2631930917429087926L;
        {
            put(AFDPConnectionRequest.AFDPConnectionRequestConnect, new RequestType("hello", null));
            put(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, new RequestType("account", "create"));
            put(AFDPConnectionRequest.AFDPConnectionRequestChangeInfo, new RequestType("account", "set"));
            put(AFDPConnectionRequest.AFDPConnectionRequestGetInfo, new RequestType("account", "get"));
            put(AFDPConnectionRequest.AFDPConnectionRequestForgotPassword, new RequestType("account", "forgotPassword"));
            put(AFDPConnectionRequest.AFDPConnectionRequestLookUp, new RequestType("account", "lookup"));
            put(AFDPConnectionRequest.AFDPConnectionRequestLink, new RequestType("account", "link"));
            put(AFDPConnectionRequest.AFDPConnectionRequestUnlink, new RequestType("account", "unlink"));
            put(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, new RequestType("account", "clean"));
            put(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, new RequestType("account", "getMetadata"));

            put(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, new RequestType("notification", "subscribe"));
            put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, new RequestType("notification", "update_channel"));
            put(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, new RequestType("notification", "unsubscribe"));
            put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, new RequestType("notification", "update_location"));

            put(AFDPConnectionRequest.AFDPConnectionRequestCategories, new RequestType("category", "getAll"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, new RequestType("category", "getContent"));

            put(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, new RequestType("issue", "add"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssues, new RequestType("issue", "getAll"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, new RequestType("issue", "getByIds"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, new RequestType("issue", "getSource"));
            put(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, new RequestType("issue", "getAllAcquired"));
            put(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, new RequestType("issue", "getUserLibrary"));
            put(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, new RequestType("issue", "addInUserLibrary"));
            put(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, new RequestType("issue", "removeFromUserLibrary"));
            put(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, new RequestType("issue", "selectIssue"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, new RequestType("issue", "getWithSimpleQuery"));
            put(AFDPConnectionRequest.AFDPConnectionRequestSearch, new RequestType("issue", "search"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, new RequestType("issue", "getIssueAndSource"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, new RequestType("issue", "getIssueAndSourceForTitle"));

            put(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, new RequestType("featuredItems", "get"));

            put(AFDPConnectionRequest.AFDPConnectionRequestTitles, new RequestType("title", "getAll"));
            put(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, new RequestType("title", "getAllCurrentSubscriptions"));
            put(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, new RequestType("title", "subscribe"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueThumb, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssuePreview, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueSummary, new RequestType("issue", "getMedia"));

            put(AFDPConnectionRequest.AFDPConnectionRequestStats, new RequestType("addStats", "data"));

            put(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, new RequestType("purchase", "restore"));
            put(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, new RequestType("purchase", "getUserSubscriptions"));
            
            put(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, new RequestType("voucher", "redeem"));
            
        }
    };

    /**
     * Loads the native dpconnect library.
     */
    static {
        System.loadLibrary("dpconnect");
    }

    private class RequestType {
        public final String pattern;
        public final String service;

        public RequestType(String pattern, String service) {
            super();
            this.pattern = pattern;
            this.service = service;
        }
    }

    /**
     * Reads the certificate and encrypts or decrypts the exchanged data.
     */
    private class DataHelper {

        private static final String AVE_SERVER_KEY = "avepublishing.com";
        private static final String QUARK_SERVER_KEY = "Quark App Studio";

        private final static String COMMON = "COMMON_KEY_PLACEHOLDER_COMMON_KEY_PLACEHOLDER";

        private final static int KEY_SIZE_AES256 = 32;

        private AFDPPortalType _portalType;
        
        private Gson _jsonParser;

        private CertificateInfo _certificateInfo;


        private DataHelper() {
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            this._jsonParser = builder.create();
            this._certificateInfo = null;
        }

        private boolean isready() {
            return this._certificateInfo != null;
        }

        private String buildFinalReceipt(String receipt, String signature, String apiVersion, boolean isSandboxMode) {
            String finalReceipt = "";

            if (!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature)) {
                Map<String, String> info = new HashMap<String, String>();

                if (!TextUtils.isEmpty(receipt)) {
                    info.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
                }
                if (!TextUtils.isEmpty(signature)) {
                    info.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
                }
                if (!TextUtils.isEmpty(apiVersion)) {
                    info.put("version", apiVersion);
                }
                if (isSandboxMode) {
                    info.put("sandbox", String.valueOf(isSandboxMode));
                }

                finalReceipt = this._jsonParser.toJson(info);
            }

            return finalReceipt;
        }

        /**
         * Basic initialisation for AFDPConnection lib.
         * 
         * @param c
         *            the application context.
         * @throws CertificateNotFoundException
         *             if the certificate.aveapp is not found.
         */
        private void init(Context c) throws CertificateNotFoundException {
            initWithPath(c, null);
        }

        /**
         * Basic initialization for AFDPConnection lib from a given certificate's file path
         * 
         * @param c
         *              the application context.
         * @param certificatePath
         *              file path to the certificate
         * @throws CertificateNotFoundException
         *             if the certificate.aveapp is not found.
         */
        private void initWithPath(Context c, String certificatePath) throws CertificateNotFoundException {

            InputStream myInput = getCertificateInputStream(c, certificatePath);

            CertificateParser certificateParser = new CertificateParser(null);
            certificateParser.parseDocument(myInput);

            CertificateInfo certificateInfoCrypted = certificateParser.getCertificateInfo();

            if (certificateInfoCrypted != null) {

                CertificateInfo certificateInfoDecrypted = certificateParser.createEmptyCertificateInfo();

                if (!TextUtils.isEmpty(certificateInfoCrypted.getPortal())) {

                    byte[] portalData = Base64.decode(certificateInfoCrypted.getPortal(), Base64.NO_WRAP);

                    String portalString = stringWithData(portalData);

                    certificateInfoDecrypted.setPortal(portalString);

                    if (portalString != null && portalString.contentEquals(QUARK_SERVER_KEY)) {
                        this._portalType = AFDPPortalType.AFDPPortalTypeQuark;
                    } else if (portalString != null && portalString.contentEquals(AVE_SERVER_KEY)) {
                        this._portalType = AFDPPortalType.AFDPPortalTypeAVE;
                    } else {
                        this._portalType = AFDPPortalType.AFDPPortalTypeAVE;
                    }
                } else {
                    this._portalType = AFDPPortalType.AFDPPortalTypeAVE;
                }

                // Get Core URL
                byte[] accesssCoreUrl = Base64.decode(certificateInfoCrypted.getAccessCoreUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessCoreUrl(stringWithData(accesssCoreUrl));

                // Get Media URL
                byte[] accessMediaUrl = Base64.decode(certificateInfoCrypted.getAccessMediaUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMediaUrl(stringWithData(accessMediaUrl));

                // Get Mode
                byte[] accessMode = Base64.decode(certificateInfoCrypted.getAccessMode(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMode(stringWithData(accessMode));

                // Get Access Portal URL
                byte[] accessPortalUrl = Base64.decode(certificateInfoCrypted.getAccessPortalUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessPortalUrl(stringWithData(accessPortalUrl));

                // Get Application key
                byte[] applicationKey = Base64.decode(certificateInfoCrypted.getApplicationKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setApplicationKey(stringWithData(applicationKey));

                // Get ServerKey
                byte[] serverKey = Base64.decode(certificateInfoCrypted.getServerKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setServerKey(stringWithData(serverKey));

                // Get ApplicationDetailsInfo
                ApplicationDetailsInfo applicationDetailsCrypted;
                for (int i = 0, l = certificateInfoCrypted.getApplicationDetailInfo().size(); i < l; i++) {

                    applicationDetailsCrypted = certificateInfoCrypted.getApplicationDetailInfo().get(i);

                    ApplicationDetailsInfo applicationDetailsUncrypted = certificateParser.createEmptyApplicationDetailsInfo();

                    byte[] bundleId = Base64.decode(applicationDetailsCrypted.getBundleId(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setBundleId(stringWithData(bundleId));

                    byte[] iconUrl = Base64.decode(applicationDetailsCrypted.getIconUrl(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setIconUrl(stringWithData(iconUrl));

                    byte[] name = Base64.decode(applicationDetailsCrypted.getName(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setName(stringWithData(name));

                    // Get ApplicationLicence

                    ApplicationLicenceInfo applicationLicenceInfoCrypted;
                    for (int j = 0, m = applicationDetailsCrypted.getApplicationLicencesInfo().size(); j < m; j++) {

                        applicationLicenceInfoCrypted = applicationDetailsCrypted.getApplicationLicencesInfo().get(j);
                        ApplicationLicenceInfo applicationLicenceInfoUncrypted = certificateParser.createEmptyApplicationLicenceInfo();

                        byte[] sku = Base64.decode(applicationLicenceInfoCrypted.getSku(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setSku(stringWithData(sku));

                        byte[] startDate = Base64.decode(applicationLicenceInfoCrypted.getStartDate(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setStartDate(stringWithData(startDate));

                        applicationDetailsUncrypted.addApplicationLicencesInfo(applicationLicenceInfoUncrypted);
                    }

                    certificateInfoDecrypted.addApplicationDetailInfo(applicationDetailsUncrypted);
                }

                this._certificateInfo = certificateInfoDecrypted;

                if (StringUtils.isNullOrEmpty(System.getProperty(ConnectionHelper.AVEPUBLISHING_URL_DEBUG))) {
                    if (!StringUtils.isNullOrEmpty(this._certificateInfo.getAccessCoreUrl())) {
                        ConnectionHelper.this._avePublishingCoreUrl = this._certificateInfo.getAccessCoreUrl();

                        if (LOG_ENABLE) {
                            Log.i(LOG_TAG, "CoreURL set with certificat.aveapp URL : " + ConnectionHelper.this._avePublishingCoreUrl);
                        }
                    } else {
                        ConnectionHelper.this._avePublishingCoreUrl = ConnectionHelper.AVEPUBLISHING_CORE_DEFAULT_URL;

                        if (LOG_ENABLE) {
                            Log.w(LOG_TAG, "CoreURL set with default URL : " + ConnectionHelper.this._avePublishingCoreUrl);
                        }
                    }
                } else {
                    ConnectionHelper.this._avePublishingCoreUrl = System.getProperty(ConnectionHelper.AVEPUBLISHING_URL_DEBUG);

                    if (LOG_ENABLE) {
                        Log.i(LOG_TAG, "CoreURL set with the override value : " + ConnectionHelper.this._avePublishingCoreUrl);
                    }
                }

                if (StringUtils.isNullOrEmpty(System.getProperty(ConnectionHelper.AVEPUBLISHING_MEDIA_URL_DEBUG))) {
                    if (!StringUtils.isNullOrEmpty(this._certificateInfo.getAccessMediaUrl())) {
                        ConnectionHelper.this._avePublishingMediaUrl = this._certificateInfo.getAccessMediaUrl();

                        if (LOG_ENABLE) {
                            Log.i(LOG_TAG, "MediaURL set with certificat.aveapp URL : " + ConnectionHelper.this._avePublishingMediaUrl);
                        }
                    } else {
                        ConnectionHelper.this._avePublishingMediaUrl = getDefaultMediaUrl();

                        if (LOG_ENABLE) {
                            Log.w(LOG_TAG, "MediaURL set with default URL : " + ConnectionHelper.this._avePublishingMediaUrl);
                        }
                    }
                } else {
                    ConnectionHelper.this._avePublishingMediaUrl = System.getProperty(ConnectionHelper.AVEPUBLISHING_MEDIA_URL_DEBUG);

                    if (LOG_ENABLE) {
                        Log.i(LOG_TAG, "MediaURL set with the override value : " + ConnectionHelper.this._avePublishingMediaUrl);
                    }
                }

                ConnectionHelper.this._avePublishingKyashuUrl = getDefaultKyashuUrl();

            } else {
                Log.e(LOG_TAG, "ERROR: App Certificate (certificat.aveapp) Missing. Download it from: www.vendor.example");
                if (certificatePath != null) {
                    throw new CertificateNotFoundException("Can't find file : " + certificatePath
                            + ", please download the certificate file from www.vendor.example");
                } else {
                    throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + ConnectionHelper.CERTIFICATE_DEFAULT_LOCATION
                            + "\", please download the certificate file from www.vendor.example");
                }

            }
        }

        /**
         * Changes a data to String using AES 256 decryption.
         * 
         * @param data
         *            the encrypted data.
         * @return the String corresponding to the data.
         */
        private String stringWithData(byte[] data) {

            byte[] commonPtr = new byte[DataHelper.KEY_SIZE_AES256];
            
            StringUtils.strcpy(commonPtr, DataHelper.COMMON.getBytes(), DataHelper.KEY_SIZE_AES256);
            
            SecretKeySpec key = new SecretKeySpec(commonPtr, 0, commonPtr.length, "AES");
            byte[] b = chiffrement_sym(Cipher.DECRYPT_MODE, data, key);

            if (b == null) {
                return null;
            } else {

                return new String(b).trim();
            }
        }

        /**
         * Gets the String from data present in the Map then decrypt it and transforms it in String with JSON format.
         * 
         * @param dict
         *            present the dictionary.
         * @return the String corresponding to the dictionary.
         */
        @SuppressWarnings("unchecked")
        private String stringWithDataDictionary(Map<String, Object> dict) {

            String result = null;

            if (dict != null && this._certificateInfo != null && !TextUtils.isEmpty(this._certificateInfo.getServerKey())) {
                String cryptTmp = (String) dict.get("crypt");

                byte[] crypt = Base64.decode(cryptTmp, Base64.NO_WRAP);

                Map<String, Object> sealDict = (Map<String, Object>) dict.get("seal");

                cryptTmp = (String) sealDict.get("crypted");
                byte[] crypted = Base64.decode(cryptTmp, Base64.NO_WRAP);

                cryptTmp = (String) sealDict.get("envKey");
                byte[] envKey = Base64.decode(cryptTmp, Base64.NO_WRAP);

                String serverKey = this._certificateInfo.getServerKey();
                String appKey = this._certificateInfo.getApplicationKey();

                result = ConnectionHelper.stringWithDataDictionary(serverKey, appKey, crypt, crypted, envKey);
            }
            return result;
        }

        /**
         * Gets the dictionary(seal) from the given data (String with JSON format) and it also crypt it.
         * 
         * @param string
         *            the String with JSON format.
         * @return the dictionary corresponding to the JSON String with specific pairs.
         */
        private Map<String, String> dataDictionaryWithString(String string) {

            String serverKey = this._certificateInfo.getServerKey();
            String applicationKey = this._certificateInfo.getApplicationKey();

            Object[] result = ConnectionHelper.dataDictionaryWithString(serverKey, applicationKey, string);

            byte[] md5Encoded = (byte[]) result[0];
            byte[] encodedData = (byte[]) result[1];
            byte[] envKey = (byte[]) result[2];

            String envKeyB64 = Base64.encodeToString(envKey, Base64.NO_WRAP);
            String encodedDataB64 = Base64.encodeToString(encodedData, Base64.NO_WRAP);
            String md5EncodedB64 = Base64.encodeToString(md5Encoded, Base64.NO_WRAP);

            HashMap<String, String> output = new HashMap<String, String>();
            output.put("crypt", md5EncodedB64);
            output.put("crypted", encodedDataB64);
            output.put("envKey", envKeyB64);

            return output;
        }

        /**
         * Gets the app certificate of the product.
         * 
         * @return the app certificate of the product as a String.
         */
        private String getAppCertificate() {
            String bundleId = "";
            if (this._certificateInfo != null && !this._certificateInfo.getApplicationDetailInfo().isEmpty()) {
                bundleId = this._certificateInfo.getApplicationDetailInfo().get(0).getBundleId();
            }
            return bundleId;
        }

        /**
         * Gets the app application licence of the product.
         * 
         * @return A list of Application Licence.
         */
        private List<String> getApplicationLicences() {
            List<String> applicationLicences = new ArrayList<String>();
            if (this._certificateInfo != null && !this._certificateInfo.getApplicationDetailInfo().isEmpty()) {
                List<ApplicationLicenceInfo> allLicences = this._certificateInfo.getApplicationDetailInfo().get(0).getApplicationLicencesInfo();

                for (ApplicationLicenceInfo applicationLicenceInfo : allLicences) {
                    applicationLicences.add(applicationLicenceInfo.getSku());
                }

                return applicationLicences;
            }
            return applicationLicences;
        }

        /**
         * Returns the porta type.
         * 
         * @return the portal type.
         */
        private AFDPPortalType getPortal() {
            return this._portalType;
        }



        /**
         * Main method to be called when you want to have a HashMap<String, Object> from a JSON String.
         * 
         * @param jsonString
         *            the String in JSON format.
         * @return the HashMap corresponding to the JSON String.
         */
        private HashMap<String, Object> dictionaryWithJSONString(String jsonString) {
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(jsonString);
            HashMap<String, Object> map;

            if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                map = createMapFromJsonObject(jsonObject);
            } else if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                map = createMapFromJsonArray(jsonArray);
            } else {
                map = createMapFromNotJsonObject(jsonString);
            }

            return map;
        }

        /**
         * Gets a String in base 64 from Hash Map .
         * 
         * @param info
         *            the Hash Map of post data.
         * @return the String in base 64.
         */
        private String encodeStringWithInfo(Map<String, Object> info) {
            String decodedJSON = this._jsonParser.toJson(info);
            Map<String, String> encodeDict = dataDictionaryWithString(decodedJSON);
            String encodeJSON = this._jsonParser.toJson(encodeDict);

            return Base64.encodeToString(encodeJSON.getBytes(), Base64.NO_WRAP);
        }

    };

    abstract class RequestCallback {
        public abstract void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response);
    };

}
