/*
 * Callback giving the account metadatas as one raw String, error first.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface AccountMetadatasListener {

    void onAccountMetadatasRetrieved(ConnectionError error, String metadatas);
}
