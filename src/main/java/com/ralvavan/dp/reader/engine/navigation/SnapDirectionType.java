package com.ralvavan.dp.reader.engine.navigation;

/**
 * Where a page comes from when it is shown: none (a jump), the next or the previous one.
 */
public enum SnapDirectionType {
    NONE, NEXT, PREVIOUS
}
