/*
 * Callback reporting helper initialization as a plain success boolean, with no error object.
 */
package com.ralvavan.dp.connection.listener;

public interface OnConnectionHelperInitializedListener {

    void onConnectionHelperInitialized(boolean success);
}
