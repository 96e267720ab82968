/*
 * Shows one image of the description stretched over the whole element, through a BitmapWrapper
 * that the element owns. onPreload builds the wrapper for the image path and preloads it, onLoad
 * and onUnload load and release the bitmap, and onDestroy drops the wrapper. The wrapper answers
 * through the two listener callbacks, which set or clear the picture of the image view.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.media.BitmapWrapper;

/**
 * An image of the issue stretched over its frame; its bitmap is held while the element is loaded.
 */
public class LEImage extends LayoutElement<LEImageDescription> implements BitmapWrapper.BitmapWrapperListener {

    private final ImageView _imageView;
    private BitmapWrapper _bitmapWrapper;

    public LEImage(Context context) {
        super(context);
        _imageView = new ImageView(context);
        // FIT_XY scales each axis on its own to the view, so the image's aspect ratio is not kept.
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPreload() {
        // The wrapper is built once and reused by later preloads; after onDestroy the next preload
        // builds a new one.
        if (_bitmapWrapper == null) {
            _bitmapWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getImagePath(), this);
        }
        _bitmapWrapper.preload();
    }

    @Override
    public void onLoad() {
        // Relies on onPreload having created the wrapper.
        _bitmapWrapper.load();
    }

    @Override
    public void onUnload() {
        _bitmapWrapper.unload();
    }

    @Override
    public void onDestroy() {
        if (_bitmapWrapper != null) {
            _bitmapWrapper.destroy();
            _bitmapWrapper = null;
        }
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
        _imageView.setImageBitmap(result);
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable e) {
        // Clearing the drawable leaves the frame empty instead of showing an earlier bitmap.
        _imageView.setImageDrawable(null);
    }
}
