/*
 * Forwards each reading motion it is told of to the one listener set, with the layout container it
 * came from; setting a listener replaces the previous one.
 */
package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Tells its listener of each reading motion found on its page.
 */
public class ReflowDetector {

    public interface OnReflowDetectorListener {
        void onReadingMotionDetected(LayoutContainer sender, ReadingMotion readingMotion);
    }

    private OnReflowDetectorListener _listener;

    public void setOnReflowDetectorListener(OnReflowDetectorListener listener) {
        _listener = listener;
    }

    public void onReadingMotionDetected(LayoutContainer sender, ReadingMotion readingMotion) {
        // With no listener set, the motion is dropped.
        if (_listener != null) {
            _listener.onReadingMotionDetected(sender, readingMotion);
        }
    }
}
