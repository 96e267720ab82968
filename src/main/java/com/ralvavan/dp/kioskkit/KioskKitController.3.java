package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own listener for connection, demo, helper initialization and library-display
 * callbacks, so requests such as the title subscription lookup report back to this object instead
 * of a caller-supplied listener.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {
    // Log property
    public static boolean LOG_ENABLE = false;

    /**
     * Chooses the source type sent by requestSourceForIssue: "MULTI_PART" when true, "DEFAULT"
     * otherwise. The value is read when the queued task runs, not when the request is made.
     */
    public static boolean MULTI_PART_ACCESS = false;

    //Listener notified once the current push notification request is completed
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    private Context _context;

    private ConnectionGlobals.IssueAvailability _issueAvailability;

    private PushManager _pushManager;

    /**
     * True from the start of a push subscribe or unsubscribe until
     * performPushNotificationRequestProgressingCompleted runs. Channel and location updates never
     * touch it, so it only tracks subscribe and unsubscribe.
     */
    private AtomicBoolean _isPushNotificationSubscribing;

    //Link to the connectionHelper that manage over all request to DPConnection
    private ConnectionHelper _connectionHelper;

    private ConnectionErrorFactory _connectionErrorFactory;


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
                // Reads the static flag inside the task, so a change made after the request is
                // queued still affects this request.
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
     * Builds the URL from the issue's cover id, so the issue must not be null.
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
                // A null or empty title id makes the task do nothing, and no callback follows.
                // Results go to this controller, not to a caller listener.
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

            @Override
            public void run() {
                // Ask connectionHelper for subscriptions to the application user
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {

                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> subscriptions, ConnectionError error) {
                        // Get all subscribed Product to remove it from subscription
                        List<Product> allSubscribedProducts = getAllSubscribedProducts();
                        // The server answer replaces the local state. Every product currently
                        // marked subscribed is deleted first, then each returned ProductInfo is
                        // saved as subscribed. For example, local {A, B} and server {B, C} end as
                        // {B, C}.
                        for (Product productToRemove : allSubscribedProducts) {
                            deleteProduct(productToRemove);
                        }

                        for (ProductInfo productWithUserSubscription : subscriptions) {
                            // The null second argument means the product is built without a title.
                            Product currentSubscription = Product.getProductFromProductInfo(productWithUserSubscription, null);
                            currentSubscription.setSubscribed(true);
                            saveProduct(currentSubscription);
                        }

                        // Fires only after the deletes and saves above, so observers read the
                        // refreshed subscription set.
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
                // A null or empty title id skips the request, and kioskKitIssuesListener is never
                // called.
                if (!StringUtils.isNullOrEmpty(titleId)) {
                    // Date(0) is time zero, the earliest value a Date can hold, passed together
                    // with the controller's issue availability setting.
                    _connectionHelper.getIssuesForTitle(titleId, new Date(0), _issueAvailability, new AllIssuesListener() {

                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError connectionError) {
                            // Conversion and saving run in doInBackground. The listener is called
                            // from onPostExecute, after that work has finished.
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private ConnectionError _connectionError;
                                private Title _currentTitle;
                                private List<Issue> _issuesFromTitle;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    ArrayList<Issue> issuesToSaveInTitle = new ArrayList<Issue>();
                                    // Starts as the error received from the server. An empty
                                    // successful result replaces it with NoIssuesError.
                                    _connectionError = connectionError;

                                    _issuesFromTitle = new ArrayList<Issue>();

                                    Title currentTitle = getTitleWithId(titleId);
                                    // Kept so onPostExecute can report the title even when the
                                    // request failed or returned nothing.
                                    _currentTitle = currentTitle;
                                    Gson gson = new Gson();
                                    // A set, so issues that share a SKU trigger only one price
                                    // lookup.
                                    Set<String> skus = new HashSet<String>();

                                    // On any error nothing is saved and no prices are refreshed.
                                    // The listener gets an empty list and the original error.
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                        // An empty but successful answer returns early with an
                                        // empty list and NoIssuesError. Nothing is saved and no
                                        // prices are refreshed.
                                        if (allIssues.size() == 0) {
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                            return null;
                                        }

                                        // To keep only needed information
                                        clearDifferencesForIssues(allIssues, currentTitle);

                                        // Convert the issue infos to Issues
                                        for (IssueInfo issue : allIssues) {
                                            // A null conversion result is still added to both
                                            // lists. Only the SKU collection below skips it, so
                                            // listeners may see null entries.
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

    /**
     * Unlike the title variant, currentTitle comes from the caller and is not looked up. It is
     * passed unchanged to every converted issue and to the listener.
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final KioskKitIssuesListener kioskKitIssuesListener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An empty id list skips the request, and the listener is never called. A null
                // list throws inside the task.
                if (!issueIds.isEmpty()) {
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

                                        // Same rule as the title variant: an empty successful
                                        // answer is reported as NoIssuesError with an empty list.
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

                                        // Here prices are refreshed only when something was saved.
                                        // With a non-empty answer the list is always non-empty, so
                                        // in practice this matches the title variant.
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
        // A null title list subscribes to push notifications for all titles.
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
        // Set before the push manager check. Every path below, including the missing-manager
        // branch, ends with performPushNotificationRequestProgressingCompleted so the flag is
        // cleared again.
        _isPushNotificationSubscribing.set(true);

        // Without a push manager no registration is attempted, and the listener gets
        // BadMarketPlaceError.
        if (_pushManager != null) {
            _pushManager.requestRegister(senderId, new PushManager.PushRegisterListener() {

                @Override
                public void onPushRegisterFailed(int codeError) {
                    if (LOG_ENABLE)
                        Log.e("KioskKitController", "Push register failed : " + codeError);

                    if (kioskKitPushNotificationSubscriptionListener != null) {
                        final ConnectionError connectionError = getPushError(codeError);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(connectionError);
                    }

                    performPushNotificationRequestProgressingCompleted();
                }

                @Override
                public void onPushRegisterCompleted(final String registerId) {
                    if (LOG_ENABLE)
                        Log.d("KioskKitController", "Push register completed with register id : " + registerId);

                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Runs in two steps: first register with the push service, then
                            // subscribe that register id on the server through a connection task.
                            // A failure at either step ends the request.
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

                                    // Called on both success and failure, so a waiting progress
                                    // listener is always released.
                                    performPushNotificationRequestProgressingCompleted();
                                }
                            });
                        }
                    };

                    executeDPConnectionTask(runnable);
                }
            });
        } else {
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
        // Does not set or clear the progressing flag, and does not notify the progress listener.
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
        // Set before the branches below. Each of them ends with
        // performPushNotificationRequestProgressingCompleted.
        _isPushNotificationSubscribing.set(true);

        // Unregister from push
        if (_pushManager != null) {
            String registerId = loadPushRegistrationId();

            // No stored register id is treated as already unsubscribed. It reports success at
            // once, without contacting the push service or the server.
            if (TextUtils.isEmpty(registerId)) {
                if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                    kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                }
                performPushNotificationRequestProgressingCompleted();
            } else {
                // Unregisters from the push service first. The server unsubscription runs only if
                // that succeeds.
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
                                            // Clears the stored id with an empty string, so a
                                            // later unsubscribe takes the early-success path at
                                            // the empty-id check. On a server error the id is
                                            // kept.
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
            // Missing push manager: reported as BadMarketPlaceError, the same as on subscribe.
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
        // The location is obtained first. If that fails, the listener gets LocationUnavailable and
        // the server is never contacted.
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
        // Only one progress listener is kept. A second call before completion replaces the first,
        // and the first is never notified.
        _kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;

        // With no subscribe or unsubscribe in flight, the listener is notified at once. Otherwise
        // it is notified when the running request ends.
        if (!_isPushNotificationSubscribing.get()) {
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Allow to perform call to request push notification progressing
     */
    private void performPushNotificationRequestProgressingCompleted() {
        // The listener fires at most once, then is dropped, so it never receives a later request's
        // completion.
        if (_kioskKitPushNotificationsRequestProgressingListener != null) {
            _kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();
            _kioskKitPushNotificationsRequestProgressingListener = null;
        }

        // Cleared even when no listener was registered, so the next
        // isPushNotificationRequestProgressing call completes at once.
        _isPushNotificationSubscribing.set(false);
    }
}
