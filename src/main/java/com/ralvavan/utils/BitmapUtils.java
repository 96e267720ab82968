package com.ralvavan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

	public static long getByteCount(Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	/**
	 * Decodes the stream (read once) and scales the result down so that neither side exceeds maxSize.
	 * @param path only used in messages
	 */
	public static Bitmap getOptimizedBitmap(String path, InputStream is, int maxSize) {
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		if (bitmap == null) {
			android.util.Log.w("BitmapUtils", "cannot decode " + path);
			return null;
		}
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= maxSize) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / max, bitmap.getHeight() * maxSize / max, true);
		bitmap.recycle();
		return scaled;
	}

	/**
	 * Returns a new bitmap, larger by padding on each side, with source drawn over a blurred shadow of the given color.
	 */
	public static Bitmap addShadow(Bitmap source, int padding, int color) {
		Bitmap result = Bitmap.createBitmap(source.getWidth() + 2 * padding, source.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow.setColor(color);
		if (padding > 0) {
			shadow.setMaskFilter(new BlurMaskFilter(padding, BlurMaskFilter.Blur.NORMAL));
		}
		canvas.drawRect(padding, padding, padding + source.getWidth(), padding + source.getHeight(), shadow);
		canvas.drawBitmap(source, padding, padding, null);
		return result;
	}
}
