/*
 * Converts between dp and pixels with the display density, adding 0.5 before truncating.
 */
package com.ralvavan.utils;

import android.content.Context;

/**
 * Conversions between density independent pixels and screen pixels.
 */
public class Pixels {

	public static int convertDipsToPixels(Context context, float dips) {
		// E.g. 3 dp at density 1.5: 4.5 + 0.5 truncates to 5.
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int convertPixelsToDips(Context context, int pixels) {
		return (int) (pixels / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
