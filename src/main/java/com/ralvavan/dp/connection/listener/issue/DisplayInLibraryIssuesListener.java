/*
 * Three callbacks for the user library: fetching returns full IssueInfo objects, while adding and
 * removing return only issue id strings; each carries a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface DisplayInLibraryIssuesListener {

    void onGetUserLibraryIssuesFinished(List<IssueInfo> userLibraryIssues, ConnectionError error);

    void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error);

    void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error);
}
