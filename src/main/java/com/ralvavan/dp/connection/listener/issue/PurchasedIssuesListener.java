/*
 * Callback delivering the purchased issues as an IssueInfo list together with a ConnectionError
 * for the request.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface PurchasedIssuesListener {

    void onPurchasedIssuesFinished(List<IssueInfo> purchasedIssues, ConnectionError error);
}
