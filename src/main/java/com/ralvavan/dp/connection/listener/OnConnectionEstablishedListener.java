/*
 * Callback reporting connection setup through a single ConnectionError argument.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnConnectionEstablishedListener {

    void onConnectionEtablished(ConnectionError error);
}
