/*
 * Callbacks of the kiosk kit's start-up: whether it initialized, a connection error it met, and a
 * finished update.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitInitializedListener
{
	public void onKioskKitInitialized(boolean isInitialized);

	public void onErrorKioskKitInitializedHappened(ConnectionError error);

	public void onUpdateSucceed();
}
