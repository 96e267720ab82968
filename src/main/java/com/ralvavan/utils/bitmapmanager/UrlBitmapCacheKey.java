/*
 * Cache key for a bitmap read from a URL.
 */
package com.ralvavan.utils.bitmapmanager;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;

/**
 * Key of a bitmap read from a URL.
 */
class UrlBitmapCacheKey extends BitmapCacheKey {

    private final URL _url;

    UrlBitmapCacheKey(Context ctx, URL url) {
        super(ctx);
        _url = url;
    }

    @Override
    InputStream openStream() throws Exception {
        return _url.openStream();
    }

    @Override
    public boolean equals(Object o) {
        // URLs are compared by their text, not by URL.equals, which can resolve host names over
        // the network; hashCode uses the same text, so equal keys hash alike.
        return super.equals(o) && _url.toString().equals(((UrlBitmapCacheKey) o)._url.toString());
    }

    @Override
    public int hashCode() {
        return _url.toString().hashCode();
    }
}
