package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the result of a voucher redemption.
 */
public interface KioskKitVoucherListener {

	public void onUseVoucherCompleted(String voucherCode);

	public void onUseVoucherFailed(String voucherCode, ConnectionError connectionError);
}
