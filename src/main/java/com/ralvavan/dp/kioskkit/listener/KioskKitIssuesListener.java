/*
 * Callback giving the title whose issues were requested, the issue list and any ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the issues retrieved for a title.
 */
public interface KioskKitIssuesListener {

	public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error);
}
