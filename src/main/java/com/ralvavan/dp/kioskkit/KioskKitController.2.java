package com.ralvavan.dp.kioskkit;

import android.content.Context;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.OnIssuesRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Front end for the DP web services. Each request is wrapped in a Runnable and handed to
 * executeDPConnectionTask. Results are converted from IssueInfo to Issue, saved in a
 * BaseAsyncTask's doInBackground, and reported from onPostExecute once saving is done. The class
 * implements the listener interfaces so it can pass itself as the callback (requestUserLibrary,
 * removeIssuesFromUserLibrary, addIssuesToUserLibrary).
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
	//private data

	/** The context passed to the product controller. */
    private Context _context;
    
    /** The connection helper containing interactions with the DigitalPublishing Web Services. */
    private ConnectionHelper _connectionHelper;
    
    /** The connection error factory */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Selects what the purchased-issues onPostExecute does. Month and Year refresh the issues for
     * _issueRequestDate, and anything else notifies the caller. Set to All by
     * requestPurchasedIssues and requestUserLibrary.
     */
    private ControllerIssueRequestType _issueRequest;

    /**
     * Only used by the Month and Year branches. Cleared to null whenever the request type is set
     * to All.
     */
    private Date _issueRequestDate;

    /** Contains the listener called when issues have been requested. */
    private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;

    public void requestIssuesWithSimpleQuery(final List<TitleQuery> queries) {

        // The network call is deferred. It is made only when executeDPConnectionTask runs this
        // task.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getIssuesWithSimpleQuery(queries, new AllIssuesWithSimpleQueryListener() {

                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final HashMap<String, Object> result, final ConnectionError error) {

                        // The listeners below receive this same error object, which is NoError on
                        // this branch.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {


                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private HashMap<String, List<Issue>> _result;

                                @Override
                                protected Void doInBackground(Void... params) {

                                    // Built in the background and read in onPostExecute. Listeners
                                    // get a title-keyed map of converted issues.
                                    _result = new HashMap<>();

                                    List<String> titles = new ArrayList<String>();
                                    // Each key of the response is a title id. Its value is a map
                                    // whose "issues" entry is a list of IssueInfo.
                                    Set<String> keys = result.keySet();
                                    Gson gson = new Gson();
                                    Set<String> skus = new HashSet<>();

                                    for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                                        String key = i.next();
                                        titles.add(key);
                                    }

                                    List<Issue> issuesToSave = new ArrayList<>();
                                    // Local titles are loaded once per response and looked up by
                                    // key. A title that is not stored locally gives null, which is
                                    // passed on to getIssueFromIssueInfo.
                                    HashMap<String, Title> allTitles = titleListToHashmap(getTitles());

                                    for (String title : titles) {
                                        List<Issue> issues = new ArrayList<Issue>();
                                        HashMap<String, Object> dict = (HashMap<String, Object>)result.get(title);
                                        List<IssueInfo> issueInfos = (ArrayList<IssueInfo>)dict.get("issues");
                                        for (IssueInfo issueInfo : issueInfos) {
                                            Title atitle = allTitles.get(title);
                                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, atitle, gson);
                                            // Infos that cannot be converted (null) are dropped
                                            // from both the save list and the result.
                                            if (issue != null) {
                                                issuesToSave.add(issue);
                                                issues.add(issue);
                                            }

                                            // Only non-empty SKUs are collected. The set removes
                                            // duplicates across titles.
                                            if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
                                                skus.add(issue.getSku());
                                            }
                                        }

                                        // A title with no convertible issues is left out of the
                                        // result map rather than mapped to an empty list.
                                        if (issues.size() > 0) {
                                            _result.put(title, issues);
                                        }
                                    }

                                    if (issuesToSave.size() > 0) {
                                        saveIssues(issuesToSave);
                                    }

                                    // Called even when no SKU was collected, with an empty set.
                                    KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);


                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();

                        }
                        else {
                            // On failure every registered listener gets a null result with the
                            // original error. Nothing is saved.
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
        // A no-op listener is passed, never null. So this overload always takes the listener
        // branch, and performIssueListUpdated and performError are never reached from it.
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
		// Adapts the old listener to the new one. The Title argument is always null here. The
		// limit and offset values are passed through to the connection helper unchanged.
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

                // These two fields are shared by the whole controller and are only read later, in
                // onPostExecute. If another request writes them before this response is saved, the
                // switch there takes that request's branch instead of the one set here.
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

                                    // Keyed by issue id. Every id returned by the server is
                                    // removed from this map, so whatever is left afterwards is a
                                    // local purchase the server no longer lists.
                                    HashMap<String, Issue> oldPurchasedIssues = issuesListToHashMap(getPurchasedIssues());
                                    HashMap<String, Title> titles = titleListToHashmap(getTitles());

                                    Gson gson = new Gson();

                                    for (IssueInfo newPurchasedIssueInfo : issuesInfo) {
                                        // An issue whose title bundle id is not among the locally
                                        // stored titles is skipped. It is not saved, and its entry
                                        // stays in oldPurchasedIssues, so below it is marked as no
                                        // longer acquired.
                                        Title title = titles.get(newPurchasedIssueInfo.getTitleBundleId());
                                        if (title != null) {
                                            Issue issue = Issue.getIssueFromIssueInfo(newPurchasedIssueInfo, title, gson);
                                            issuesToSave.add(issue);
                                            oldPurchasedIssues.remove(issue.getId());
                                        }
                                    }

                                    saveIssues(issuesToSave);

                                    // remaining issues from oldPurchasedIssues are no longer acquired
                                    if (oldPurchasedIssues.size() > 0) {
                                        List<Issue> _removeListIssue = new ArrayList<Issue>();
                                        Iterator i = oldPurchasedIssues.keySet().iterator();
                                        while (i.hasNext()) {
                                            Issue issueToRemoveFromLibrary = oldPurchasedIssues.get(i.next());
                                            issueToRemoveFromLibrary.setAcquired(false);
                                            _removeListIssue.add(issueToRemoveFromLibrary);
                                        }
                                        // The acquired=false state is saved before listeners are
                                        // told about the removal, so they read the updated flag
                                        // from storage.
                                        saveIssues(_removeListIssue);
                                        performRemoveListIssue(_removeListIssue);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // The Month and Year branches only call updateIssueInDate with
                                    // the stored date. onIssuesRetrievedListener is not called on
                                    // those paths.
                                    switch (_issueRequest) {
                                        case ControllerIssueRequestMonth:
                                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                            break;
                                        case ControllerIssueRequestYear:
                                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                            break;
                                        default:
                                            if (onIssuesRetrievedListener != null) {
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
                            // The server's own error is not passed on here. Callers always receive
                            // the factory's NoIssuesError, along with whatever request infos came
                            // back.
                            if (onIssuesRetrievedListener != null) {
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

        Runnable task = new Runnable() {
            @Override
            public void run() {


            // Credentials are read when the task runs, not when the request is made. A user change
            // in between affects which account is used.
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

                                        // A title that is not stored locally is saved first,
                                        // before getTitleWithId(titleId) below looks one up. Then
                                        // the issue can be linked to it when titleId is that
                                        // title's id.
                                        TitleInfo titleInfo = issueInfo.getTitleInfo();
                                        if (titleInfo != null) {
                                            final Title titleTest = getTitleWithId(titleInfo.getId());
                                            if (titleTest == null) {
                                                Title title = Title.getTitleFromTitleInfo(titleInfo);
                                                saveTitle(title);
                                            }
                                        }


                                        // The lookup uses the titleId argument, not the id from
                                        // issueInfo's TitleInfo. If no title matches, null is
                                        // passed to getIssueFromIssueInfo.
                                        final Title title = getTitleWithId(titleId);

                                        if (issueInfo != null) {
                                            Gson gson = new Gson();
                                            _issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                        }
                                        if (_issue != null) {
                                            saveIssue(_issue);
                                        }

                                        // Only a null SKU is skipped here. Unlike
                                        // requestIssuesWithSimpleQuery, an empty SKU is still sent
                                        // for price update.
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

                // The argument order here is user, connectionType, password, which differs from
                // getIssueAndSource. Keep it matched to the helper's signature.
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

        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {

                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError connectionError, String metadatas) {
                        // The metadata string is stored in the user data whatever connectionError
                        // says, and this happens before the listener is notified.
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
        // Passes -1 for both limit and offset, whereas the purchased-issues overloads pass offset
        // 0.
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
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                // The response comes back to this controller's ConnectionListener callbacks, not
                // to a caller-supplied listener.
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
        // This controller itself receives the service callback, as a
        // DisplayInLibraryIssuesListener.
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

                List<String> issueIds = new ArrayList<String>();
                List<Issue> issueToSave = new ArrayList<Issue>();

                for (Issue issue : issues) {
                    // The local inLibrary flag is changed and saved before the service call, so
                    // local state is updated even if the server request later fails. Issues with a
                    // null id are still saved locally but are not sent to the server.
                    issue.setInLibrary(false);
                    issueToSave.add(issue);
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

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
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> issueIds = new ArrayList<String>();
                List<Issue> issueToSave = new ArrayList<Issue>();

                for (Issue issue : issues) {
                    // As in removal, the flag is saved locally first. Only non-null ids go to the
                    // server, and this controller is the service listener.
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

                                    // Copied into a new list so the loop and saveIssues work on a
                                    // snapshot of every stored issue.
                                    _allIssues = new ArrayList<Issue>();
                                    _allIssues.addAll(getAllIssues());

                                    // With no stored issues, nothing is saved and no removal
                                    // notice is sent. The listener is still called in
                                    // onPostExecute.
                                    if (_allIssues.size() != 0) {
                                        for (Issue issue : _allIssues) {
                                            // A reset clears both ownership and reading progress
                                            // on every local issue.
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }
                                        // saveIssues is called here with an extra false argument,
                                        // unlike the other save calls in this class.
                                        saveIssues(_allIssues, false);
                                        performRemoveListIssue(_allIssues);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {

                                    super.onPostExecute(aVoid);

                                    // The listener is told first. Then the session is closed and
                                    // connect() starts a fresh one, so the listener runs while the
                                    // old session is still open.
                                    if (listener != null) {
                                        listener.onPurchasesReset(connectionError);
                                    }
                                    _connectionHelper.closeSession();
                                    connect();
                                }
                            };
                            saveIssuesAsyncTask.submit();

                        }
                        else {
                            // On failure no local issue is changed. The titles are requested again
                            // instead of reconnecting.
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

}
