package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the controller has finished its initialization.
 */
public interface OnKioskKitInitializedListener {

	public void onKioskKitInitialized(boolean isInitialized);
}
