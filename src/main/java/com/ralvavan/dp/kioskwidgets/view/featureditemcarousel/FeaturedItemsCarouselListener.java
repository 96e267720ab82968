/*
 * Told when a carousel cell's featured item is chosen, and whether it is a video.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import com.ralvavan.dp.connection.model.FeaturedItem;

public interface FeaturedItemsCarouselListener {

    public void onFeaturedItemsSelected(FeaturedItemsCarouselCellView cell, FeaturedItem featuredItem, boolean isVideo);
}
