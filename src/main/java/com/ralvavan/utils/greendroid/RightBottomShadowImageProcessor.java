/*
 * Draws the image on a canvas larger by _shadowSize to the right and below, over a blurred
 * rectangle in the shadow color shifted down and right. The shadow therefore shows only along the
 * right and bottom edges. toString is inherited, so the cache key carries this class's own name.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Casts the image's shadow _shadowSize pixels to the right and below it.
 */
public class RightBottomShadowImageProcessor extends ShadowImageProcessor {

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width + _shadowSize, height + _shadowSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(_shadowColor);
        // Sizes of 1 or less draw the rectangle with sharp edges.
        if (_shadowSize > 1) {
            paint.setMaskFilter(new BlurMaskFilter(_shadowSize / 2f, BlurMaskFilter.Blur.NORMAL));
        }
        // With size 10 on a 100x50 image, the rectangle spans x 10..105 and y 10..55. A blur
        // radius of 5 spreads it to about the canvas edge at 110 and 60.
        canvas.drawRect(_shadowSize, _shadowSize, width + _shadowSize / 2f, height + _shadowSize / 2f, paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }
}
