/*
 * Callback delivering IssueInfo results plus a loosely typed, string-keyed map of extra data and a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

public interface OnIssuesInfoRetrievedListener {

    void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> dataInfos, ConnectionError error);
}
