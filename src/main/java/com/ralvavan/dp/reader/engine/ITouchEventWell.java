package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A receiver of the gestures an EventWellLayout detects. The point is in the well's coordinates,
 * or in screen coordinates when the well positions from the screen.
 */
public interface ITouchEventWell {

    enum GestureType {
        SingleTapUpConfirmed, DoubleTap, LongPress, Scale, ScrollHorizontal, ScrollVertical, TouchUp
    }

    enum GestureDirection {
        None, Left, Right, Up, Down
    }

    /**
     * @param value the distance scrolled (pixels) or the scale factor of the step
     * @return true when the receiver handles the gesture; the next receivers don't get it
     */
    boolean onGesture(GestureType type, GestureDirection direction, Constants.Point point, float value);

    /**
     * The end of a gesture this receiver handled.
     */
    void onGestureEnd(GestureType type, GestureDirection direction);
}
