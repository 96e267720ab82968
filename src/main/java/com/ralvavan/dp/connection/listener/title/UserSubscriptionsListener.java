/*
 * Callback delivering a title id with the user's subscriptions as ProductInfo objects and a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface UserSubscriptionsListener {

    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);
}
