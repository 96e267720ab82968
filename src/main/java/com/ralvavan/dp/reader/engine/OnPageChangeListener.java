/*
 * Told of each page the reader view shows, with its article and page index.
 */
package com.ralvavan.dp.reader.engine;

public interface OnPageChangeListener {
    void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction);
}
