/*
 * Each call drives the view's single property animator: show and hide fade over
 * ANIMATION_DURATION, while the two other methods jump straight to the final alpha and visibility.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.view.View;

/**
 * Shows and hides a view, with a fade or at once.
 */
public class AnimatedLayoutController {

    public static final int ANIMATION_DURATION = 300; // ms

    protected View _view;

    public AnimatedLayoutController(View view) {
        _view = view;
    }

    public void show() {
        // Made visible before the fade starts, so the fade-in is seen from whatever alpha the view
        // has now.
        _view.setVisibility(View.VISIBLE);
        _view.animate().alpha(1f).setDuration(ANIMATION_DURATION);
    }

    public void hide() {
        _view.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                _view.setVisibility(View.GONE);
            }
        });
    }

    public void showWithoutAnimation() {
        // Cancelling stops a running hide, whose end action would otherwise set GONE after this
        // method has shown the view.
        _view.animate().cancel();
        _view.setAlpha(1f);
        _view.setVisibility(View.VISIBLE);
    }

    public void hideWithoutAnimation() {
        _view.animate().cancel();
        _view.setAlpha(0f);
        _view.setVisibility(View.GONE);
    }
}
