/*
 * Callbacks for a restore: the retrieved TransactionData list, per-transaction progress with an
 * index and a total count, and an overall ConnectionError for the whole run.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Follows the restoration of the store transactions.
 */
public interface KioskKitRestoreTransactionsListener {

	public void onAllTransactionsRetrieved(List<TransactionData> transactionsData, ConnectionError connectionError);

	public void onTransactionRestoring(TransactionData transactionData, int index, int totalNumberToRestore);

	public void onAllTransactionsRestored(ConnectionError connectionError);
}
