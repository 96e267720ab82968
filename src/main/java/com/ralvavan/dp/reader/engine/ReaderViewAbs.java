package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the reader's view: the direction of a page change.
 */
public abstract class ReaderViewAbs extends FrameLayout {

    public enum NavigationDirection {
        NONE, NEXT, PREVIOUS
    }

    public ReaderViewAbs(Context context) {
        super(context);
    }
}
