package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Singleton class which manage all the covers url in the application.
 * 
 */
public class CoverManager {

    /**
     * Holds the first instance for the life of the process; the context passed to that first
     * getInstance call is the one kept and used for every later lookup and for preferences.
     */
    private static CoverManager sInstance;
    private Context _context;

    private Map<String, String> _coversURL;
    private StringBuilder _coverIDBuilder;
    private static final String PREFS_NAME = "CoverSharedPreferences";

    /**
     * Return the instance of the {@link CoverManager}.
     * 
     * @param context
     * @return the i{@link CoverManager} of this class.
     */
    public static CoverManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CoverManager(context);
        }
        return sInstance;
    }

    /**
     * Private constructor of {@link CoverManager}. A CoverManager is a
     * singleton.
     * 
     * @param context
     */
    private CoverManager(Context context) {
        _context = context;
        _coversURL = new HashMap<String, String>();
        _coverIDBuilder = new StringBuilder();
        // Fills the in-memory cache from preferences, so URLs saved by an earlier save() are found
        // by containsCoverURL without asking the kiosk controller again.
        load();
    }

    /**
     * Returns URL to the {@link Issue} cover.
     * 
     * @param issue : the {@link Issue} for which the URL has to be retrieved.
     * @param size : desired {@link Point} size.
     * @return the URL which contains the {@link Issue} cover.
     */
    public String getCoverURL(Issue issue, Point size) {
        String coverIdentifier = getCoverID(issue, size);
        return getCoverURL(issue, size, coverIdentifier);
    }

    /**
     * Returns URL to the {@link Issue} cover with specific size.
     * 
     * @param issue : the {@link Issue} for which the URL has to be retrieved.
     * @param size : desired {@link Point} size.
     * @param coverIdentifier
     * @return the URL which contains the {@link Issue} cover.
     */
    public String getCoverURL(Issue issue, Point size, String coverIdentifier) {
        String coverURL = _coversURL.get(coverIdentifier);
        if (coverURL == null) {
            // On a miss the URL is fetched from the kiosk controller and cached under the
            // composite identifier, not the raw cover id.
            coverURL = KioskKitController.getInstance(_context).getImageUrl(issue.getCoverId(), size);
            _coversURL.put(coverIdentifier, coverURL);
            
            Iterator<Map.Entry<String, String>> iter = _coversURL.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // Drops cached URLs for other versions of this issue. For id "A1" at version 5,
                // "A1*4*200300" is removed. The entry just put always stays, because its key
                // contains "*5*".
                if (entry.getKey().startsWith(issue.getId() + "*") && !entry.getKey().contains("*"+issue.getVersion()+"*"))
                    iter.remove();
            }           
        }
        return coverURL;
    }

    /**
     * Returns the ID cover by {@link Issue}.
     * 
     * @param issue
     * @param imageSize
     * @return the ID cover by {@link Issue}
     */
    public String getCoverID(Issue issue, Point imageSize) {
        // The builder is reused between calls. toString() returns a new String, so a returned
        // identifier does not change on the next call. Example: id "A1", version 5, size 200x300
        // gives "A1*5*200300".
        _coverIDBuilder.setLength(0);
        _coverIDBuilder.append(issue.getId());
        _coverIDBuilder.append("*");
        _coverIDBuilder.append(issue.getVersion());
        _coverIDBuilder.append("*");
        _coverIDBuilder.append(imageSize.x);
        _coverIDBuilder.append(imageSize.y);
        return _coverIDBuilder.toString();
    }

    /**
     * Check if the current Cover Manager contains a cover for the specific {@link String} (cover ID).
     * 
     * @param coverIdentifier : identifier of the cover.
     * @return true if there is a cover for this identifier.
     */
    public boolean containsCoverURL(String coverIdentifier) {
        return _coversURL.containsKey(coverIdentifier);
    }

    /**
     * Save the current cover Manager in a {@link SharedPreferences}.
     */
    public void save() {
        SharedPreferences sharedPrefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        // Keys are only put, never removed, so entries dropped from memory by getCoverURL stay in
        // the preferences file and are read back by load().
        for (String key : _coversURL.keySet()) {
            sharedPrefsEditor.putString(key, _coversURL.get(key));
        }
        // Applying the changes
        sharedPrefsEditor.commit();
    }

    /**
     * Load the {@link SharedPreferences} in the current Cover Manager.
     */
    @SuppressWarnings("unchecked")
    public void load() {
        SharedPreferences sharedPrefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The cast assumes every stored value is a String; save() only ever writes strings under
        // PREFS_NAME.
        Map<String, String> map = (Map<String, String>) sharedPrefs.getAll();
        for (final String key : map.keySet()) {
            String value = map.get(key);
            _coversURL.put(key, value);
        }
    }
    
    public static ImageProcessor buildShadowImageProcessor(Context c)
    {
        ShadowImageProcessor imageProcessor = new ShadowImageProcessor();
        // 8 dp is converted to pixels so the shadow has the same physical size on every screen
        // density.
        imageProcessor.setShadowSize(Pixels.convertDipsToPixels(c, 8));
        // Alpha 120 of 255 gives black at roughly 47% opacity.
        imageProcessor.setShadowColor(Color.argb(120, 0, 0, 0));
        return imageProcessor;
    }
}
