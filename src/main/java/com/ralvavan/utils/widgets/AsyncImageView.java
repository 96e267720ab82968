package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * An ImageView showing the image at a url (http, file:// or a path), loaded by ImageLoader off
 * the UI thread and kept in GDUtils' image cache. The default drawable shows meanwhile.
 */
public class AsyncImageView extends ImageView implements ImageLoader.ImageLoaderCallback {

    protected String _url;
    protected String _identifier;
    protected boolean _forceUpdate;
    protected String _key;
    protected ImageProcessor _imageProcessor;
    protected Drawable _defaultDrawable;
    protected boolean _enableFitBottom = true;

    public AsyncImageView(Context context) {
        super(context);
    }

    /**
     * The cache key of the image at url, as processed by processor. identifier, when given,
     * stands for the url.
     */
    public static String getBitmapIdentifier(String url, String identifier, ImageProcessor processor) {
        return (identifier != null ? identifier : url) + (processor != null ? "/" + processor : "");
    }

    public void setUrl(String url) {
        setUrl(url, null, false);
    }

    public void setUrl(String url, String identifier) {
        setUrl(url, identifier, false);
    }

    /**
     * Shows the image at url; forceUpdate fetches it again instead of taking it from a cache.
     */
    public void setUrl(String url, String identifier, boolean forceUpdate) {
        _url = url;
        _identifier = identifier;
        _forceUpdate = forceUpdate;
        reload();
    }

    public void reload() {
        _key = null;
        if (_url == null) {
            setImageDrawable(_defaultDrawable);
            return;
        }
        _key = getBitmapIdentifier(_url, _identifier, _imageProcessor);
        Bitmap cached = _forceUpdate ? null : GDUtils.getImageCache(getContext()).get(_key);
        if (cached != null) {
            onImageLoaded(cached, false);
        } else {
            setImageDrawable(_defaultDrawable);
            ImageLoader.loadImage(getContext(), _url, _key, _forceUpdate, _imageProcessor, this);
        }
    }

    @Override
    public void onImageLoaded(String key, Bitmap bitmap) {
        // a result for an earlier url is dropped
        if (bitmap != null && key.equals(_key)) {
            onImageLoaded(bitmap, true);
        }
    }

    /**
     * Shows the bitmap; loaded is false when it came from the cache without waiting.
     */
    protected void onImageLoaded(Bitmap bitmap, boolean loaded) {
        setImageBitmap(bitmap);
    }

    public void setImageProcessor(ImageProcessor imageProcessor) {
        _imageProcessor = imageProcessor;
    }

    public void setDefaultImageDrawable(Drawable defaultImageDrawable) {
        if (getDrawable() == null || getDrawable() == _defaultDrawable) {
            setImageDrawable(defaultImageDrawable);
        }
        _defaultDrawable = defaultImageDrawable;
    }

    /**
     * When enabled, the image is scaled to fit and stands on the bottom edge, centered.
     */
    public void setEnableFitBottom(boolean enableFitBottom) {
        _enableFitBottom = enableFitBottom;
        fitBottom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitBottom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBottom();
    }

    private void fitBottom() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!_enableFitBottom || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - drawable.getIntrinsicWidth() * scale) / 2f, height - drawable.getIntrinsicHeight() * scale);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
