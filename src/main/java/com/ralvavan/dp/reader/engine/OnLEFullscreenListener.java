package com.ralvavan.dp.reader.engine;

/**
 * Dispatched when a layout element is about to be shown full screen.
 */
public interface OnLEFullscreenListener {
    void onLEStartFullscreen();
}
