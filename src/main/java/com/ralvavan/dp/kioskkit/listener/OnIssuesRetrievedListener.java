/*
 * Callback contract that hands an implementer a list of Issue objects, a map of extra values and a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

public interface OnIssuesRetrievedListener {

	public void onIssuesRetrieved(List<Issue> issues,
			HashMap<String, Object> extras, ConnectionError connectionError);
}
