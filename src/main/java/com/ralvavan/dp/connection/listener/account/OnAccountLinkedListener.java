/*
 * Callback signalling an account link attempt, carrying only a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountLinkedListener {

    void onAccountLinked(ConnectionError error);
}
