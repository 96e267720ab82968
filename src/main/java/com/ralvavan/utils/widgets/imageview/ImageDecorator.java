package com.ralvavan.utils.widgets.imageview;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws over the image of an ImageView.
 */
public interface ImageDecorator {

    /**
     * @param imageBounds where the image is drawn, in the view's coordinates
     */
    void decorate(Canvas canvas, RectF imageBounds);
}
