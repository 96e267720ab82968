package com.ralvavan.dp.reader.engine;

public class ReaderEngineConstants {
    /** Set from the reader's log option. */
    public static boolean DEBUG_MODE = false;
    public static final boolean DEBUG_ENABLE_HIERARCHY_VIEWER = false;
}
