/*
 * Callback delivering the application user's subscriptions as ProductInfo objects, alongside a
 * ConnectionError describing any failure.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface OnApplicationUserSubscriptionsFinishedListener {

    void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError error);
}
