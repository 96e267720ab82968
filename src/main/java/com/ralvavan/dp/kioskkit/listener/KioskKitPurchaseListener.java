package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the end of a purchase or a subscription.
 */
public interface KioskKitPurchaseListener {

	public void onPurchaseCompleted(String requestId, String productId);

	public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown);
}
