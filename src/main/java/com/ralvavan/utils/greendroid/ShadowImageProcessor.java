/*
 * Holds a shadow size and color and hands them to BitmapUtils.addShadow. toString joins the class
 * name, the size and the hex color, so AsyncImageView.getBitmapIdentifier gives different cache
 * keys for different settings or subclasses.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvavan.utils.BitmapUtils;

/**
 * Surrounds the image with a shadow _shadowSize pixels wide.
 */
public class ShadowImageProcessor implements ImageProcessor {

    protected int _shadowSize;
    protected int _shadowColor = Color.BLACK;

    public void setShadowSize(int shadowSize) {
        _shadowSize = shadowSize;
    }

    public void setShadowColor(int shadowColor) {
        _shadowColor = shadowColor;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        return BitmapUtils.addShadow(bitmap, _shadowSize, _shadowColor);
    }

    @Override
    public String toString() {
        // For example, size 4 with the default black gives "ShadowImageProcessor_4_ff000000".
        return getClass().getSimpleName() + "_" + _shadowSize + "_" + Integer.toHexString(_shadowColor);
    }
}
