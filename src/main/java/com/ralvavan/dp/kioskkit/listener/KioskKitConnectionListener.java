/*
 * Declares one callback per account operation, each passing the controller back; every one except
 * onAccountFounded carries a ConnectionError, and some add results such as the linked email or an
 * information map.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.Map;

/**
 * Receives the results of the account requests.
 */
public interface KioskKitConnectionListener {

	public void onAccountCreated(KioskKitController controller, ConnectionError connectionError);

	/**
	 * Reports only whether an account was found, with no error argument.
	 */
	public void onAccountFounded(KioskKitController controller, boolean isAccountFounded);

	public void onAccountLinked(KioskKitController controller, String email, ConnectionError connectionError);

	public void onAccountUnlinked(KioskKitController controller, ConnectionError connectionError);

	public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError connectionError);

	public void onAdvantageNumberTested(KioskKitController controller, ConnectionError connectionError);

	public void onInformationsGot(KioskKitController controller, ConnectionError connectionError, Map<String, String> informations);
}
