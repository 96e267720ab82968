/*
 * Keeps one byte-bounded LruCache of bitmaps for the process, plus a map from each key to its
 * listeners. get and put register the caller's listener, and entryRemoved calls the key's
 * listeners when LruCache drops or replaces an entry. The listener map has its own lock.
 */
package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide LRU cache of decoded bitmaps, bounded by their size in bytes (an eighth of the heap).
 * Whoever puts or gets a key is told when its entry leaves the cache.
 */
public class BitmapCache {

	private static BitmapCache sInstance;

	private final HashMap<String, List<OnEntryRemovedListener>> _listeners = new HashMap<String, List<OnEntryRemovedListener>>();

	private final LruCache<String, Bitmap> _cache;

	private BitmapCache(int maxBytes) {
		_cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				List<OnEntryRemovedListener> listeners;
				synchronized (_listeners) {
					// A replacement keeps the key's listeners for the new bitmap, while an
					// eviction or removal drops them. The copy lets listeners run outside the
					// lock.
					listeners = newValue == null ? _listeners.remove(key) : _listeners.get(key);
					listeners = listeners == null ? null : new ArrayList<OnEntryRemovedListener>(listeners);
				}
				if (listeners != null) {
					for (OnEntryRemovedListener listener : listeners) {
						listener.onEntryRemoved(evicted, key, oldValue, newValue);
					}
				}
			}
		};
	}

	public static synchronized BitmapCache getInstance(Context context) {
		if (sInstance == null) {
			// E.g. a 256 MB max heap gives a 32 MB budget.
			sInstance = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return sInstance;
	}

	private void listen(String key, OnEntryRemovedListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (_listeners) {
			List<OnEntryRemovedListener> list = _listeners.get(key);
			if (list == null) {
				list = new ArrayList<OnEntryRemovedListener>();
				_listeners.put(key, list);
			}
			if (!list.contains(listener)) {
				list.add(listener);
			}
		}
	}

	public Bitmap get(String key, OnEntryRemovedListener listener) {
		Bitmap bitmap = _cache.get(key);
		if (bitmap != null) {
			// A listener is registered only on a hit.
			listen(key, listener);
		}
		return bitmap;
	}

	public void put(String key, Bitmap bitmap, OnEntryRemovedListener listener) {
		_cache.put(key, bitmap);
		listen(key, listener);
	}

	public void remove(String key) {
		_cache.remove(key);
	}

	/**
	 * @return true above 80% of the cache's size
	 */
	public boolean isNearLimit() {
		// Long math keeps the product in range; e.g. a budget of 10,000,000 bytes is near its
		// limit above 8,000,000.
		return _cache.size() > _cache.maxSize() * 4L / 5;
	}

	public void clear() {
		_cache.evictAll();
	}
}
