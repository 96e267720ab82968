package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A subclass of GlasspaneLayout containing simple fade-in and fade-out
 * methods.
 */
@SuppressLint("ViewConstructor")
public class GlasspaneEffects extends GlasspaneLayout implements Animation.AnimationListener {

    /**
     * The fade animations.
     */
    Animation _fadeIn = new AlphaAnimation(0, 1);
    Animation _fadeOut = new AlphaAnimation(1, 0);

    /**
     * Kept public constructor.
     *
     * @param context
     *            the context.
     */
    public GlasspaneEffects(Context context) {
        super(context);
        configureAnimations();
        // Starts hidden, so the first toggle fades it in.
        setVisibility(View.GONE);
    }

    /**
     * Configuring animation parameters.
     */
    private void configureAnimations() {
        // Both fades last 250 ms and report back to this class, which switches visibility and
        // enabled state.
        _fadeIn.setDuration(250);
        _fadeIn.setAnimationListener(this);

        _fadeOut.setDuration(250);
        _fadeOut.setAnimationListener(this);

    }

    /**
     * Toggles the bar visibility by fading in/out.
     */
    public void toggleVisibility() {
        // INVISIBLE is left as is; only GONE and VISIBLE toggle.
        if (getVisibility() == GONE) {
            startFadeAnimation(true);
        } else if (getVisibility() == VISIBLE) {
            startFadeAnimation(false);
        }
    }

    /**
     * Fades in or out the glasspane.
     *
     * @param in
     *            true if fading in, false otherwise.
     */
    public void startFadeAnimation(boolean in) {
        if (in && getVisibility() == GONE) {
            // clearAnimation drops a running fade before the new one starts.
            clearAnimation();
            startAnimation(_fadeIn);
        } else if (!in && getVisibility() == VISIBLE) {
            clearAnimation();
            startAnimation(_fadeOut);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Basic visibility management.
        if (animation == _fadeIn) {
            onFadeIn();
            // A GONE view draws nothing, so it becomes visible as the fade in starts. onFadeIn
            // runs just before that.
            setVisibility(View.VISIBLE);
            setEnabled(true);
        } else if (animation == _fadeOut) {
            onFadeOut();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Basic visibility management.
        if (animation == _fadeOut) {
            // During the fade out the view stays visible and enabled. It is hidden and disabled
            // only when the fade ends.
            setVisibility(View.GONE);
            setEnabled(false);
        }
    }

    /**
     * Callback for the fade in.
     */
    public void onFadeIn() {

    }

    /**
     * Callback for the fade out.
     */
    public void onFadeOut() {

    }
}
