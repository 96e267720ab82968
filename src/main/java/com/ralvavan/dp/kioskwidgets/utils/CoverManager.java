package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.RightBottomShadowImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * CoverManager keeps cover URLs under identifiers built from the "Issue" or "Title" object id attribute and the
 * requested size, and persists them in shared preferences.
 */
public class CoverManager {

    /** PREFS NAME const **/
    private static final String PREFS_NAME = "CoverSharedPreferences";

    /** Singleton for CoverManager **/
    private static CoverManager sInstance;

    /**
     * getInstance
     * 
     * @param context
     * @return CoverManager instance
     */
    public static CoverManager getInstance(Context context) {
        // Lazy singleton: only the first caller's context is kept, and later contexts are ignored.
        if (sInstance == null) {
            sInstance = new CoverManager(context);
        }
        return sInstance;
    }

    /** Context **/
    private Context _context;

    /** covers maps with identifier based on "Issue" or "Title" object id attribute **/
    private Map<String, String> _coversURL;
    private StringBuilder _coverIDBuilder;

    private KioskKitController _kkController;

    /**
     * Constructor of CoverManager.
     * 
     * @param context
     */
    private CoverManager(Context context) {
        this._context = context;
        this._coversURL = new HashMap<String, String>();
        this._coverIDBuilder = new StringBuilder();
        this._kkController = KioskKitController.getInstance(context);

        // Stored entries are loaded at construction, so identifiers saved by an earlier run
        // resolve before any new lookup.
        load();
    }

    /**
     * Get url of cover
     * 
     * @param obj Title or Issue
     * @param coverSize target size
     * @return url
     */
    public String getCoverURL(Object obj, Point coverSize) {

        // getCoverID builds the key in a shared builder and returns a new String, so this key is
        // not changed by later calls.
        String coverIdentifier = getCoverID(obj, coverSize);
        return getCoverURL(obj, coverSize, coverIdentifier);
    }

    /**
     * Get url of cover
     * 
     * @param obj Title or Issue
     * @param coverSize target size
     * @param coverIdentifier id of cover
     * @return url
     */
    public String getCoverURL(Object obj, Point coverSize, String coverIdentifier) {
        String coverUrl = _coversURL.get(coverIdentifier);

        // A cached identifier is returned as is. Otherwise the result is "" unless an Issue or
        // Title with a non-null id is given.
        if (coverUrl == null) {
            coverUrl = "";
            if (obj instanceof Issue) {
                Issue issue = (Issue) obj;
                if (issue != null && issue.getId() != null) {

                    coverUrl = _kkController.getImageUrl(issue.getCoverId(), coverSize);
                    _coversURL.put(coverIdentifier, coverUrl);

                    // clean obsolete cover url
                    Iterator<Map.Entry<String, String>> iter = _coversURL.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        // Drops every key of this issue that lacks the "*version*" segment, so
                        // older versions of the issue are purged. The entry just stored holds the
                        // current version and stays.
                        if ((entry.getKey().startsWith(issue.getId() + "*")) && (!entry.getKey().contains("*" + issue.getVersion() + "*"))) {
                            iter.remove();
                        }
                    }
                }
            } else if (obj instanceof Title) {
                Title title = (Title) obj;
                if (title != null && title.getId() != null) {
                    coverUrl = this._kkController.getUrlForImageTitleWithId(title.getId(), coverSize);
                    // Title covers are stored but never purged here, because their identifiers
                    // carry no version.
                    _coversURL.put(coverIdentifier, coverUrl);
                }
            }
        }
        return coverUrl;
    }

    /**
     * Returns null when the identifier was never stored or loaded.
     */
    public String getCoverURL(String coverIdentifier) {
        return _coversURL.get(coverIdentifier);
    }

    /**
     * Get Cover ID based on the kind of object, current version and target size
     * 
     * @param obj Title or Issue
     * @param coverSize target size
     * @return cover identifier
     */
    public String getCoverID(Object obj, Point coverSize) {

        if (obj instanceof Issue) {
            Issue issue = (Issue) obj;
            // The builder is shared, so it is cleared before each id is built.
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(issue.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(issue.getVersion());
            _coverIDBuilder.append("*");
            // Width and height are joined with no separator. For example, id "42", version 3 and
            // size 200x300 give "42*3*200300".
            _coverIDBuilder.append(coverSize.x);
            _coverIDBuilder.append(coverSize.y);
        } else if (obj instanceof Title) {
            Title title = (Title) obj;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(title.getId());
            _coverIDBuilder.append("*");
            // Titles leave the version segment empty. For example, id "7" and size 200x300 give
            // "7**200300".
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(coverSize.x);
            _coverIDBuilder.append(coverSize.y);
        }

        return _coverIDBuilder.toString();
    }

    /**
     * check if exist cover from the downloadid
     * 
     * @param downloadId
     * @return target id (null if no id exist)
     */
    public String getAvailableCoverId(String downloadId) {
        String id = null;
        // Returns the last matching key in HashMap order, so the choice is undefined when several
        // keys match. Returns null when none match.
        for (String key : _coversURL.keySet()) {
            if (key.startsWith(downloadId)) {
                id = key;
            }
        }
        return id;
    }

    public boolean containsCoverURL(String coverIdentifier) {
        return _coversURL.containsKey(coverIdentifier);
    }

    public void save() {
        SharedPreferences shareprefs = _context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor shareprefsEditor = shareprefs.edit();
        for (String key : _coversURL.keySet()) {
            shareprefsEditor.putString(key, _coversURL.get(key));
        }
        // commit writes synchronously; its success flag is not checked.
        shareprefsEditor.commit();
    }

    public void load() {
        SharedPreferences shareprefs = _context.getSharedPreferences(PREFS_NAME, 0);
        // The cast holds because save only ever writes String values under this preferences name.
        Map<String, String> coverPaths = (Map<String, String>) shareprefs.getAll();
        String value;
        for (String key : coverPaths.keySet()) {
            value = coverPaths.get(key);
            _coversURL.put(key, value);
        }
    }

    /**
     * Returns an ImageProcessor that renders a shadow around the image bitmap.
     * 
     */
    public static ImageProcessor buildShadowImageProcessor(Context c) {
        ShadowImageProcessor processor = new ShadowImageProcessor();
        // 4 dp is converted to pixels, so the shadow scales with screen density.
        processor.setShadowSize(Pixels.convertDipsToPixels(c, 4));
        // Alpha 120 of 255 gives black at about 47% opacity.
        processor.setShadowColor(Color.argb(120, 0, 0, 0));
        return processor;
    }

    /**
     * Returns an ImageProcessor that renders shadows just on the right and bottom of the image bitmap (e.g. "drop
     * shadow").
     * 
     * @param shadowSize
     * @return image processor
     */
    public static ImageProcessor buildRightBottomShadowImageProcessor(Context c, int shadowSize) {
        RightBottomShadowImageProcessor processor = new RightBottomShadowImageProcessor();
        // shadowSize is used in pixels as given, with no dp conversion.
        processor.setShadowSize(shadowSize);
        processor.setShadowColor(Color.argb(120, 0, 0, 0));
        return processor;
    }
}
