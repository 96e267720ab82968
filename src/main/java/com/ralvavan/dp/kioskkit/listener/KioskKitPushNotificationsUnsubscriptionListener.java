package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the result of a push unsubscription.
 */
public interface KioskKitPushNotificationsUnsubscriptionListener {

	public void onPushNotificationsUnsubscriptionCompleted();

	public void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError);
}
