/*
 * Stacks a default ImageView under an AsyncImageView and cross-fades between them. The
 * AsyncImageView's onImageLoaded hook calls showAsyncImage. An image that came back from the
 * loader fades in over FADE_DURATION, while one found in the cache appears at once.
 * showDefaultImageWithoutAnimation shows the default picture again and sets the starting state in
 * the constructor; setting a new url does not reset the alphas by itself.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A default image over which the AsyncImageView fades in once its image has loaded.
 */
public class AsyncAnimImageView extends FrameLayout {

    public static final int FADE_DURATION = 300; // ms

    protected ImageView _defaultImageView;
    protected AsyncImageView _asyncImageView;

    public AsyncAnimImageView(Context context) {
        this(context, null);
    }

    public AsyncAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _defaultImageView = new ImageView(context);
        _asyncImageView = new AsyncImageView(context) {
            @Override
            protected void onImageLoaded(Bitmap bitmap, boolean loaded) {
                super.onImageLoaded(bitmap, loaded);
                // loaded is true for a bitmap delivered by ImageLoader and false for an immediate
                // cache hit.
                showAsyncImage(loaded);
            }
        };
        addView(_defaultImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so it draws on top of the default view.
        addView(_asyncImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showDefaultImageWithoutAnimation();
    }

    public ImageView getDefaultImageView() {
        return _defaultImageView;
    }

    public AsyncImageView getAsyncImageView() {
        return _asyncImageView;
    }

    public void showDefaultImageWithoutAnimation() {
        // Running fades are cancelled first; otherwise they would overwrite the alphas set just
        // below.
        _asyncImageView.animate().cancel();
        _defaultImageView.animate().cancel();
        _asyncImageView.setAlpha(0f);
        _defaultImageView.setAlpha(1f);
    }

    protected void showAsyncImage(boolean animated) {
        if (animated) {
            _asyncImageView.animate().alpha(1f).setDuration(FADE_DURATION);
            _defaultImageView.animate().alpha(0f).setDuration(FADE_DURATION);
        } else {
            _asyncImageView.setAlpha(1f);
            _defaultImageView.setAlpha(0f);
        }
    }
}
