/*
 * Bundles the fourteen request listener interfaces of the connection library into one type, so a
 * single object can take the callbacks of every request. It also declares five callbacks of its
 * own for issue images and issue metadata.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

import java.util.HashMap;

/**
 * All the callbacks of the ConnectionHelper requests, for a class that listens to every request.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountCreationListener, LookUpAccountListener, OnAccountLinkedListener,
        OnAccountUnlinkedListener, OnTransactionRestoredListener, AllCategoriesListener, IssuesForCategoryListener, AllIssuesListener, SourceIssueListener,
        OnNotificationSubscribedListener, OnNotificationUnsubscribedListener, AllTitlesListener, UserSubscriptionsListener {

    /**
     * The four image callbacks each receive only the issue's info map; no error argument is passed
     * to them.
     */
    void onIssueThumbFinished(HashMap<String, Object> issueInfo);

    void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo);

    void onIssuePreviewFinished(HashMap<String, Object> issueInfo);

    void onIssueSummaryFinished(HashMap<String, Object> issueInfo);

    /**
     * Unlike the image callbacks, the metadata callback receives a ConnectionError together with
     * the metadata map.
     */
    void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error);
}
