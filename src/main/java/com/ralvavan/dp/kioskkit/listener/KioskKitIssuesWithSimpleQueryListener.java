package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the issues of a simple query, keyed by title id.
 */
public interface KioskKitIssuesWithSimpleQueryListener {

	public void onIssuesWithSimpleQueryRetrieved(HashMap<String, List<Issue>> issues, ConnectionError connectionError);
}
