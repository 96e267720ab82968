/*
 * Loads, decodes and caches images on a three-thread pool and reports each result on the main
 * thread. loadImage runs readImage for the raw bytes, decodes them and passes the bitmap through
 * the optional ImageProcessor. It then stores the bitmap in GDUtils' cache under the caller's key.
 * The callback is posted through a main-looper Handler, with null when an IOException occurred or
 * the bytes did not decode. readImage reads local files directly; for http(s) urls it prefers a
 * disk copy named from the url's hash unless forceUpdate is set.
 */
package com.ralvavan.utils.greendroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread: from an http(s) url, a file:// url or a path. Fetched images
 * are kept on disk under CACHE_SDCARD_DIR_PATH when it is set, decoded, processed and put in
 * GDUtils' image cache.
 */
public class ImageLoader {

    private static final String LOG_TAG = "ImageLoader";

    /**
     * While null, http images are downloaded every time and nothing is written to disk.
     */
    public static String CACHE_SDCARD_DIR_PATH = null;

    /**
     * At most three loads run at once; further ones wait in the pool's queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    public interface ImageLoaderCallback {
        /**
         * Called on the main thread; bitmap is null when the image could not be loaded.
         */
        void onImageLoaded(String key, Bitmap bitmap);
    }

    public static void loadImage(final Context context, final String url, final String key, final boolean forceUpdate,
                                 final ImageProcessor processor, final ImageLoaderCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    byte[] data = readImage(url, forceUpdate);
                    // decodeByteArray returns null for bytes that are not an image, which skips
                    // processing and caching.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null && processor != null) {
                        bitmap = processor.processImage(bitmap);
                    }
                    if (bitmap != null) {
                        // The processed bitmap is cached, so a later cache hit under the same key
                        // needs no processing.
                        GDUtils.getImageCache(context).put(key, bitmap);
                    }
                } catch (IOException e) {
                    // Only IOException is caught here; bitmap stays null and the callback receives
                    // null.
                    Log.w(LOG_TAG, "cannot load " + url, e);
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(key, result);
                    }
                });
            }
        });
    }

    private static byte[] readImage(String url, boolean forceUpdate) throws IOException {
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            // A file: url is reduced to its path through Uri; any other non-http string is taken
            // as a plain file path.
            return FileUtils.readFileToByteArray(new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url));
        }
        // The file name is the hex of url.hashCode(), so the same url always maps to the same file
        // across loads.
        File cached = CACHE_SDCARD_DIR_PATH != null ? new File(CACHE_SDCARD_DIR_PATH, "img_" + Integer.toHexString(url.hashCode())) : null;
        // forceUpdate skips reading the copy, but the new download below still overwrites it.
        if (cached != null && cached.isFile() && !forceUpdate) {
            return FileUtils.readFileToByteArray(cached);
        }
        InputStream in = new URL(url).openStream();
        try {
            byte[] data = IOUtils.toByteArray(in);
            if (cached != null) {
                try {
                    FileUtils.writeByteArrayToFile(cached, data);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "cannot cache " + url, e);
                }
            }
            return data;
        } finally {
            // Closing in finally releases the connection even when reading fails.
            in.close();
        }
    }
}
