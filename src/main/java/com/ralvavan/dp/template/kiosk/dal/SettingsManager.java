/*
 * Extends the base kiosk settings with two values kept in the same preferences file as the base
 * class. Both are read once when the single instance is built, are changed only in memory by the
 * setters, and are written back when save runs.
 */
package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;

/**
 * 
 * Settings Manager of the kiosk app: the display mode and the last pager position, beside the
 * issue hashes of the base class.
 * 
 */
public class SettingsManager extends com.ralvavan.dp.kioskwidgets.dal.SettingsManager {

    private static final String DEFAULT_DISPLAY_MODE_KEY = "defaultDisplayMode";
    private static final String LAST_COVER_FLOW_POSITION_KEY = "lastCoverFlowPosition";

    private int _defaultDisplayMode;
    private int _lastCoverFlowPosition;

    public static SettingsManager _instance = null;

    /**
     * The first context given builds the instance; later calls return it and ignore their context.
     */
    public static SettingsManager getInstance(Context context) {
        if (null == _instance) {
            _instance = new SettingsManager(context);
        }

        return _instance;
    }

    protected SettingsManager(Context context) {
        super(context);
        SharedPreferences settingsShared = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults apply when nothing was saved: grid display mode and position 0.
        _defaultDisplayMode = settingsShared.getInt(DEFAULT_DISPLAY_MODE_KEY, ListIssueViewSwitcher.DISPLAY_MODE_GRID);
        _lastCoverFlowPosition = settingsShared.getInt(LAST_COVER_FLOW_POSITION_KEY, 0);
    }

    @Override
    public void save(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putInt(DEFAULT_DISPLAY_MODE_KEY, _defaultDisplayMode);
        edit.putInt(LAST_COVER_FLOW_POSITION_KEY, _lastCoverFlowPosition);
        // commit writes to disk synchronously before returning.
        edit.commit();
    }

    public int getDefaultDisplayMode() {
        return _defaultDisplayMode;
    }

    public void setDefaultDisplayMode(int displayMode) {
        // Not stored until save is called.
        _defaultDisplayMode = displayMode;
    }

    public int getLastCoverFlowPosition() {
        return _lastCoverFlowPosition;
    }

    public void setLastCoverFlowPosition(int position) {
        _lastCoverFlowPosition = position;
    }
}
