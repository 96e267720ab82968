package com.ralvavan.dp.reader.engine;

import android.graphics.Rect;

/**
 * Dispatched when the clipping gesture asks for the clipping tool over a selection.
 */
public interface OnClippingRequest {
    void requestClippingTool(Rect currentSelection);
}
