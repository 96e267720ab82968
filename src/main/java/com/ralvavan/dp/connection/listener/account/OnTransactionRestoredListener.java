/*
 * Callback for one restored transaction: a ConnectionError first, then a String payload.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnTransactionRestoredListener {

    void onTransactionRestored(ConnectionError error, String payload);
}
