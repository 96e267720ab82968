/*
 * Declares a deprecated callback that receives one subscription Product.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.kioskkit.model.Product;

public interface SubscriptionActionEventListener
{
    @Deprecated
    public void onSubscriptionSlected(Product subscription);

}
