package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class ColorUtils {

	private static Random RANDOM = new Random();

	/**
	 * Method to get a random color
	 * 
	 * @return
	 */
	public static int getRandomColor() {
		return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
	}

	/**
	 * Method to get a random basic color
	 * 
	 * @return
	 */
	public static int getRandomBasicColor() {
		int res = Color.WHITE;

		// Picks a value from 0 to 7 with equal chance.
		int test = RANDOM.nextInt(8);

		if (test == 0) {
			res = Color.BLUE;
		} else if (test == 1) {
			res = Color.CYAN;
		} else if (test == 2) {
			res = Color.DKGRAY;
		} else if (test == 3) {
			res = Color.GRAY;
		} else if (test == 4) {
			res = Color.GREEN;

		} else if (test == 5) {
			res = Color.LTGRAY;
		} else if (test == 6) {
			res = Color.MAGENTA;
		} else if (test == 7) {
			res = Color.RED;
		} else if (test == 8) {
			res = Color.YELLOW;
		}

		return res;
	}

	/**
	 * Method to get the basic color name
	 * 
	 * @param colorCode
	 * @return
	 */
	public static String getBasicColorName(int colorCode) {
		// Unknown colors give an empty string. The full ARGB value is compared, so a
		// semi-transparent red is not named RED.
		String res = "";

		if (colorCode == Color.BLACK) {
			res = "BLACK";
		} else if (colorCode == Color.BLUE) {
			res = "BLUE";
		} else if (colorCode == Color.CYAN) {
			res = "CYAN";
		} else if (colorCode == Color.DKGRAY) {
			res = "DKGRAY";
		} else if (colorCode == Color.GRAY) {
			res = "GRAY";
		} else if (colorCode == Color.GREEN) {
			res = "GREEN";
		} else if (colorCode == Color.LTGRAY) {
			res = "LTGRAY";
		} else if (colorCode == Color.MAGENTA) {
			res = "MAGENTA";
		} else if (colorCode == Color.RED) {
			res = "RED";
		} else if (colorCode == Color.TRANSPARENT) {
			res = "TRANSPARENT";
		} else if (colorCode == Color.WHITE) {
			res = "WHITE";
		} else if (colorCode == Color.YELLOW) {
			res = "YELLOW";
		}

		return res;
	}

	/**
	 * Method to get the brightness (light) of the given color
	 * 
	 * @param colorCode
	 * @return
	 */
	public static double getPerceivedBrighness(int colorCode) {
		// Weighted distance from black on a 0 to 255 scale, rounded before the square root. White
		// gives sqrt(65025) = 255. Pure green 255 gives sqrt(44932), about 212.
		return Math.sqrt(Math.round(.241 * Color.red(colorCode) * Color.red(colorCode) 
			           + .691 * Color.green(colorCode) * Color.green(colorCode) 
			           + .068 * Color.blue(colorCode) * Color.blue(colorCode)) );
	}

	/**
	 * Method to get the string description of the given R,G,B color
	 * 
	 * @param colorCode
	 * @return
	 */
	public static String toHexRGBAString(int colorCode, boolean withPrefix) {
		// Alpha goes last (RRGGBBAA), unlike Android's AARRGGBB int. Opaque red gives "ff0000ff",
		// or "0xff0000ff" with the prefix.
		String res = String.format("%s%02x%02x%02x%02x", (withPrefix ? "0x" : ""), Color.red(colorCode),
				Color.green(colorCode), Color.blue(colorCode), Color.alpha(colorCode));

		return res;
	}

	/**
	 * Method to force a colored tint filer to a Drawable
	 * 
	 * @param context
	 * @param color
	 * @param imageResource
	 * @return
	 */
	public static Drawable forceColorFilter(Context context, int color,
			int imageResource) {
		Bitmap sourceBitmap = BitmapFactory.decodeResource(
				context.getResources(), imageResource);
		// The tint is drawn into a new mutable ARGB_8888 bitmap of the same size, since a decoded
		// resource bitmap cannot be drawn on.
		Bitmap copyBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
				sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(copyBitmap);

		Paint p = new Paint();
		// MULTIPLY scales each channel by the given color. White leaves the image as it was, and
		// black turns it black.
		p.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.MULTIPLY));

		c.drawBitmap(sourceBitmap, 0, 0, p);

		// Supports nine-patches.
		byte[] chunk = sourceBitmap.getNinePatchChunk();
		Drawable res;

		if (NinePatch.isNinePatchChunk(chunk)) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(chunk).order(
					ByteOrder.nativeOrder());

			Rect padding = new Rect();

			byte isSerialized = byteBuffer.get();

			// Padding is read only when the first byte is non-zero. Otherwise an empty Rect is
			// passed.
			if (isSerialized != 0) {
				@SuppressWarnings("unused")
				int numXDivs = byteBuffer.get();

				@SuppressWarnings("unused")
				int numYDivs = byteBuffer.get();
				@SuppressWarnings("unused")
				int numColor = byteBuffer.get();

				// Removes skipped.
				@SuppressWarnings("unused")
				int skipped = byteBuffer.getInt();
				@SuppressWarnings("unused")
				int skipped2 = byteBuffer.getInt();

				// Padding starts at offset 12, after 1 flag byte, 3 count bytes and 2 skipped
				// ints. The order is left, right, top, bottom.
				padding.left = byteBuffer.getInt();
				padding.right = byteBuffer.getInt();
				padding.top = byteBuffer.getInt();
				padding.bottom = byteBuffer.getInt();
			}

			// The source chunk is reused as-is. It still fits because the copy has the source's
			// exact size.
			res = new NinePatchDrawable(context.getResources(), copyBitmap, chunk,
					padding, null);
		} else {
			res = new BitmapDrawable(context.getResources(), copyBitmap);
		}

		// Release memory.
		sourceBitmap.recycle();

		return res;
	}

	/**
	 * Method to scale the luminosity of a R,G,B color (+ alpha versions)
	 * 
	 * @param hsv
	 *            work float array (saves reallocation)
	 * @param rgbColor
	 *            initial color
	 * @param scale
	 *            factor by which to scale the luminosity
	 * @return the scaled color
	 */
	public static int scaleLuminosity(float[] hsv, int rgbColor, float scale) {
		Color.colorToHSV(rgbColor, hsv);
		// When the value is below scale - 1 (only possible for scale above 1), it is raised by
		// adding, not multiplying. With scale 1.25, black goes from value 0 to 0.25 instead of
		// staying 0.
		if (hsv[2] < scale - 1) {
			hsv[2] += scale - 1;
        }
        else {
			// Multiplying is capped at 1: value 0.9 with scale 1.25 gives 1.0.
			hsv[2] = Math.min(1.0f, hsv[2] * scale);
        }
		// Keeps the input's alpha. hsv is overwritten, so one work array must not be shared by
		// concurrent callers.
		return Color.HSVToColor(rgbColor >> 24 & 0xff, hsv);
	}

	/**
	 * Method to scale the luminosity of a R,G,B color (+ alpha versions)
	 * 
	 * @param rgbColor
	 *            initial color
	 * @param scale
	 *            factor by which to scale the luminosity
	 * @return the scaled color
	 */
	public static int scaleLuminosity(int rgbColor, float scale) {
		return scaleLuminosity(new float[3], rgbColor, scale);
	}

	/**
	 * Method to compute an active color depending on the brightness of the
	 * color
	 * 
	 * @param color
	 * @return
	 */
	public static int getActiveColor(int color) {
		double cp = ColorUtils.getPerceivedBrighness(color);

		float darkenCoef = 1.25f;

		if (cp > 255 / 2.0) {
			darkenCoef = 0.75f;
		}

		return ColorUtils.scaleLuminosity(color, darkenCoef);
	}

	/**
	 * Method to darken a color to a given darkenPercent
	 * 
	 * @param colorCode
	 * @param darkenPercent
	 * @return
	 */
	public static int darkenColor(int colorCode, int darkenPercent) {
		// darkenPercent 20 gives coefficient 0.8, so red 200 becomes 160. Alpha is dropped and the
		// result is opaque.
		float darkenCoeff = ((100 - darkenPercent) / 100f);

		int blue = Math.round(Color.blue(colorCode) * darkenCoeff);
		int green = Math.round(Color.green(colorCode) * darkenCoeff);
		int red = Math.round(Color.red(colorCode) * darkenCoeff);

		return Color.rgb(red, green, blue);
	}
}
