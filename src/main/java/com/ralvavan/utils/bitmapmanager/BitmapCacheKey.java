/*
 * Base for cache keys that name an image source through openStream and carry the decode settings,
 * sample size 1 and ARGB_8888 by default.
 */
package com.ralvavan.utils.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.io.InputStream;

public abstract class BitmapCacheKey {

    protected int _sampleSize = 1;
    protected Bitmap.Config _config = Bitmap.Config.ARGB_8888;
    protected Context _context;

    public BitmapCacheKey(Context ctx) {
        _context = ctx;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at runtime class, sample size and config; anything identifying the
        // source is left to subclasses.
        return (o == this ||
                (o != null && (this.getClass() == o.getClass() &&
                        this._sampleSize == ((BitmapCacheKey)o)._sampleSize &&
                        this._config == ((BitmapCacheKey)o)._config)));
    }

    @Override
    public String toString() {
        return "BitmapCacheKey{" +
                _sampleSize + ", " +
                _config +
                '}';
    }

    @Nullable
    abstract InputStream openStream() throws Exception;

}
