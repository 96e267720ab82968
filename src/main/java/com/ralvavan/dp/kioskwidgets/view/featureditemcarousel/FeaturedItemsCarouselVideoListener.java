/*
 * Told when the video of a featured items carousel cell starts playing and when it ends.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import com.ralvavan.utils.widgets.video.InterfaceVideo;

public interface FeaturedItemsCarouselVideoListener {

    public void videoStartPlaying(FeaturedItemsCarouselCellView cell, InterfaceVideo video);

    public void videoEndPlaying(FeaturedItemsCarouselCellView cell, InterfaceVideo video);
}
