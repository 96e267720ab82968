/*
 * Cache key for a bitmap decoded from a file; keys match when the superclass check passes and the
 * files are equal, and the hash comes from the file alone.
 */
package com.ralvavan.utils.bitmapmanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Key of a bitmap read from a file.
 */
class FileBitmapCacheKey extends BitmapCacheKey {

    private final File _file;

    FileBitmapCacheKey(Context ctx, File file) {
        super(ctx);
        _file = file;
    }

    @Override
    InputStream openStream() throws Exception {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(_file);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && _file.equals(((FileBitmapCacheKey) o)._file);
    }

    @Override
    public int hashCode() {
        return _file.hashCode();
    }
}
