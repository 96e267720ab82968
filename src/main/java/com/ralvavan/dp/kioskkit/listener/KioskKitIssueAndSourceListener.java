/*
 * Callback delivering a kioskkit Issue together with its connection-level SourceInfo and a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Receives an issue together with its source.
 */
public interface KioskKitIssueAndSourceListener {

	public void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError connectionError);
}
