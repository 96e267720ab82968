package com.ralvavan.utils.bitmapmanager;

import android.graphics.Bitmap;

/**
 * A pool of bitmaps that decodes can reuse.
 */
interface IBitmapBin {
    void offer(Bitmap bitmap);

    /**
     * @return a bitmap of that size and config, from the pool or new
     */
    Bitmap claim(int width, int height, Bitmap.Config config);

    void clear();

    int size();

    int claimCount();

    int offerCount();

    int missCount();

    int hitCount();
}
