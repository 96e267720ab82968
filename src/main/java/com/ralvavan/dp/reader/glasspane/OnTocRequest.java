package com.ralvavan.dp.reader.glasspane;

/**
 * Dispatched to show, hide or toggle the table of contents.
 */
public interface OnTocRequest {
    void setTocVisibility(boolean visible, boolean withAnimation);

    void toggleToc();
}
