/*
 * Keeps decoded bitmaps in memory through two LRU caches that feed each other. A lookup in
 * _bitmapCache first asks _boundsCache for the image's sampled width and height, filled by a
 * bounds-only decode on a miss. Those bounds size a bitmap claimed from the bin, and the full
 * decode writes into it. Evicted bitmaps go back to the bin and evicted Bounds to a queue for
 * reuse. Both decode paths share the temp storage, decode buffer and options, so they run one at a
 * time under the lock on _decodeBuffer.
 */
package com.ralvavan.utils.bitmapmanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.IOUtils;
import com.ralvavan.utils.io.SharedBufferedInputStream;

public class BitmapCache {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = "BitmapWrapper";

    private static final int TEMP_STORAGE_SIZE = 16 * 1024;
    private static final int DECODE_BUFFER_SIZE = 65536;
    private static final int BOUNDS_CACHE_SIZE = 512;
    /**
     * Fraction of the maximum heap given to bitmaps: a 192 MB heap yields a budget of 32 MB,
     * measured in bytes by sizeOf.
     */
    private static final float BITMAP_CACHE_SIZE = 1.f/6;

    /**
     * Pre-allocated temp-storage for all BitmapFactory decode operations.
     * If multiple threads are about to decode, we need to synchronize access.
     */
    protected byte[] _sharedTempStorage = new byte[TEMP_STORAGE_SIZE];

    /**
     * Handed to SharedBufferedInputStream on each decode; holding its monitor also guards the
     * shared options and temp storage.
     */
    protected byte[] _decodeBuffer = new byte[DECODE_BUFFER_SIZE];

    protected BitmapFactory.Options _options = new BitmapFactory.Options();

    /**
     * Re-purpose the BitmapFactory options for pre-loading. Save on re-allocations.
     */
    protected BitmapFactory.Options _optionsForBounds = new BitmapFactory.Options(){
        {
            inJustDecodeBounds = true;
            // Works because _sharedTempStorage is declared above and so is already assigned when
            // this initializer runs; moving it below would hand in null.
            inTempStorage = _sharedTempStorage;
        }
    };

    protected IBitmapBin _bitmapBin = BitmapBinFactory.newInstance();

    protected LruCache<BitmapCacheKey, Bitmap> _bitmapCache = new LruCache<BitmapCacheKey, Bitmap>((int)(Runtime.getRuntime().maxMemory() * BITMAP_CACHE_SIZE)) {
        @Override
        protected void entryRemoved(boolean evicted, @NonNull BitmapCacheKey key, @NonNull Bitmap oldValue, @Nullable Bitmap newValue) {
            // Only evictions return bitmaps to the bin; entries dropped by remove or replaced by
            // put are not offered.
            if (evicted) {
                _bitmapBin.offer(oldValue);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected int sizeOf(@NonNull BitmapCacheKey key, @NonNull Bitmap value) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? value.getByteCount() : value.getAllocationByteCount();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected Bitmap create(@NonNull BitmapCacheKey key) {
            SystemClock.elapsedRealtime();

            // A miss here runs the bounds decode; a null result leaves this key uncached, since
            // LruCache stores nothing when create returns null.
            final Bounds bounds = _boundsCache.get(key);
            if (bounds == null) {
                return null;
            }

            Bitmap result = null;
            Bitmap reuseable = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                reuseable = _bitmapBin.claim(bounds._width, bounds._height, key._config);
                if (reuseable == null) {
                    return null;
                }
            }

            InputStream is = null;
            try {
                is = key.openStream();
                synchronized (_decodeBuffer) {
                    if (_options != null) {
                        // Reset any earlier cancel request
                        _options.mCancel = false;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            _options.inMutable = true;
                            // The decode targets the claimed bitmap; inMutable keeps the result
                            // mutable so it can be offered to the bin again.
                            _options.inBitmap = reuseable;
                        }

                        // Must match the sample size used for bounds, or the decoded size would
                        // differ from the claimed bitmap.
                        _options.inSampleSize = key._sampleSize;
                        _options.inPreferredConfig = key._config;
                        _options.inTempStorage = _sharedTempStorage;
                    }
                    result = BitmapFactory.decodeStream(new SharedBufferedInputStream(is, _decodeBuffer), null, _options);
                }
                SystemClock.elapsedRealtime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }

            return result;
        }


    };


    /**
     * Bounds objects evicted from _boundsCache wait here to be refilled by the next bounds decode
     * instead of allocating new ones.
     */
    Queue<Bounds> _evictedBounds = new ConcurrentLinkedQueue<>();
    LruCache<BitmapCacheKey, Bounds> _boundsCache = new LruCache<BitmapCacheKey, Bounds>(BOUNDS_CACHE_SIZE) {

        @Override
        protected Bounds create(@NonNull BitmapCacheKey key) {
            SystemClock.elapsedRealtime();

            Bounds result = null;
            InputStream is = null;
            try {
                is = key.openStream();

                if (is != null) {
                    synchronized (_decodeBuffer) {
                        // We get the bounds of the bitmap
                        _optionsForBounds.inSampleSize = key._sampleSize;
                        // With inJustDecodeBounds set, only the header is read, and outWidth and
                        // outHeight already reflect inSampleSize: e.g. a 1000x800 image at sample
                        // size 2 gives about 500x400.
                        BitmapFactory.decodeStream(new SharedBufferedInputStream(is, _decodeBuffer), null, _optionsForBounds);
                        if (_optionsForBounds.outWidth == -1 || _optionsForBounds.outHeight == -1) {
                            // The exception is caught below, so an unreadable image just yields
                            // null bounds and no cache entry.
                            throw new IllegalStateException("Can't get bounds of " + key);
                        }

                        // Get a bounds. Try to reutilize when possible.
                        if (_evictedBounds.size() > 0) {
                            result = _evictedBounds.remove();
                        }

                        if (result == null) {
                            result = new Bounds();
                        }

                        result._width = _optionsForBounds.outWidth;
                        result._height = _optionsForBounds.outHeight;
                    }

                    SystemClock.elapsedRealtime();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
            return result;
        }

        @Override
        protected void entryRemoved(boolean evicted, @NonNull BitmapCacheKey key, @NonNull Bounds oldValue, @Nullable Bounds newValue) {
            if (evicted) {
                _evictedBounds.offer(oldValue);
            }
        }

    };

    /**
     * Evicting before clearing matters: evictAll pushes Bounds into the queue and bitmaps into the
     * bin, and the following clears then discard them.
     */
    void clear(){
        _boundsCache.evictAll();
        _evictedBounds.clear();
        _bitmapCache.evictAll();
        _bitmapBin.clear();
    }

    public static class Bounds {
        int _width;
        int _height;
    }


}
