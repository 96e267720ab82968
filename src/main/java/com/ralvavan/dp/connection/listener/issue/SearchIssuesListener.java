/*
 * Callback delivering the IssueInfo list matched by a search together with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface SearchIssuesListener {

    void onSearchIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
