/*
 * Draws the decorator after the normal image, giving it the image's rectangle on screen, so
 * decorations follow the image's scaling and the view's padding.
 */
package com.ralvavan.utils.widgets.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * An ImageView whose ImageDecorator draws over the image.
 */
public class ImageView extends android.widget.ImageView {

    protected ImageDecorator _imageDecorator;

    public ImageView(Context context) {
        super(context);
    }

    public void setImageDecorator(ImageDecorator imageDecorator) {
        _imageDecorator = imageDecorator;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (_imageDecorator != null && drawable != null) {
            // Drawable bounds are in the drawable's own space; the image matrix maps them into the
            // content area, and offsetting by the padding turns that into view coordinates, since
            // the matrix leaves padding out.
            RectF imageBounds = new RectF(drawable.getBounds());
            getImageMatrix().mapRect(imageBounds);
            imageBounds.offset(getPaddingLeft(), getPaddingTop());
            _imageDecorator.decorate(canvas, imageBounds);
        }
    }
}
