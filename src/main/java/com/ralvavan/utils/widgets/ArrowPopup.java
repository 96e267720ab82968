/*
 * Shows a PopupWindow below an anchor, with ArrowDrawable as its background: a rounded rectangle
 * with a triangular arrow on its top edge. The drawable's getPadding reserves the arrow's height
 * above the content. show opens the popup with showAsDropDown, then posts a step that turns the
 * anchor's horizontal centre into an x offset from the content's left and moves the arrow there.
 * Until that step runs, draw centres the arrow.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralvavan.utils.Pixels;

/**
 * A popup shown under its anchor, on a rounded background whose arrow points at the anchor.
 */
public class ArrowPopup extends PopupWindow {

    protected ArrowDrawable _background;

    public ArrowPopup(Context context) {
        super(context);
        // The 10 dp size also sets the corner radius, half of it, and the top padding.
        _background = new ArrowDrawable(Pixels.convertDipsToPixels(context, 10));
        setBackgroundDrawable(_background);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set, touches outside the popup reach it and close it.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * The background is translucent until this is called.
     */
    public void useOpaqueDrawables() {
        // The paint otherwise keeps the 0xE0 alpha set in the ArrowDrawable constructor.
        _background.setAlpha(255);
    }

    public void setColorFilter(int color, PorterDuff.Mode mode) {
        // The filter acts on the white paint; for example, Mode.SRC_IN fills the shape with color
        // and keeps the paint's alpha.
        _background.setColorFilter(new PorterDuffColorFilter(color, mode));
    }

    public void show(final View anchor) {
        showAsDropDown(anchor);
        // Posted so both screen locations are read after the popup's content has been laid out.
        getContentView().post(new Runnable() {
            @Override
            public void run() {
                int[] anchorLocation = new int[2];
                int[] contentLocation = new int[2];
                anchor.getLocationOnScreen(anchorLocation);
                getContentView().getLocationOnScreen(contentLocation);
                // An anchor at x 300 with width 100 has its centre at 350; with the content at x
                // 200, the arrow goes to 150.
                _background.setArrowX(anchorLocation[0] + anchor.getWidth() / 2 - contentLocation[0]);
            }
        });
    }

    /**
     * White rounded rectangle with an arrow on its top edge, tinted by the color filter.
     */
    protected static class ArrowDrawable extends Drawable {

        protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected Path _path = new Path();
        protected int _arrowSize;
        /**
         * -1 means no position has been measured yet, and draw then centres the arrow.
         */
        protected int _arrowX = -1;

        ArrowDrawable(int arrowSize) {
            _arrowSize = arrowSize;
            _paint.setColor(0xFFFFFFFF);
            _paint.setAlpha(0xE0);
        }

        void setArrowX(int arrowX) {
            _arrowX = arrowX;
            invalidateSelf();
        }

        @Override
        public boolean getPadding(Rect padding) {
            // Returning true with a top inset of _arrowSize keeps the content below the arrow
            // strip.
            padding.set(0, _arrowSize, 0, 0);
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The arrow stays at least 2 * _arrowSize from each side, so its base clears the
            // rounded corners; bounds 0..200, size 10 and _arrowX 5 give x = 20.
            int x = _arrowX < 0 ? b.centerX() : Math.max(b.left + 2 * _arrowSize, Math.min(b.right - 2 * _arrowSize, b.left + _arrowX));
            _path.reset();
            // The body starts _arrowSize below the top edge, and the triangle fills that strip.
            _path.addRoundRect(new RectF(b.left, b.top + _arrowSize, b.right, b.bottom), _arrowSize / 2f, _arrowSize / 2f, Path.Direction.CW);
            // The triangle's base lies on the body's top edge and its apex touches the bounds'
            // top.
            _path.moveTo(x - _arrowSize, b.top + _arrowSize);
            _path.lineTo(x, b.top);
            _path.lineTo(x + _arrowSize, b.top + _arrowSize);
            _path.close();
            canvas.drawPath(_path, _paint);
        }

        @Override
        public void setAlpha(int alpha) {
            _paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            _paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
