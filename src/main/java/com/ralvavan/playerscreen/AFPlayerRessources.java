package com.ralvavan.playerscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvavan.utils.Pixels;

/**
 * Shared images of the player screens.
 */
public class AFPlayerRessources {

	private static AFPlayerRessources sInstance;

	/**
	 * Shown while a page has no thumbnail: a plain grey square.
	 */
	public Bitmap no_thumb;

	private AFPlayerRessources(Context context) {
		int size = Pixels.convertDipsToPixels(context, 120);
		no_thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		no_thumb.eraseColor(Color.GRAY);
	}

	public static synchronized AFPlayerRessources getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AFPlayerRessources(context);
		}
		return sInstance;
	}
}
