package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the result of a push location update.
 */
public interface KioskKitPushNotificationsUpdateListener {

	public void onPushNotificationsUpdateCompleted();

	public void onPushNotificationsUpdateFailed(ConnectionError connectionError);
}
