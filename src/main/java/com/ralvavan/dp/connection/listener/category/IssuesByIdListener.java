/*
 * Callback delivering the IssueInfo list of a by-id request together with its ConnectionError.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface IssuesByIdListener {

    void onIssuesByIdFinished(List<IssueInfo> issues, ConnectionError error);
}
