package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * The reader's first view: once it has a size, the reader learns the screen size and starts.
 */
@SuppressLint("ViewConstructor")
public class MainLayoutInitialization extends LinearLayout {

    private ReaderActivity _readerActivity;

    public MainLayoutInitialization(Context context, ReaderActivity readerActivity) {
        super(context);
        _readerActivity = readerActivity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            _readerActivity.initializeScreenSize(w, h);
        }
    }
}
