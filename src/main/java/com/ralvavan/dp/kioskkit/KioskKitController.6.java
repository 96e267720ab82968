package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives connection callbacks, stores titles, products and issues through the data controller,
 * and reports results to listeners.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /* Public Logging members */
    public static boolean LOG_ENABLE = false;

    /* Public change behaviours members */
    public static boolean UPDATED_ONLY_TITLES = false;
    /**
     * When true, no user subscriptions are requested in either mode.
     */
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;

    /** When true, user subscriptions are requested once for the whole application instead of per title */
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;


    /**
     * Shared by every instance; all posted listener calls go through it.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    private KioskKitDataController _dataController;
    private InAppManager _inAppManager;

    private Context _context;
    private ConnectionHelper _connectionHelper;

    private ConnectionErrorFactory _connectionErrorFactory;

    private Object _restoreInProgressLock = new Object();
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    // Connection bufferization

    private String _userMailTmp;
    private String _passwordTmp;
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;

    // Data fetching variables

    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;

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
        // Null or empty SKUs are answered at once with an empty list and NoError. Without an
        // in-app manager that supports item data the answer is an empty list with
        // ActionFailedError. A null listener is accepted in every case.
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
        synchronized (_restoreInProgressLock) {
            // The error is overwritten, not merged: after the last call it holds only the error of
            // the most recently restored transaction. With a total of 3, the third call brings the
            // index to 3 and later waits no longer block.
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
        boolean res = true;

        try {
            synchronized (_restoreInProgressLock) {
                // Blocks for at most one notify, and only while fewer transactions were counted
                // than the total set by initRestoreSync. Once the index has reached the total it
                // returns true at once, so a caller can loop on it once per expected transaction.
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
        synchronized (_restoreInProgressLock) {
            // Must run before the first wait of a restore. A leftover index from an earlier
            // restore that already equals the old total would otherwise let the wait return
            // without blocking.
            _restoreTransactionIndex = 0;
            _restoreTransactionTotal = total;
            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);
        }

    }

    private void performAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final List< TransactionData > transactions,
            final ConnectionError connectionError) {
        // The listener is called later on the shared handler, not on the calling thread. A null
        // listener is checked only when the posted task runs.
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

    @Override
    public void onConnectionEtablished(ConnectionError connectionError) {
        // An already existing session counts as a successful login.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError
                || connectionError.getType() == ConnectionError.ConnectionErrorType.SessionExistError) {
            performLoginCompleted();
            requestAllTitles();
            // The push location update needs the user subscribed to notifications, location
            // allowed, and network location reachable. Its result is only logged.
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
        // This runs after performLoginFailed, so listeners see the failure before the stored user
        // is dropped and a new connection is started. It only happens for a linked account.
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
        performAccountCreated(connectionError);
    }

    @Override
    public void onLookUpAccountFinished(ConnectionError connectionError) {
        performAccountFounded(connectionError);
    }

    @Override
    public void onAccountLinked(ConnectionError connectionError) {
        // The email is read before the temporary fields are cleared because performAccountLinked
        // still needs it afterwards. The fields are cleared on success and on failure alike, so
        // the password is not kept past this callback.
        String email = _userMailTmp;
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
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
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // Order matters: the session is closed and local acquisitions, subscriptions and user
            // data are reset before reconnecting. Listeners are notified after that, and on
            // failure nothing is reset.
            _connectionHelper.closeSession();
            resetAllAcquiredIssues();
            resetAllSubscribedProducts();
            resetUserData();
            this.connect();
        }
        performAccountUnlinked(connectionError);
    }

    private void resetAllAcquiredIssues() {
        HashMap< String, Object > valuesToUpdate = new HashMap< String, Object >();
        valuesToUpdate.put("acquirableViaSubscription", false);
        valuesToUpdate.put("acquired", false);
        valuesToUpdate.put("inLibrary", false);
        HashMap< String, Object > conditionsList = new HashMap< String, Object >();
        conditionsList.put("acquired", true);
        conditionsList.put("acquirableViaSubscription", true);
        conditionsList.put("inLibrary", true);

        // Listeners are notified only when at least one issue row was changed.
        int updatedNumber = _dataController.getIssueDao().updateAll(valuesToUpdate, conditionsList);

        if (LOG_ENABLE) {
            Log.i("KioskKitController", updatedNumber + " updated issues");
        }
        if (updatedNumber > 0) {
            performIssueListUpdated();
        }
    }

    private void resetAllSubscribedProducts() {
        // Only products flagged as subscribed are deleted. The update is sent only when something
        // was removed.
        int subsProductsDeleted = _dataController.getProductDao().delete("isSubscribed", true);
        if (LOG_ENABLE) {
            Log.i("KioskKitController", subsProductsDeleted + " deleted products");
        }
        if (subsProductsDeleted > 0) {
            performSubscriptionsUpdated();
        }
    }

    /**
     * Category results are not used by this controller.
     */
    @Override
    public void onAllCategoriesFinished(List< CategoryInfo > allCategories, ConnectionError error) {
    }

    @Override
    public void onIssuesForCategoriesFinished(List< IssueInfo > issues, List< CategoryInfo > categories,
            HashMap< String, Object > requestInfos, ConnectionError error) {
    }

    @Override
    public void onAllTitlesFinished(final List< TitleInfo > allTitles, ConnectionError error) {
        // On error the titles are not processed and no listener is notified.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            initKioskContentWithTitles(allTitles);
        }
    }

    private void initKioskContentWithTitles(final List< TitleInfo > allTitles) {
        BaseAsyncTask< Void, Void, Void > contentTitlesAsyncTask = new BaseAsyncTask< Void, Void, Void >() {

            @Override
            protected Void doInBackground(Void... voids) {

                Set< String > productSku = new HashSet< String >();

                if (allTitles.size() == 0) {
                    if (LOG_ENABLE) {
                        Log.e("KioskKitController", "allTitles.size() == 0");
                    }
                }

                // Runs before any title is saved, and also when the list is empty.
                clearDifferencesForTitles(allTitles);

                // DONT_REQUEST_USER_SUBSCRIPTIONS overrides both modes. With
                // MULTIPLE_TITLES_SUBSCRIPTIONS set, subscriptions are requested once here;
                // otherwise they are requested once per title further down.
                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestApplicationUserSubscriptions();
                }

                for (TitleInfo titleInfo : allTitles) {
                    String titleId = titleInfo.getId();

                    // A title already stored is reused as it is. A new one is built from the
                    // TitleInfo only when none exists, and is saved in both cases.
                    Title title = getTitleWithId(titleId);
                    if (title == null) {
                        title = Title.getTitleFromTitleInfo(titleInfo);
                    }
                    saveTitle(title);

                    for (ProductInfo productInfo : titleInfo.getProducts()) {
                        Product productOriginal = getProductWithId(productInfo.getProductId());
                        if (productOriginal == null) {
                            productOriginal = Product.getProductFromProductInfo(productInfo, title);
                        }
                        saveProduct(productOriginal);

                        // Null or empty SKUs are skipped, and the set drops duplicates before the
                        // price update.
                        if (!StringUtils.isNullOrEmpty(productOriginal.getSku())) {
                            productSku.add(productOriginal.getSku());
                        }

                        if (productInfo.getSubscriptionProducts() != null) {
                            for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {
                                Product product = getProductWithId(productInfoSubscription.getProductId());
                                if (product == null) {
                                    product = Product.getProductFromProductInfo(productInfoSubscription, title);
                                }
                                // Subscription variants are linked to the product they belong to
                                // through its subscription family.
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

                        // With UPDATED_ONLY_TITLES set, titles and products are stored but no
                        // issues are fetched.
                        if (!UPDATED_ONLY_TITLES) {
                            requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {

                                @Override
                                public void onIssuesUpdated(Title title, List< Issue > issues, ConnectionError error) {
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

                int nOfDeleteItem = deleteAutoProducts();

                if (LOG_ENABLE) {
                    Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);
                }

                // An empty title list is reported as NoTitlesError instead of a titles update.
                if (allTitles.size() == 0) {
                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
                } else {
                    performTitlesUpdated();
                }

                // Prices are requested for every SKU collected over all titles, subscription
                // products included.
                KioskKitProductController.getInstance().updatePricesForProducts(_context, productSku);

                try {
                    // Stored subscription purchases are sent again to the current account, each as
                    // its own connection task. Any exception while loading or scheduling them
                    // calls clearSuscriptionsPurchasing, and the task still ends normally.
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

    @Override
    public void onAllIssuesFinished(final String titleId, final List< IssueInfo > allIssues, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // An empty issue list is reported as NoIssuesError and nothing is saved.
            if (allIssues.size() != 0) {
                BaseAsyncTask< Void, Void, Void > saveIssueAsyncTask = new BaseAsyncTask< Void, Void, Void >() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Title title = getTitleWithId(titleId);
                        Gson gson = new Gson();

                        Set< String > productSku = new HashSet< String >();

                        List< Issue > issuesToSave = new ArrayList< Issue >();

                        // The title may be null here if it is not stored; it is passed on as is.
                        clearDifferencesForIssues(allIssues, title);

                        for (IssueInfo issueInfo : allIssues) {
                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                            // Issue infos that give no Issue are skipped for saving and for
                            // pricing.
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

                        // The request type and date are read from the fields when saving finishes,
                        // not when the issues were requested. Month and year requests refresh
                        // issues in that period; any other type sends a plain list update.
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

}
