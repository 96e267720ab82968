package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

/**
 * Told when a cached bitmap leaves the cache: evicted by its policy, removed, or replaced by newBitmap.
 */
public interface OnEntryRemovedListener {
	void onEntryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap);
}
