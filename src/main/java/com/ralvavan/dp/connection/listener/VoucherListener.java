/*
 * Callback echoing the voucher code back with a ConnectionError result.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface VoucherListener {

    void onVoucherFinished(String voucherCode, ConnectionError error);
}
