package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the running push subscribe or unsubscribe request ends.
 */
public interface KioskKitPushNotificationsRequestProgressingListener {

	public void onPushNotificationsRequestProgressingCompleted();
}
