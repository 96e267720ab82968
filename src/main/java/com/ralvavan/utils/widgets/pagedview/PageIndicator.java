/*
 * Measures and draws a row of dots from the dot drawable, the dot count and the active index.
 * dotWidth and dotHeight give the size that both onMeasure and onDraw use. Setters that change the
 * size request a layout, while setActiveDot only redraws.
 */
package com.ralvavan.utils.widgets.pagedview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralvavan.utils.Pixels;

/**
 * A centered row of dots, one per page; the active one is drawn in the selected state (or white
 * over grey dots when there is no dot drawable).
 */
public class PageIndicator extends View {

    protected Drawable _dotDrawable;
    protected int _dotCount;
    protected int _activeDot;
    protected int _dotSize;
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An 8 dp dot, used when there is no drawable or the drawable has no intrinsic size.
        _dotSize = Pixels.convertDipsToPixels(context, 8);
    }

    public void setDotDrawable(Drawable dotDrawable) {
        _dotDrawable = dotDrawable;
        // The dot size can change with the drawable, so the view is measured again and not only
        // redrawn.
        requestLayout();
        invalidate();
    }

    public void setDotCount(int dotCount) {
        _dotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int activeDot) {
        _activeDot = activeDot;
        invalidate();
    }

    private int dotWidth() {
        return _dotDrawable != null && _dotDrawable.getIntrinsicWidth() > 0 ? _dotDrawable.getIntrinsicWidth() : _dotSize;
    }

    private int dotHeight() {
        return _dotDrawable != null && _dotDrawable.getIntrinsicHeight() > 0 ? _dotDrawable.getIntrinsicHeight() : _dotSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // dots are one dot width apart
        int width = getPaddingLeft() + getPaddingRight() + Math.max(0, 2 * _dotCount - 1) * dotWidth();
        int height = getPaddingTop() + getPaddingBottom() + dotHeight();
        // With 3 dots 8 px wide and no padding, the wanted width is (2·3−1)·8 = 40; Math.max makes
        // zero dots give width 0 instead of −8.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dotWidth = dotWidth();
        int dotHeight = dotHeight();
        // Centers the row in the whole view: a 100 px wide view with 3 dots 8 px wide starts at
        // (100−40)/2 = 30, so the dots sit at 30, 46 and 62.
        int left = (getWidth() - Math.max(0, 2 * _dotCount - 1) * dotWidth) / 2;
        int top = (getHeight() - dotHeight) / 2;
        for (int i = 0; i < _dotCount; i++, left += 2 * dotWidth) {
            if (_dotDrawable != null) {
                // One drawable is shared by every dot, so its state and bounds are set again
                // before each draw.
                _dotDrawable.setState(i == _activeDot ? SELECTED_STATE_SET : EMPTY_STATE_SET);
                _dotDrawable.setBounds(left, top, left + dotWidth, top + dotHeight);
                _dotDrawable.draw(canvas);
            } else {
                _paint.setColor(i == _activeDot ? 0xFFFFFFFF : 0xFF808080);
                canvas.drawCircle(left + dotWidth / 2f, top + dotHeight / 2f, Math.min(dotWidth, dotHeight) / 2f, _paint);
            }
        }
    }
}
