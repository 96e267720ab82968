/*
 * Callback delivering issues as an untyped string-keyed map rather than a list, plus a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

public interface AllIssuesWithSimpleQueryListener {

    void onAllIssuesWithSimpleQueryFinished(HashMap<String, Object> allIssues, ConnectionError error);
}
