package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Hears the gestures made on a page; the point is in the page container's coordinates.
 */
public interface OnCatchEventWellListener {
    void onCatchBeginGesture(LayoutContainer parent, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point p);

    void onCatchEndGesture(LayoutContainer parent, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection);
}
