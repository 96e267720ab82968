/*
 * Mirrors remote images into files under the external cache directory, as an LRU cache from URL to
 * file with a byte budget. On a miss, create downloads the URL into a file whose name is the
 * URL-encoded address, and at startup load turns such names back into URLs. Eviction deletes the
 * file, so the directory stays within the budget.
 */
package com.ralvavan.utils.bitmapmanager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

/**
 * Based on the {@link android.support.v4.util.LruCache}
 */
public class BitmapDiskCache extends LruCache<URL, File> {

    /**
     * 256 MiB, i.e. 268435456 bytes, since sizeOf measures entries by file length.
     */
    public final static int CACHE_SIZE = 256 * 1024 * 1024;

    protected byte[] _reusableBuffer;

    protected Context _context;

    protected File _cacheDir;

    public BitmapDiskCache(Context context, @Nullable byte[] reusableBuffer) {
         super(CACHE_SIZE);

        _context = context;
        _cacheDir = new File(_context.getExternalCacheDir(), "BitmapDiskCache");

        // A plain file with the cache directory's name is deleted and replaced by a directory.
        if (!_cacheDir.exists())
            _cacheDir.mkdir();
        else if (!_cacheDir.isDirectory()) {
            _cacheDir.delete();
            _cacheDir.mkdir();
        }
         
        load();

        _reusableBuffer = reusableBuffer != null ? reusableBuffer : new byte[16384];
    }

    private void load() {
        // Register the files already present in the cache directory
        final File[] cacheFiles = _cacheDir.listFiles();
        if (cacheFiles == null) return;
        for (final File cacheFile : cacheFiles) {
            try {
                // Each put can trigger eviction, so files beyond the budget are deleted while
                // loading; names that do not decode to a URL are deleted too.
                put(new URL(URLDecoder.decode(cacheFile.getName(), "UTF-8")), cacheFile);
            } catch (Exception e) {
                // Delete that cache file that wasn't added to the cache.
                cacheFile.delete();
            }
        }
    }

    @Override
    protected File create(URL url) {
        File result = null;
        InputStream is = null;
        OutputStream os = null;
        File cacheFile = null;
        try {
            // URL encoding escapes characters such as slashes and colons, so the whole address
            // fits in one file name.
            cacheFile = new File(_cacheDir, URLEncoder.encode(url.toString(), "UTF-8"));
            os = new FileOutputStream(cacheFile);
            is = url.openStream();
            redirect(is, os, _reusableBuffer);
            result = cacheFile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            // A failed download leaves no partial file, and the null result keeps the URL out of
            // the cache.
            if (result == null && cacheFile != null) cacheFile.delete();
        }
        return result;
    }


    @Override
    protected int sizeOf(URL key, File value) {
        return (int)value.length(); // Size in bytes
    }

    @Override
    protected void entryRemoved(boolean evicted, URL key, File oldValue, File newValue) {
        // Delete cache file when pushed out of cache
        if (evicted && oldValue != null) {
            oldValue.delete();
        }
    }

    /**
     * Writes from input stream to output stream reusing the passed buffer
     */

    public static void redirect(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        while (true) {
            int n = input.read(buffer);
            // Copies until read reports end of stream, writing only the n bytes just read; neither
            // stream is closed here.
            if (n == -1) break;
            output.write(buffer, 0, n);
        }
    }


}
