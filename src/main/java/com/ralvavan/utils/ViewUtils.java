package com.ralvavan.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Draws the part rect (in target's coordinates) of target into a new bitmap.
	 * @param paint paint used to draw the view's image, may be null
	 */
	public static Bitmap drawViewRect(View target, Rect rect, Paint paint) {
		Bitmap full = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
		target.draw(new Canvas(full));
		Bitmap result = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(full, rect, new Rect(0, 0, rect.width(), rect.height()), paint);
		full.recycle();
		return result;
	}
}
