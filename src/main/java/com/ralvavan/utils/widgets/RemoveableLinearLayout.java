package com.ralvavan.utils.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.utils.DisplayStateType;

/**
 * A LinearLayout that fades in when it is added to a window (ADDING, then ADDED) and fades out
 * before leaving its parent through removeFromParentView (REMOVING, then REMOVED).
 */
public class RemoveableLinearLayout extends LinearLayout {

    public static final int ANIMATION_DURATION = 300; // ms

    protected DisplayStateType _displayStateType = DisplayStateType.REMOVED;

    public RemoveableLinearLayout(Context context) {
        super(context);
    }

    public DisplayStateType getDisplayStateType() {
        return _displayStateType;
    }

    public void setDisplayStateType(DisplayStateType displayStateType) {
        _displayStateType = displayStateType;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _displayStateType = DisplayStateType.ADDING;
        setAlpha(0f);
        animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (_displayStateType == DisplayStateType.ADDING) {
                    _displayStateType = DisplayStateType.ADDED;
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        animate().cancel();
        _displayStateType = DisplayStateType.REMOVED;
        super.onDetachedFromWindow();
    }

    /**
     * Fades the view out, then removes it from its parent.
     */
    public void removeFromParentView() {
        if (getParent() == null) {
            _displayStateType = DisplayStateType.REMOVED;
            return;
        }
        _displayStateType = DisplayStateType.REMOVING;
        animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // a view re-added meanwhile stays
                if (_displayStateType == DisplayStateType.REMOVING && getParent() != null) {
                    ((ViewGroup) getParent()).removeView(RemoveableLinearLayout.this);
                }
            }
        });
    }
}
