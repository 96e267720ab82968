package com.ralvavan.utils;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

/**
 * Button helpers.
 */
public class ButtonUtils {

	/**
	 * Sets as button background the given 9-patch, shown over progress percent of the width from the left.
	 */
	public static void drawProgressBar9patchBackground(Context context, Button button, int ninePatchResId, int progress) {
		Drawable drawable = context.getResources().getDrawable(ninePatchResId, context.getTheme());
		ClipDrawable clip = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		clip.setLevel(Math.max(0, Math.min(100, progress)) * 100);
		ViewUtils.setBackgroundDrawable(button, clip);
	}
}
