/*
 * Callback signalling a purchases reset result through one ConnectionError argument.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface ResetPurchasesListener {

    void onResetPurchasesWithError(ConnectionError error);
}
