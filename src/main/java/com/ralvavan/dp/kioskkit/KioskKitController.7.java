package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges connection callbacks to kiosk listeners. Every listener notification is posted to
 * sHandler rather than called directly, so listeners are never invoked on the background task
 * threads.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Boolean used to enable the debug on the SDK
     */
    public static boolean LOG_ENABLE = false;

    /**
     * DPConnection handler for perform actions on UI thread
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Used only by month and year issue requests, and passed to updateIssueInDate after a library
     * save.
     */
    private Date _issueRequestDate;

    /**
     * Selects which refresh follows a library save in onGetUserLibraryIssuesFinished. It is read
     * together with _issueRequestDate.
     */
    private ControllerIssueRequestType _issueRequest;

    /**
     * The current Context
     */
    private Context _context;

    /**
     * list of all kiosK KitControllerListener regitred
     */
    private List<KioskKitControllerListener> _kioskKitControllerListeners;

    /**
     * list of all kiosK KitSubscriptionListener regitred
     */
    private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;

    /**
     * list of all kioskKitConnectionListener regitred
     */
    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;

    /**
     * list of all titles listeners registred
     */
    private List<KioskKitTitlesListener> _kioskKitTitlesListeners;

    private ConnectionHelper _connectionHelper;

    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Call when the issue list is updated
     */
    private void performIssueListUpdated() {

        // Listeners are read when the runnable runs, not when it is posted. Listeners registered
        // in between are notified too.
        Runnable r = new Runnable() {

            @Override
            public void run() {

                for (KioskKitControllerListener o : _kioskKitControllerListeners) {
                    // Each listener gets the controller itself as the source.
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
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener o : _kioskKitConnectionListeners) {
                    // "Found" means the lookup returned NoError. Any other error type is reported
                    // as false, so connectionError must never be null.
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

    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, final ConnectionError error) {

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {


            // Comparing and saving the issues happens in doInBackground. The follow-up
            // notification happens in onPostExecute.
            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // This local list is consumed as the loop runs. Every server issue that is
                    // kept removes its local twin. Whatever remains is stored as in library but
                    // absent from the server result, and is unmarked further down.
                    List<Issue> localUserLibraryIssues = getInLibraryIssues();

                    ArrayList<Issue> issuesToSave = new ArrayList<Issue>();

                    HashMap<String, Title> titles = KioskKitController.titleListToHashmap(getTitles());

                    Gson gson = new Gson();

                    for (IssueInfo issueInfo : userLibraryIssues) {
                        // Server issues that are not both acquired and in library are neither
                        // saved nor matched. If a local copy of one of them exists, it therefore
                        // ends up marked as no longer in library.
                        if (issueInfo.isAcquired() && issueInfo.isInLibrary()) {

                            Title issueTitle = titles.get(issueInfo.getTitleBundleId());

                            // A server issue whose title bundle id is not among the known titles
                            // is skipped. Its local copy also stays in the removal set.
                            if (issueTitle != null) {
                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, issueTitle, gson);

                                if (issue != null) {

                                    issuesToSave.add(issue);

                                    for (Issue localIssue : localUserLibraryIssues) {
                                        // Ids are compared ignoring case, and only the first local
                                        // match is dropped. The break ends the loop right after
                                        // the removal, so iteration never continues over a list
                                        // that has just been modified.
                                        if (issue.getId().equalsIgnoreCase(localIssue.getId())) {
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

                    if (localUserLibraryIssues.size() > 0) {

                        List<Issue> issueToSave = new ArrayList<Issue>();

                        for (Issue issueToRemoveFromLibrary : localUserLibraryIssues) {



                            // The issue is reloaded by id, and the reloaded copy is the one
                            // changed and saved. The result is used without a null check, so each
                            // remaining id must still resolve to a stored issue.
                            Issue issue = getIssue(issueToRemoveFromLibrary.getId());
                            issue.setInLibrary(false);

                            issueToSave.add(issue);
                        }

                        saveIssues(issueToSave);
                        // Runs only after the unmarked issues are saved, so listeners learn which
                        // issues may have their data removed once the library state is already
                        // persisted.
                        performRemoveListIssue(issueToSave);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Month and year requests hand the refresh to updateIssueInDate using the
                    // stored request date, and skip the direct notification. Every other request
                    // type just notifies. _issueRequest must be non-null here, since a switch on a
                    // null enum throws.
                    switch (_issueRequest) {
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, 2);
                            break;
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, 1);
                            break;
                        default:
                            // Plain requests notify listeners directly, since no date-scoped
                            // refresh follows.
                            performIssueListUpdated();
                            break;
                    }

                }
            };
            saveIssueAsyncTask.submit();

        } else {
            // The incoming error is replaced by a NoIssuesError from the factory, and no list
            // refresh is triggered.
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
     * Any add result, including an error, triggers a reload of the user library. The remove
     * callback below does the same.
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

    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // A null or empty result marks the subscription invalid under titleId. The
                    // success path marks validity under each product id instead.
                    if (newUserSubscriptions != null && !newUserSubscriptions.isEmpty()) {
                        for (ProductInfo pi : newUserSubscriptions) {
                            // find title to fill subcriptions
                            Title currentTitle = getTitleWithId(titleId);

                            // check for existing family in title product
                            // product of subsciption kind need to have subscription family

                            List<Product> subscriptionFamilies = new ArrayList<Product>();
                            List<Product> allProducts = currentTitle.getProducts();
                            for (Product p : allProducts) {
                                List<Product> subscriptions = p.getSubscriptions();
                                // A product counts as a subscription family only if it is of
                                // Subscription kind and has a non-empty subscription list.
                                if (p.getKind() == ConnectionGlobals.ProductKind.Subscription && subscriptions != null && !subscriptions.isEmpty()) {
                                    subscriptionFamilies.add(p);
                                }
                            }

                            Product p = Product.getProductFromProductInfo(pi, currentTitle);

                            // The loop has no break. If several families share the product's
                            // label, the last one wins. A family that merely contains the product
                            // suppresses creating a new family, but does not set it as the
                            // product's family.
                            boolean needToAddAfamily = true;
                            for (Product familyP : subscriptionFamilies) {
                                if (familyP.getSubscriptions().contains(p)) {
                                    needToAddAfamily = false;
                                }

                                if (familyP.getLabel().contentEquals(p.getLabel())) {
                                    p.setSubscriptionFamily(familyP);
                                    needToAddAfamily = false;
                                }
                            }
                            // The new family takes an auto id, Subscription kind, subscribed state
                            // and the product's label. It is saved before the product that
                            // references it.
                            if(needToAddAfamily) {
                                Product newFamily = new Product();
                                newFamily.setId(Product.getAutoId());
                                newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                                newFamily.setTitle(currentTitle);
                                newFamily.setSubscribed(true);
                                newFamily.setLabel(p.getLabel());

                                p.setSubscriptionFamily(newFamily);
                                saveProduct(newFamily);
                            }
                            saveProduct(p);
                            _connectionHelper.getUserData().setSubscriptionValid(pi.getProductId(), true);
                        }
                    } else {
                        _connectionHelper.getUserData().setSubscriptionValid(titleId, false);
                    }
                    // User data is written once, after all products, in both the empty and
                    // non-empty branches.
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
            // On error, subscription listeners are not notified. Only the controller error
            // listeners are.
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


        // The requestId given to the purchase listener is the one delivered with the onIssueAdded
        // callback.
        return new OnIssueAddedListener() {

            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error, final String requestId) {

                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {

                    @Override
                    protected Issue doInBackground(Void... params) {

                        Issue issue = getIssue(issueId);
                        if (issue != null) {
                            // The buying flag is cleared whatever the outcome, and acquired is set
                            // only on success. If the issue is not stored, nothing is saved, but
                            // the purchase listener is still notified.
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
                            // The issue list refresh is posted only after a successful add.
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
        return new OnSubscriptionAddedListener() {

            @Override
            public void onSubscriptionAdded(final String titleId, final String subscriptionId, ConnectionError error,
                                            final String requestId) {
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                    _connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);

                    // The issue refresh is asynchronous. The issue list is notified again when it
                    // completes, after the purchase listener has already been told.
                    requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {

                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            performIssueListUpdated();
                        }
                    });
                    // Clears the record written by saveSubscriptionPurchasing in addSubscription,
                    // once the add has succeeded.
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
        // Routing order: a subscription needs both a subscription id and a title id, and it wins
        // over an issue. An issue needs both an issue id and a title id. Anything else falls back
        // to restoring the receipt, for example an issue id with a null title id.
        boolean requestlaunch = false;
        String requestId = purchaseData.getRequestId();

        // test purchase without receipt nor signature
        if (purchaseData.getReceipJson() == null && purchaseData.getSignature() == null) {
            Log.i("KioskKitController", "inapp google test");
            if (purchaseData.getIssueId() != null) {

                // errorMessageAlreadyShown is passed as true on every purchase path.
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

        if (LOG_ENABLE) {

            Log.d("KioskKitController", "addIssue =>");
            Log.d("KioskKitController", "issueID = " + issueID);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {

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

        // The purchasing record is written before the request is queued, and is cleared only by
        // the success callback.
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

}
