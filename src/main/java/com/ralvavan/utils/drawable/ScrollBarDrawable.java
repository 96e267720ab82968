/*
 * Draws a translucent scroll thumb whose visibility follows a timed alpha curve, with no separate
 * animator. setCurrentValue clamps the position and restarts the timer. currentAlpha turns the
 * time since _shownTime into 0..255, and draw scales that by the drawable's own alpha. draw keeps
 * calling invalidateSelf while the bar fades, so each draw advances the animation by one frame.
 * _size, _maxRight and _maxBottom must be set before anything shows; while _size is 0 nothing is
 * painted.
 */
package com.ralvavan.utils.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.ralvavan.utils.Pixels;

/**
 * A scroll bar drawn along the right (vertical) or bottom (horizontal) edge of a view of
 * _maxRight x _maxBottom pixels. Shown by setCurrentValue, it fades out after FADE_DELAY unless
 * it is always visible; the fade runs in draw through invalidateSelf.
 */
public class ScrollBarDrawable extends Drawable {

    /**
     * Time the bar stays fully opaque after its fade-in ends, before the fade-out starts.
     */
    public static final long FADE_DELAY = 1000; // ms
    public static final long FADE_DURATION = 300; // ms

    protected boolean _vertical;
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width of the bar across the scroll direction, 4 dp converted to pixels.
     */
    protected int _thickness;
    /**
     * Length of the thumb along the scroll direction; 0 means not ready, and draw then paints
     * nothing.
     */
    protected int _size;
    protected int _maxRight;
    protected int _maxBottom;
    protected float _value;
    protected boolean _alwaysVisible;
    protected boolean _shown;
    /**
     * Uptime in ms from which currentAlpha measures the fade; setCurrentValue may set it in the
     * past to skip the fade-in.
     */
    protected long _shownTime;
    /**
     * Alpha given through setAlpha; draw multiplies the fade alpha by it.
     */
    protected int _alpha = 255;

    public ScrollBarDrawable(Context context, boolean vertical) {
        _vertical = vertical;
        _thickness = Pixels.convertDipsToPixels(context, 4);
        // Half-transparent black; draw rescales alpha against 0x80 so the bar never gets more
        // opaque than this.
        _paint.setColor(0x80000000);
        // A new bar starts its timer now, so it fades in and then out once even before any scroll.
        shownAtStart(true);
    }

    public void shownAtStart(boolean shown) {
        _shown = shown;
        _shownTime = SystemClock.uptimeMillis();
    }

    public void setSize(int size) {
        _size = size;
    }

    public int getSize() {
        return _size;
    }

    public boolean isSizeReady() {
        return _size > 0;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        _alwaysVisible = alwaysVisible;
        invalidateSelf();
    }

    public void setMaxRight(int maxRight) {
        _maxRight = maxRight;
    }

    public void setMaxBottom(int maxBottom) {
        _maxBottom = maxBottom;
    }

    /**
     * Shows the bar at value, from 0 (start) to 1 (end); animate fades it in when it was hidden.
     */
    public void setCurrentValue(float value, boolean animate) {
        _value = Math.max(0f, Math.min(1f, value));
        long now = SystemClock.uptimeMillis();
        // Only an invisible bar with animate set fades in from 0. Otherwise the timer is
        // back-dated by FADE_DURATION: elapsed is then 300, alpha is 255 at once, and the hold
        // period starts over.
        _shownTime = animate && currentAlpha(now) == 0 ? now : now - FADE_DURATION;
        _shown = true;
        invalidateSelf();
    }

    public void hide() {
        _shown = false;
        invalidateSelf();
    }

    // 0..255: fades in over FADE_DURATION, holds, then fades out after FADE_DELAY
    private int currentAlpha(long now) {
        if (!_shown) {
            return 0;
        }
        long elapsed = now - _shownTime;
        // Fade-in: elapsed 150 gives 255*150/300 = 127.
        if (elapsed < FADE_DURATION) {
            return (int) (255 * elapsed / FADE_DURATION);
        }
        // With _alwaysVisible the bar holds at 255 once the fade-in is over.
        if (_alwaysVisible || elapsed < FADE_DURATION + FADE_DELAY) {
            return 255;
        }
        // Fade-out: elapsed 1450 gives 255 - 255*150/300 = 128; from elapsed 1600 the result
        // clamps to 0.
        return (int) Math.max(0, 255 - 255 * (elapsed - FADE_DURATION - FADE_DELAY) / FADE_DURATION);
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // For example, a fade alpha of 255 with _alpha 128 gives 128.
        int alpha = currentAlpha(now) * _alpha / 255;
        if (alpha > 0 && _size > 0) {
            // Maps 0..255 onto 0..0x80, keeping the color's half opacity at most: 128 becomes
            // 128*128/255 = 64.
            _paint.setAlpha(alpha * 0x80 / 255);
            if (_vertical) {
                // The thumb's top runs from 0 to _maxBottom - _size as value goes from 0 to 1;
                // value 0.5, _maxBottom 1000 and _size 200 give top 400.
                float top = _value * (_maxBottom - _size);
                canvas.drawRect(_maxRight - _thickness, top, _maxRight, top + _size, _paint);
            } else {
                float left = _value * (_maxRight - _size);
                canvas.drawRect(left, _maxBottom - _thickness, left + _size, _maxBottom, _paint);
            }
        }
        // Redraws continue during the fade-in, even when the bar is always visible, and while a
        // hideable bar still has some alpha. They stop once the bar is hidden or faded to 0, or
        // once an always-visible bar has finished its fade-in.
        if (_shown && !_alwaysVisible && alpha > 0 || _shown && now - _shownTime < FADE_DURATION) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored; it takes effect at the next draw because nothing is invalidated here.
        _alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
