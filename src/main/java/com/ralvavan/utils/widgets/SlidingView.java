package com.ralvavan.utils.widgets;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * SlidingView is a disposition view which embeds a view inside. This view provides an animated showing / hiding of this bound view.
 * Animation can be in 4 directions : TOP, BOTTOM, LEFT, RIGHT.
 * The state (visible or not) as well as the animation direction can be set, read and toggled programmatically.
 * Warning : Do not add or remove any inner view on this layout. Use the provided setContentView(View) instead
 */
public class SlidingView extends ViewGroup
{
    // CONSTANTS

    /**
     * Animation duration in milliseconds
     */
    public static final int ANIM_TIME = 250;

    // FIELDS

    protected View _contentView;

    protected int _side = Gravity.RIGHT;

    protected boolean _visible = false;
    protected boolean _needsGone = false;
    protected boolean _needsFirstScroll = true;
    protected float _sizeX = 0.5f;
    protected float _sizeY = 1.0f;

    protected Scroller _scroller;

    // CONSTRUCTOR

    public SlidingView(final Context context)
    {
        super(context);
        _scroller = new Scroller(context);
        // ViewGroups skip drawing by default. Clearing the flag keeps this view drawing.
        setWillNotDraw(false);
    }

    // PUBLIC FUNCTIONS

    /**
     * Replace current content view with the given one.
     * @param contentView The new view to show inside the sliding area
     */
    public void setContentView(final View contentView)
    {
        if (_contentView != null)
        {
            // Calling super bypasses the overridden guards, which would throw or clear the
            // binding.
            super.removeView(_contentView);
        }

        _contentView = contentView;
        super.addView(contentView);
        // The new content has no measured size yet, so its initial scroll waits for the next
        // measure.
        _needsFirstScroll = true;
        requestLayout();
    }

    /**
     * Allow to set preferred inner view sizes as a ratio of the global size (0.5 has a half the size of its parent)
     * @param sizeX width ratio
     * @param sizeY height ratio
     */
    public void setContentSizeRatio(final float sizeX, final float sizeY)
    {
        _sizeX = sizeX;
        _sizeY = sizeY;
        requestLayout();
    }

    /**
     * Modify the sliding side.
     * @param side Any of Gravity .[TOP | BOTTOM | RIGHT | LEFT] contants
     */
    public void setSlidingSide(final int side)
    {
        _side = side;
        requestLayout();
    }

    /**
     * Programmatically set the state of these sliding view (scrolled in or out)
     * @param visible true if the container is expected to be shown. Otherwise it will be hidden.
     * @param withAnimation true if a scroll animation is wanted to reach the destination state. Otherwise it will use a direct hiding or a direct showing.
     */
    public void setState(final boolean visible, final boolean withAnimation)
    {
        // With animation, the content stays visible during the slide out, and computeScroll sets
        // it to GONE once the scroller finishes. Without animation, visibility changes at once. A
        // content view must be bound.
        _visible = visible;
        if (withAnimation)
        {
            _contentView.setVisibility(VISIBLE);
            animateScrollTo(computeScrollOffsets());
            _needsGone = !visible;
        }
        else
        {
            scrollTo(computeScrollOffsets());
            _contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        invalidate();
    }

    /**
     * Programmatically set the state of these sliding view (scrolled in or out) with animation
     * @param visible true if the container is expected to be shown
     * @see #setState(boolean, boolean)
     */
    public void setState(final boolean visible)
    {
        setState(visible, true);
    }

    /**
     * @return true if the inner view is visible
     */
    @Override
    public boolean isShown()
    {
        // This reports the requested state, which is true as soon as a show starts, even during
        // the slide.
        return _visible;
    }

    /**
     * Change the view state to the opposite. If it was shown then it will be hidden and otherwise.
     */
    public void toggle()
    {
        setState(!_visible);
    }

    /**
     * Convenient function to call to ensure hidden state
     */
    public void hide()
    {
        setState(false);
    }

    /**
     * Convenient function to call to ensure shown state
     */
    public void show()
    {
        setState(true);
    }

    // PROTECTED FUNCTIONS

    /**
     * Compute the scroll values according to the current side if both hiding and showing roles
     * will be respected
     * @return  a pair with x and y scrollTo values
     */
    protected Pair<Integer, Integer> computeScrollOffsets()
    {
        int scrollX = 0;
        int scrollY = 0;
        // The shown state scrolls to 0,0. When hidden, the view scrolls by the content's measured
        // size so the content moves off toward its side. Example: a 300 wide content on LEFT gets
        // scrollX 300 and is drawn from -300 to 0. Any other side value never scrolls.
        if (!_visible)
        {
            switch (_side)
            {
                case Gravity.LEFT: {
                    scrollX = _contentView.getMeasuredWidth();
                    break;
                }
                case Gravity.RIGHT: {
                    scrollX = -_contentView.getMeasuredWidth();
                    break;
                }
                case Gravity.TOP: {
                    scrollY = _contentView.getMeasuredHeight();
                    break;
                }
                case Gravity.BOTTOM: {
                    scrollY = -_contentView.getMeasuredHeight();
                    break;
                }
            }
        }

        return new Pair<>(scrollX, scrollY);
    }

    /**
     * Atomic call to scrollTo
     * @param scroll x and y scroll values
     */
    protected void scrollTo(final Pair<Integer, Integer> scroll)
    {
        scrollTo(scroll.first, scroll.second);
        invalidate();
    }

    /**
     * Atomic call to scroller animation
     * @param scroll x and y destination scroll values
     */
    protected void animateScrollTo(final Pair<Integer, Integer> scroll)
    {
        // Stopping a running scroll first makes a toggle in mid-slide start from the current
        // scroll position. The scroll then covers the remaining distance in ANIM_TIME ms.
        _scroller.forceFinished(true);
        _scroller.startScroll(  getScrollX(),
                getScrollY(),
                scroll.first - getScrollX(),
                scroll.second - getScrollY(),
                ANIM_TIME);
        invalidate();
    }

    // MODEL

    /**
     * Called by the system once at drawing invalidation, the task of this function is to compute
     * the next displaying offset. This way we can animate the inner View smoothly.
     */
    @Override
    public void computeScroll()
    {
        super.computeScroll();
        // Each draw pass advances the scroll until the scroller reports it is done. Only then is a
        // requested hide applied, so the content is visible for the whole slide.
        if (_scroller.computeScrollOffset())
        {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            invalidate();
        }
        else if (_needsGone)
        {
            _contentView.setVisibility(View.GONE);
            _needsGone = false;
        }
    }

    /**
     * Built-in function. Used here to compute resizing
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_contentView == null)
        {
            return;
        }
        // The content is measured exactly to the ratio of this view's measured size, minus
        // padding. Example: 1000 px wide, ratio 0.5 and padding of 20 on both sides gives 460.
        int neededWidth = (int) (getMeasuredWidth() * _sizeX) - getPaddingLeft() - getPaddingRight();
        int neededHeight = (int) (getMeasuredHeight() * _sizeY) - getPaddingTop() - getPaddingBottom();
        _contentView.measure(MeasureSpec.makeMeasureSpec(neededWidth, MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
        // Measured sizes are only known here, so the first measure after binding applies the
        // current state without animation.
        if (_needsFirstScroll)
        {
            _needsFirstScroll = false;
            setState(_visible, false);
        }
    }

    /**
     * This function implements the offsetting feature. It positions the inner view depending on the side value, so that
     * the inner view aligns with the side.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        if (_contentView != null)
        {
            // The size is recomputed from the layout bounds with the same formula as onMeasure.
            // RIGHT and BOTTOM are offset by the space left over. LEFT and TOP stay at the padding
            // origin.
            final int currentWidth = (int) ((r - l) * _sizeX) - getPaddingLeft() - getPaddingRight();
            final int currentHeight = (int) ((b - t) * _sizeY) - getPaddingTop() - getPaddingBottom();
            int x = 0;
            int y = 0;
            switch (_side)
            {
                case Gravity.LEFT: {
                    x = 0;
                    break;
                }
                case Gravity.RIGHT: {
                    x = getMeasuredWidth() - currentWidth - getPaddingLeft() - getPaddingRight();
                    break;
                }
                case Gravity.TOP: {
                    y = 0;
                    break;
                }
                case Gravity.BOTTOM: {
                    y = getMeasuredHeight() - currentHeight - getPaddingTop() - getPaddingBottom();
                    break;
                }
            }

            _contentView.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + currentWidth + x, getPaddingTop() + currentHeight + y);
        }
    }

    /**
     * Used to help touches/clicks in shown/hidden states. It means that we wont delay the child bound view
     * pressed state for a super-view which is already pressed and blocked over the child.
     * @return false
     */
    @Override
    public boolean shouldDelayChildPressedState()
    {
        return false;
    }

    /**
     * Forbidden function - do not call
     * @param child the view to bind if none is bound yet
     * @see #setContentView(View)
     */
    @Deprecated
    @Override
    public void addView(final View child)
    {
        // Only the first child is accepted through this path, and it is bound as the content view.
        if (_contentView != null)
        {
            throw new UnsupportedOperationException("This view already have a bound child");
        }
        setContentView(child);
    }

    /**
     * Forbidden function - do not call
     * @param view the bound view to remove
     * @see #setContentView(View)
     */
    @Deprecated
    @Override
    public void removeView(final View view)
    {
        // Only the bound content view can be removed. Afterwards onMeasure and onLayout skip the
        // content.
        if (view != _contentView)
        {
            throw new UnsupportedOperationException("No child bound");
        }
        super.removeView(_contentView);
        _contentView = null;
    }

    /**
     * Overrided function - forbidden.
     * Removes all children and unbinds the content view.
     * @see #setContentView(View)
     */
    @Deprecated
    @Override
    public void removeAllViews()
    {
        super.removeAllViews();
        _contentView = null;
    }
}
