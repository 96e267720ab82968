/*
 * Callback signalling the end of an account lookup through a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface LookUpAccountListener {

    void onLookUpAccountFinished(ConnectionError error);
}
