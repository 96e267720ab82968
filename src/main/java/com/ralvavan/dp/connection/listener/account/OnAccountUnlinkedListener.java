/*
 * Callback signalling an account unlink attempt, carrying only a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountUnlinkedListener {

    void onAccountUnlinked(ConnectionError error);
}
