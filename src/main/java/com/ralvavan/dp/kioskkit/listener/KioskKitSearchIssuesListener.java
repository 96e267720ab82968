package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Receives the issues found for a search term.
 */
public interface KioskKitSearchIssuesListener {

	public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError connectionError);
}
