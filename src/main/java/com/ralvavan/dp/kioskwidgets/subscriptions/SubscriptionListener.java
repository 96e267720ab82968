/*
 * Outcomes of subscription requests, each tied to its request id: success with the product,
 * already bought, failure with an error, cancellation, and the refreshed list of subscription
 * products.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

public interface SubscriptionListener
{
    public void onSubscriptionSuccess(String requestId, String productId);

    public void onSubscriptionAlreadyBought(String requestId);

    public void onSubscriptionFailed(String requestId, ConnectionError error);

    public void onSubscriptionsCanceled(String requestId);

    public void onSubscriptionsUpdated(List<Product> subscriptions);
}
