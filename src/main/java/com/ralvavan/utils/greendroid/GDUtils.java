package com.ralvavan.utils.greendroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class GDUtils {

    private static LruCache<String, Bitmap> sImageCache;

    /**
     * The process-wide cache of loaded images, by AsyncImageView.getBitmapIdentifier; it holds an
     * eighth of the heap.
     */
    public static synchronized LruCache<String, Bitmap> getImageCache(Context context) {
        if (sImageCache == null) {
            sImageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        return sImageCache;
    }
}
