/*
 * Holds the reader's launch options as one process-wide instance: readExtras copies them from the
 * intent extras, and the reader's classes read them back through the getters. Until readExtras
 * runs, the getters return the field defaults, which match the defaults readExtras itself uses, so
 * a never-filled instance behaves like an intent with no options.
 */
package com.ralvavan.dp.reader;

import android.os.Bundle;

/**
 * The options the reader's intent gives, under ReaderActivity's EXTRA_OPTION_* keys; an option
 * missing from the intent takes its default.
 */
public class ReaderExtraOptions {

    private static ReaderExtraOptions sInstance;

    private String _guiXmlPath;
    private int _helpDrawable = -1;
    private int _loadingLayout = -1;
    private boolean _logEnable;
    private String _logFileName;
    private boolean _displayLoadingErrors = true;
    private boolean _allowedPinchToZoom = true;
    private boolean _sublayoutScrollBarsEnable = true;
    private boolean _sublayoutScrollBarsAlwaysVisible;
    private boolean _displayGlassPan;

    /**
     * Synchronized so two threads asking at first get the same instance.
     */
    public static synchronized ReaderExtraOptions getInstance() {
        if (sInstance == null) {
            sInstance = new ReaderExtraOptions();
        }
        return sInstance;
    }

    /**
     * Overwrites every field, so options from an earlier launch never carry over; the bundle must
     * not be null, since each read goes through it.
     */
    public void readExtras(Bundle extras) {
        _guiXmlPath = extras.getString(ReaderActivity.EXTRA_OPTION_GUI);
        // Resource options default to -1, the getters' mark for none.
        _helpDrawable = extras.getInt(ReaderActivity.EXTRA_OPTION_HELP, -1);
        _loadingLayout = extras.getInt(ReaderActivity.EXTRA_OPTION_LOADING, -1);
        _logEnable = extras.getBoolean(ReaderActivity.EXTRA_OPTION_LOG_ENABLE, false);
        _logFileName = extras.getString(ReaderActivity.EXTRA_OPTION_LOG_FILE_NAME);
        // Three options default to true when missing: showing loading errors, pinch to zoom and
        // sublayout scroll bars.
        _displayLoadingErrors = extras.getBoolean(ReaderActivity.EXTRA_OPTION_DISPLAY_LOADING_ERRORS, true);
        _allowedPinchToZoom = extras.getBoolean(ReaderActivity.EXTRA_OPTION_ALLOWS_PINCH_TO_ZOOM, true);
        _sublayoutScrollBarsEnable = extras.getBoolean(ReaderActivity.EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ENABLE, true);
        _sublayoutScrollBarsAlwaysVisible = extras.getBoolean(ReaderActivity.EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ALWAYS_VISIBLE, false);
        _displayGlassPan = extras.getBoolean(ReaderActivity.EXTRA_OPTION_DISPLAY_GLASSPAN, false);
    }

    /**
     * Null when the intent gives no GUI path.
     */
    public String getGuiXmlPath() {
        return _guiXmlPath;
    }

    /**
     * @return the help image's resource, -1 for none
     */
    public int getHelpDrawable() {
        return _helpDrawable;
    }

    /**
     * @return the loading view's layout, -1 for the default spinner
     */
    public int getLoadingLayout() {
        return _loadingLayout;
    }

    public boolean isLogEnable() {
        return _logEnable;
    }

    /**
     * Null when the intent names no log file.
     */
    public String getLogFileName() {
        return _logFileName;
    }

    public boolean displayLoadingErrors() {
        return _displayLoadingErrors;
    }

    public boolean isAllowedPinchToZoom() {
        return _allowedPinchToZoom;
    }

    public boolean isSublayoutScrollBarsEnable() {
        return _sublayoutScrollBarsEnable;
    }

    public boolean isSublayoutScrollBarsAlwaysVisible() {
        return _sublayoutScrollBarsAlwaysVisible;
    }

    public boolean displayGlassPan() {
        return _displayGlassPan;
    }
}
