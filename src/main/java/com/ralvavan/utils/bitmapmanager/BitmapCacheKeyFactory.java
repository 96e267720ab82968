/*
 * Builds a cache key for an image source, choosing the key subclass by overload: one for a URL,
 * one for a file and one for a resource id.
 */
package com.ralvavan.utils.bitmapmanager;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.net.URL;

public class BitmapCacheKeyFactory {

    public static BitmapCacheKey getKey(Context ctx, @NonNull URL url) {
        return new UrlBitmapCacheKey(ctx, url);
    }

    public static BitmapCacheKey getKey(Context ctx, @NonNull File file) {
        return new FileBitmapCacheKey(ctx, file);
    }

    public static BitmapCacheKey getKey(Context ctx, int resId) {
        return new ResBitmapCacheKey(ctx, resId);
    }

}
