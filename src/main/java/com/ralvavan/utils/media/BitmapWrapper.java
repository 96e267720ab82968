package com.ralvavan.utils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.io.SharedBufferedInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

public class BitmapWrapper implements OnEntryRemovedListener {
    private static final String LOG_TAG = "BitmapWrapper";
	private static final boolean DEBUG = false;

	public class BitmapUnloadedException extends RuntimeException {
		private static final long serialVersionUID = 7422867540123569859L;
	}

	// MAGIC VALUES!!
	private static final int TEMP_STORAGE_SIZE = 16384;
	private static final int DEFAULT_MAXSIZE = 2048;
	private static final int MIN_MAXSIZE = 256;
	private static final int DECODE_BUFFER_SIZE = 65536;

	// We need a SINGLE global job queue and a single global executor! And we need it now!
	private static BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * The work queue is unbounded, so this pool never grows past its one core thread and queued
	 * loads run one at a time. The static decode buffers and sDecodeOptionsForSize are shared by
	 * every wrapper and are only kept from concurrent use while that holds.
	 */
	private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, 5, 200, 
			TimeUnit.MILLISECONDS, sWorkQueue);

	// Reference counts per cache key
	private static HashMap<String, AtomicInteger> sReferences = new HashMap<String, AtomicInteger>();

	private static SafeHandler sHandler = SafeHandler.getInstance();

	// Buffers shared by all decodes
	private static byte[] sSharedTempStorage = new byte[TEMP_STORAGE_SIZE];
	private static byte[] sDecodeBuffer = new byte[DECODE_BUFFER_SIZE];
	private static BitmapFactory.Options sDecodeOptionsForSize = new BitmapFactory.Options();
	static {
		sDecodeOptionsForSize.inJustDecodeBounds = true;
		sDecodeOptionsForSize.inTempStorage = sSharedTempStorage;
	}

	private boolean _active = false;
	private int _curMaxSize = DEFAULT_MAXSIZE;
	private String _key;
	private Bitmap _bitmap = null;
	private Context _context;
	private BitmapWrapperListener _listener;
	private AsyncLoader _loader = null;
	private BitmapCache _cache;
	private BitmapFactory.Options _options;
	private String _path = null;
	private int _res = 0;

	public BitmapWrapper(Context context, int res, BitmapWrapperListener listener) {
		_res = res;
		// Keys combine source and max size, for example "cover.png@2048", so one source decoded at
		// two sizes is cached and counted separately.
		_key = res + "@" + DEFAULT_MAXSIZE;
		init(context, listener);
	}

	public BitmapWrapper(Context context, BitmapWrapperListener listener) {
		_context = context;
		_listener = listener;
		_cache = BitmapCache.getInstance(context);
		_options = new BitmapFactory.Options();
		_options.inTempStorage = sSharedTempStorage;
		// Only this unbound constructor enables reuse. Wrappers built from a res or path decode
		// with default options, so their bitmaps can enter the cache.
		enableReusing();
	}

	public BitmapWrapper(Context context, String path, BitmapWrapperListener listener) {
		_path = path;
		_key = path + "@" + DEFAULT_MAXSIZE;
		init(context, listener);
	}

	private void init(Context context, BitmapWrapperListener listener) {
		_context = context;
		_listener = listener;
		_cache = BitmapCache.getInstance(context);
		_options = new BitmapFactory.Options();
		_options.inTempStorage = sSharedTempStorage;

		// Another wrapper may already hold this key. A recycled entry is dropped from the cache,
		// and a live one is shared and counted.
		_bitmap = _cache.get(_key, this);
		if (_bitmap != null) {
			if (_bitmap.isRecycled()) {
				_bitmap = null;
				_cache.remove(_key);
			} else {
				incRef(this);
			}
		}
	}

	/**
	 * Return the bitmap, so you can use it;
	 * 
	 * Will return null if the bitmap is not loaded. You will get notified later if it loads
	 * 
	 * If you don't destroy() the bitmap wrapper later, then the Bitmap will never be recycled
	 * (garbag collector only)
	 * 
	 * @return bitmap or null
	 */
	public Bitmap get() {
		return _bitmap;
	}

	/**
	 * Requests the bitmap to start loading, but will not set as _active. Meaning you won't get
	 * notified.
	 * 
	 * Useful for prefetching.
	 */
	public void preload() {
		check();
	}

	/**
	 * Starts loading the bitmap if it's not loaded.
	 * 
	 * The BitmapWrapperListener you gave will be notified when the bitmap is loaded/unloaded.
	 */
	public void load() {
		_active = true;
		if (loaded()) {
			notifyValid();
		} else {
			check();
		}
	}

	/**
	 * Stops notifications and cancels any pending loading.
	 * 
	 * The bitmap is destroyed only if the cache is near its limit.
	 */
	public void unload() {
		_active = false;
		requestCancel();

		// If the cache is getting near the limit, free that bitmap
		if (_cache.isNearLimit()) {
			destroy();
		}
	}

	/**
	 * Releases this wrapper's reference to its bitmap.
	 * 
	 * The bitmap is removed from the cache only when no other reference to it remains.
	 * 
	 * If no bitmap is held, any pending loading is cancelled.
	 * 
	 * If the BitmapWrapper keeps referenced, then it can load its bitmap again later.
	 */
	public void destroy() {
		if (_bitmap != null) {
			decRef(this);

			// We destroy the cached bitmap only if nobody references it anymore
			if (loaded() && sReferences.get(_key) != null) {
				if (sReferences.get(_key).get() == 0) {
					_cache.remove(_key);
				}
			}

			_bitmap = null;
			notifyInvalid(new BitmapUnloadedException());
		} else {
			// With no bitmap held, destroying just stops any queued or running decode.
			requestCancel();
		}
	}

	/**
	 * Destroys the bitmap and stops notifications.
	 */
	public void pause() {
		destroy();
		_active = false;
	}

	/**
	 * Call this to reload the bitmap after pause() was called.
	 */
	public void resume() {
		_active = true;
		check();
	}

	/**
	 * Return the bitmap's estimated pixel memory usage.
	 * 
	 * @return number of bytes. 0 will be returned if the bitmap is not loaded.
	 */
	public long memorySize() {
		long bytes = 0;
		if (loaded()) {
			bytes = BitmapUtils.getByteCount(_bitmap);
		}
		return bytes;
	}

	/**
	 * Return if the bitmap exists and is loaded.
	 * 
	 * @return true if bitmap is not null and not recycled
	 */
	public boolean loaded() {
		return _bitmap != null && !_bitmap.isRecycled();
	}

	/**
	 * Set the bitmap maxsize.
	 * 
	 * Does nothing after a BitmapWrapper was loaded, since the size is already fixed
	 * 
	 * Values below MIN_MAXSIZE will be override to this value.
	 * 
	 * @param maxSize
	 */
	@SuppressLint("NewApi")
	public void setMaxSize(int maxSize) {
		if (_bitmap == null) {
			// Values below MIN_MAXSIZE are raised to it. For example, 100 becomes 256.
			_curMaxSize = Math.max(MIN_MAXSIZE, maxSize);
			_key = (_path != null ? _path : String.valueOf(_res)) + "@" + maxSize;
		}
	}

	/**
	 * By default, the bitmap is reusable, to save processing time by reusing memory. Do not disable
	 * this, except if you have a good reason (reused by someone other than this BitmapWrapper
	 * class)
	 */
	@SuppressLint("NewApi")
	public void enableReusing() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_options.inMutable = true;
			_options.inSampleSize = 1;
			_options.inScaled = false;
		}
	}

	/**
	 * Prefer quality over speed when decoding the bitmaps, using ARGB_8888.
	 */
	@SuppressLint("NewApi")
	public void enableQuality() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_options.inPreferQualityOverSpeed = true;
		}
		_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * If you want to increase the processing speed decoding the bitmaps at the expense of
	 * quality, then you can call this method.
	 */
	@SuppressLint("NewApi")
	public void enableSpeed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_options.inPreferQualityOverSpeed = false;
		}
		_options.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	@SuppressLint("NewApi")
	public void setConfiguration(Bitmap.Config config) {
		_options.inPreferredConfig = config;
	}

	/**
	 * Reuse this BitmapWrapper for another path. The old bitmap, if it is still valid and
	 * mutable, is kept in order to reuse its memory.
	 * 
	 * If the same path is used, nothing is done.
	 * 
	 * @param path
	 */
	@SuppressLint("NewApi")
	synchronized public void reuse(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Path was null");
		}

		if (!path.equals(_path)) {
			if (_bitmap != null) {
				// Send reusable, only for honeycomb
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && _bitmap.isMutable()
						&& !_bitmap.isRecycled()) {
					// The next decode writes into this bitmap's memory instead of allocating.
					// loadBitmap clears inBitmap afterwards, so the memory is offered for one
					// decode only.
					_options.inBitmap = _bitmap;
				} else {
					_options.inBitmap = null;
				}

				decRef(this);

				// Release the bitmap and notify
				_bitmap = null;
				notifyInvalid(new BitmapUnloadedException());
			}

			// If there was a loader request, remove it
			requestCancel();

			// Reset all the parameters
			_res = 0;
			_path = path;
			_key = _path + "@" + _curMaxSize;
			// requestCancel above sets the cancel flag on these options. It must be cleared or the
			// next decode would stop at once.
			_options.mCancel = false;
		}
	}

	/**
	 * Reuse this BitmapWrapper for another res. The old bitmap, if it is still valid and
	 * mutable, is kept in order to reuse its memory.
	 * 
	 * If the same res is used, nothing is done.
	 * 
	 * @param resId
	 */
	@SuppressLint("NewApi")
	synchronized public void reuse(int resId) {
		if (resId != _res) {
			if (_bitmap != null) {
				// Send reusable, only for honeycomb
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && _bitmap.isMutable()
						&& !_bitmap.isRecycled()) {
					_options.inBitmap = _bitmap;
				} else {
					_options.inBitmap = null;
				}

				decRef(this);

				// Release the bitmap and notify
				_bitmap = null;
				notifyInvalid(new BitmapUnloadedException());
			}

			// If there was a loader request, remove it
			requestCancel();

			// Reset all the parameters
			_res = resId;
			_path = null;
			_key = _res + "@" + _curMaxSize;
			_options.mCancel = false;
		}
	}

	/**
	 * You have to provide a listener... Sorry, that's how the BitmapWrapper is designed!
	 * 
	 * @param listener
	 *            listener to be set
	 */
	public void setListener(BitmapWrapperListener listener) {
		_listener = listener;
	}

	/**
	 * Get notified when the bitmap has been removed from the BitmapCache.
	 * 
	 * If it was evicted, the bitmap is destroyed and loaded again. Otherwise the new bitmap, if
	 * any, is taken over.
	 * 
	 * @param evicted
	 *            has the bitmap been removed by cache policy
	 * @param key
	 *            the key
	 * @param oldBitmap
	 *            the oldBitmap
	 * @param newBitmap
	 *            the newBitmap, if the bitmap was not removed
	 */
	@Deprecated
	@Override
	@SuppressLint("NewApi")
	public void onEntryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
		// Eviction drops this wrapper's reference and reloads at once, so the listener sees an
		// invalid and then a valid notification.
		if (evicted) {
			destroy();

			// If bitmap reusing is not enabled, halve the bitmap size
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && _options.inMutable == false) {
				setMaxSize(_curMaxSize / 2);
			}

			// Reloads to continue work
			check();

		// If the new bitmap was not yet recycled, let's put it in the mix!
		} else if (newBitmap != null) {
			_bitmap = newBitmap;
			notifyValid();
		}
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Deprecated
	@Override
	public void finalize() throws Throwable {
		// Only below Honeycomb does finalization release the bitmap reference.
		super.finalize();

		// Only if Android < HONEYCOMB, if we cannot reuse memory for the
		// Bitmap
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			destroy();
		}
	}

	private void notifyValid() {
		if (_active && _listener != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					// _bitmap is read when the runnable runs on the handler, not when it is
					// posted. The listener may therefore get a later value, including null.
					_listener.onValidBitmap(BitmapWrapper.this, _bitmap);
				}
			});
		}
	}

	private void notifyInvalid(final Throwable error) {
		if (_active && _listener != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					_listener.onInvalidBitmap(BitmapWrapper.this, error);
				}
			});
		}
	}

	private class AsyncLoader implements Runnable {
		@Override
		public void run() {
			loadBitmap(_curMaxSize);
			// Clearing _loader after the run lets check() queue a new load later.
			if (_loader == this) {
				_loader = null;
			}
		}
	}

	@SuppressLint("NewApi")
	private void loadBitmap(int maxSize) {
		Bitmap ref = null;
		try {
			_curMaxSize = maxSize;
			String key = _key;
			ref = decode();
			if (!key.equals(_key)) {
				// The source changed while decoding, so this result belongs to the old one.
				return;
			}
			_bitmap = ref;

			if (ref != null) {
				incRef(this);

				notifyValid();

				// Only immutable bitmaps are cached; mutable ones are kept for reuse by this wrapper
				if (!ref.isMutable()) {
					_cache.put(_key, ref, this);
				}
			} else {
				// A null result after a cancel request is expected, so the listener is not told.
				if (!_options.mCancel) {
					// Unknown error
					notifyInvalid(new UnknownError());
				}
			}
		} catch (IllegalArgumentException e) {
			// Decoding into the reused bitmap failed: try again without reusing it
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Retries once with no bitmap to reuse. If inBitmap was already null, the
				// exception ends the load without any notification.
				Bitmap failed = _options.inBitmap;
				if (failed != null) {
                    _options.inBitmap = null;
					loadBitmap(maxSize);
				}
			}
		} catch (OutOfMemoryError e) {
			// Damn, serious problem
			_cache.clear();
			_bitmap = null;

			// Retries at a quarter of the requested size. For example, 2048 retries at 512, and
			// 512 would give 128, which is not above MIN_MAXSIZE, so the load fails and the error
			// is reported.
			int trial = maxSize / 4;
			if (trial > MIN_MAXSIZE) {
				// Try once again with smaller size
				loadBitmap(maxSize / 4);
			} else {
				// Just fail
				notifyInvalid(e);
			}
		} catch (IOException e) {
			// We can't do anything
			_bitmap = null;
			notifyInvalid(e);
		} finally {
			// Clearing inBitmap here keeps a later decode from writing into a bitmap that may now
			// belong to someone else.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Just.. remove it
				_options.inBitmap = null;
			}
		}
	}

	private void check() {
		// Nothing is queued while a bitmap is loaded, a load is already pending, or neither a
		// resource nor a path is set. A resource id of 0 counts as unset.
		if (!loaded() && _loader == null && isBound()) {
			_options.mCancel = false;

			_loader = new AsyncLoader();
			sExecutor.execute(_loader);
		}
	}

	/**
	 * Check if this bitmap wrapper is bound
	 * @return true if a resource or a path is set
	 */
	private boolean isBound() {
		return (_res != 0 || _path != null);
	}

	@SuppressLint("NewApi")
	private void requestCancel() {
		// Cancel any decode in progress
		_options.requestCancelDecode();

		// If there was a loader request, remove it
		sExecutor.remove(_loader);
		_loader = null;
	}

	/**
	 * Counts are kept per key, not per wrapper, so all wrappers sharing a key share one counter.
	 */
	private static void incRef(BitmapWrapper bw) {
		synchronized (sReferences) {
			if (sReferences.get(bw._key) == null) {
				sReferences.put(bw._key, new AtomicInteger(1));
			} else {
				sReferences.get(bw._key).incrementAndGet();
			}
		}
	}

	private static void decRef(BitmapWrapper bw) {
		synchronized (sReferences) {
			if (sReferences.get(bw._key) != null) {
				sReferences.get(bw._key).decrementAndGet();
			}
		}
	}

	/**
	 * DEBUG TOOL
	 */
	@Override
	public String toString() {
		String id;
		if (_path == null) {
			id = _key;
		} else {
			// For path keys the id is the last path segment with its leading slash plus the size
			// suffix.
			id = _key.substring(_key.lastIndexOf('/'));
		}

		return 
		new StringBuilder("BitmapWrapper@")
			.append(Integer.toHexString(hashCode()))
				.append("{")
			.append("id: ").append(id).append(", ")
			.append("loaded: ").append(loaded()).append(", ")
			.append("refcount: ").append(sReferences.get(_key) == null ? 0 : sReferences.get(_key).get())
				.append("}").toString();
	}

	private int getSampleSize() throws FileNotFoundException, IOException {
		// Get sample size
		if (_path == null) {
			BitmapFactory.decodeResource(_context.getResources(),
                    _res, sDecodeOptionsForSize);
		} else {
		    InputStream is = null;			
			try {
			    if (InputStreamFactory.getInstance().isZaveCrypted()) {
			        is = InputStreamFactory.getInstance().createImageInputStream(_path);
			    } else {
			        is = new SharedBufferedInputStream(new FileInputStream(_path), sDecodeBuffer);
			    }
                
                // inJustDecodeBounds is set on these options, so this fills outWidth and outHeight
                // without allocating pixels.
                BitmapFactory.decodeStream(is, null, sDecodeOptionsForSize);
            } catch (FileNotFoundException e) {
                throw e;
            } finally {
                IOUtils.closeQuietly(is);
            }
		}

		int sampleSize = 1;
		if (sDecodeOptionsForSize.outWidth > _curMaxSize ||
            sDecodeOptionsForSize.outHeight > _curMaxSize) {
			final float widthRatio = (float) sDecodeOptionsForSize.outWidth / _curMaxSize;
			final float heightRatio = (float) sDecodeOptionsForSize.outHeight / _curMaxSize;

             // Round up so the decoded bitmap does not exceed the max size
             sampleSize = (int) Math.ceil(Math.max(widthRatio, heightRatio));
		}

		return sampleSize;
	}

	private Bitmap decode() throws IllegalArgumentException, OutOfMemoryError, IOException {
		Bitmap bmp = null;

		InputStream is = null;		
		try {
			// The source is opened twice, once to read its bounds and once to decode it.
			_options.inSampleSize = getSampleSize();

			if (_path == null) {
                TypedValue value = new TypedValue();
                is = _context.getResources().openRawResource(_res, value);
                bmp = BitmapFactory.decodeResourceStream(_context.getResources(),
                                                         value, is, null, _options);
			} else {
                if (InputStreamFactory.getInstance().isZaveCrypted()) {
                    is = InputStreamFactory.getInstance().createImageInputStream(_path);
                } else {
                    is = new SharedBufferedInputStream(new FileInputStream(_path), sDecodeBuffer);
                }
			    
			    bmp = BitmapFactory.decodeStream(is, null, _options);
			}
		} catch (FileNotFoundException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
		} catch (OutOfMemoryError e) {
            throw e;
		} finally {
            IOUtils.closeQuietly(is);
		}

		return bmp;
	}


	/**
	 * When binding to a BitmapWrapper, register a single listener to be used for callbacks.
	 */
	public interface BitmapWrapperListener {
		/**
		 * called to notify that bitmap is valid, and can be safely used. This method will post a
		 * Handler (main thread bound)
		 * 
		 */
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap result);

		/**
		 * called to notify that the BitmapWrapper is no longer valid. Can happen if BitmapWrapper
		 * is destroyed. This method will post a Handler (main thread bound)
		 * 
		 */
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error);
	}

	public static class SimpleImageViewProviderListener implements BitmapWrapperListener {
		protected ImageView _imageView;

		public SimpleImageViewProviderListener(ImageView imageView) {
			_imageView = imageView;
		}

		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
			_imageView.setImageBitmap(result);
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) {
		}
	}
}
