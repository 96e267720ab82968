package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Changes a loaded image before it is cached and shown. Its toString names it with its settings,
 * so that equal processors give equal cache keys.
 */
public interface ImageProcessor {

    Bitmap processImage(Bitmap bitmap);
}
