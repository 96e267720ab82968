package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the metadatas of the account.
 */
public interface KioskKitMetadatasListener {

	public void onMetadatasRetrieved(String metadatas, ConnectionError connectionError);
}
