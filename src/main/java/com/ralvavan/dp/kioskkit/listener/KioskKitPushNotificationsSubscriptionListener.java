package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the result of a push subscription or channel update.
 */
public interface KioskKitPushNotificationsSubscriptionListener {

	public void onPushNotificationsSubscriptionCompleted();

	public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError);
}
