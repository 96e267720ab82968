package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the result of a purchases reset.
 */
public interface OnKioskKitPurchasesResetListener {

	public void onPurchasesReset(ConnectionError connectionError);
}
