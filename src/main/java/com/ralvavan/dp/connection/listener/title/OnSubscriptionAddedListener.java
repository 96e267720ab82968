/*
 * Callback for an added subscription: title id, subscription id, ConnectionError and request id.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnSubscriptionAddedListener {

    void onSubscriptionAdded(String titleId, String subscriptionId, ConnectionError error, String requestId);
}
