package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the stored subscriptions have been updated.
 */
public interface KioskKitSubscriptionsListener {

	public void onSubscriptionsUpdated();
}
