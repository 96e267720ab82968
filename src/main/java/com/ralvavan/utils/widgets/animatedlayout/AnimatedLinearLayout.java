/*
 * A LinearLayout that carries its own AnimatedLayoutController built on itself, so callers fade it
 * through getAnimatedLayoutController instead of wrapping it.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.content.Context;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {

    protected AnimatedLayoutController _animatedLayoutController = new AnimatedLayoutController(this);

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLayoutController getAnimatedLayoutController() {
        return _animatedLayoutController;
    }
}
