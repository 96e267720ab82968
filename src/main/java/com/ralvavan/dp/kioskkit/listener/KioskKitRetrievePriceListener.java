/*
 * Callback receiving a list of store ItemData, paired with a ConnectionError for the request.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.List;

/**
 * Receives the store prices.
 */
public interface KioskKitRetrievePriceListener {

	public void onPricesRetrieved(List<ItemData> itemsData, ConnectionError connectionError);
}
