/*
 * Stacks child views vertically: bars marked BEGIN are placed downward from the top edge, bars
 * marked END are placed upward from the bottom edge, and one content child fills the gap between
 * them. onMeasure and onLayout use the same allocation: each bar takes full width and its own
 * height out of what is left, and the content child gets exactly the remainder. For example, with
 * a height of 1000, a BEGIN bar of 120 and an END bar of 80, the content child gets 800 and sits
 * between 120 and 920. addGenericView gives a view full-width, wrap-content params and a
 * semi-transparent background before adding it.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GlasspaneLayout extends ViewGroup {
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static enum Position {
            BEGIN, END, CONTENT
        }

        /**
         * Left null by the attribute-based constructor; only the three-argument constructor sets
         * it.
         */
        Position _position;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height, Position pos) {
            super(width, height);
            _position = pos;
        }
    }

    public GlasspaneLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View.onMeasure sets this layout's own size from the incoming specs, and that size is
        // what the children then share.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        int heightAvailable = getMeasuredHeight();
        View intermediateView = null;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp != null && lp._position != LayoutParams.Position.CONTENT) {
                // measureChild combines these parent specs with the child's own width and height
                // params, so a WRAP_CONTENT bar gets at most the height still free, and bars
                // earlier in child order are served first.
                measureChild(child, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.AT_MOST));
                int heightUsed = child.getMeasuredHeight();
                heightAvailable -= heightUsed;
            } else {
                // A child without params, or marked CONTENT, becomes the content view; if several
                // qualify, the last one in child order is the one measured.
                intermediateView = child;
            }
        }

        // When the bars use up all of the height, the content child is not measured here.
        if (intermediateView != null && heightAvailable > 0) {
            measureChild(intermediateView, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        int topLimit = 0;
        // Bounds are relative to this view, so the bottom limit is the view's height, not b.
        int bottomLimit = b - t;
        int heightAvailable = getMeasuredHeight();
        View intermediateView = null;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Clamped to the height still unassigned; for example, with 100 left, a bar that
            // measured 150 is given 100.
            int childH = Math.min(child.getMeasuredHeight(), heightAvailable);
            int childT = 0, childB = 0;
            switch (lp._position) {
            case BEGIN:
                childT = topLimit;
                childB = topLimit + childH;
                topLimit += childH;
                heightAvailable -= childH;
                break;
            case END:
                childT = bottomLimit - childH;
                childB = bottomLimit;
                bottomLimit -= childH;
                heightAvailable -= childH;
                break;
            case CONTENT:
                if (intermediateView != null) {
                    throw new IllegalStateException("The glasspane can't have multiple content views, for now, but we should be able to place them in a framelaout or whatever");
                }
                intermediateView = child;
                break;
            }
            // The content child is placed after the loop because its bounds depend on every bar,
            // including bars that come after it in child order.
            if (lp._position == LayoutParams.Position.CONTENT) {
                continue;
            }
            child.layout(0, childT, r - l, childB);
        }
        // The content child is laid out only when a positive gap remains between the top and
        // bottom bars.
        if (intermediateView != null && topLimit < bottomLimit) {
            intermediateView.layout(0, topLimit, r - l, bottomLimit);
        }
    }

    void addConfiguredView(View myBar) {
        addView(myBar);
    }

    void addGenericView(View myBar, LayoutParams.Position pos) {
        myBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, pos));
        myBar.setBackgroundColor(0x99000000);
        addConfiguredView(myBar);
    }

    void addGenericView(View myBar, boolean addToTop) {
        // true maps to BEGIN (top) and false maps to END (bottom).
        addGenericView(myBar, addToTop ? LayoutParams.Position.BEGIN : LayoutParams.Position.END);
    }
}
