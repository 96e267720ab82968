/*
 * Cache key for a bitmap read from a raw resource through the stored context; matching keys pass
 * the superclass check and share the id, which is also the hash.
 */
package com.ralvavan.utils.bitmapmanager;

import android.content.Context;

import java.io.InputStream;

/**
 * Key of a bitmap read from a resource.
 */
class ResBitmapCacheKey extends BitmapCacheKey {

    private final int _resId;

    ResBitmapCacheKey(Context ctx, int resId) {
        super(ctx);
        _resId = resId;
    }

    @Override
    InputStream openStream() throws Exception {
        return _context.getResources().openRawResource(_resId);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && _resId == ((ResBitmapCacheKey) o)._resId;
    }

    @Override
    public int hashCode() {
        return _resId;
    }
}
