/*
 * Persists kiosk data in the private SharedPreferences file named by PREFS_NAME. The static facade
 * stores and reads one hash string per issue ID, using the ID itself as the key, and needs no
 * singleton instance.
 */
package com.ralvavan.dp.kioskwidgets.dal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Settings Manager (persistence for kiosk settings)
 * 
 */
public class SettingsManager {

    protected static final String PREFS_NAME = "kioskPreferences";
    
    private void load(Context context) {
        
    }
    
    public void save(Context context) {
        SharedPreferences settingsShared = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = settingsShared.edit();
        edit.commit();
    }  
    
    /**
     * Created lazily on the first getInstance call; later calls return the same object and ignore
     * the Context they pass.
     */
    public static SettingsManager _instance = null;
    public static SettingsManager getInstance(Context context) {
        if (null == _instance) {
            _instance = new SettingsManager(context);
        }
        
        return _instance;
    }
    
    protected SettingsManager(Context context) {        
        load(context);
    }

    // ********************************************
    //
    // Static facade
    //
    // ********************************************
    
    public static void addIssueHash(Context context, String issueID, String hash) {
        SharedPreferences settingsShared = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = settingsShared.edit();
        edit.putString(issueID, hash);
        // commit writes synchronously. A second call with the same issue ID overwrites the earlier
        // hash.
        edit.commit();
    }   
    
    public static String getIssueHash(Context context, String issueID) {
        SharedPreferences settingsShared = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no hash has been stored for this issue ID.
        return settingsShared.getString(issueID, null);
    }
    
}
