/*
 * Callback handing over the list of FeaturedItem entries together with a ConnectionError for the
 * request.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

public interface OnConnectionHelperFeaturedItemsListener {

    void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error);
}
