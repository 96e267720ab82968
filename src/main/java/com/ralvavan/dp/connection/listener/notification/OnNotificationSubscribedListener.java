/*
 * Callback signalling a notification subscription result through a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnNotificationSubscribedListener {

    void onNotificationSubscribed(ConnectionError error);
}
