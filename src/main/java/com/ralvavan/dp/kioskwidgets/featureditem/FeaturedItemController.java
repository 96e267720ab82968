/*
 * Caches featured items per type in memory and limits how often the server is asked.
 * requestFeaturedItems either replays the cached list to listeners, or asks KioskKitController for
 * fresh items in the device language. The fresh items are then cached with an uptime timestamp and
 * sent to every registered listener. getFeaturedItems reads the cache at once and never starts a
 * request. The single instance holds the listeners, the cache and the timestamps together.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FeaturedItemController {
    
    private static FeaturedItemController sInstance;

    private static String LOG_TAG = FeaturedItemController.class.getSimpleName();

    /**
     * Minimum age of a cached type before a new request is made. It is read on every needUpdate
     * call, so changing it affects later checks.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 900000; // 15min
    
    private List<FeaturedItemControllerListener> _featuredItemsControllerListeners;
    /**
     * Keyed by type. A type gets an entry only after a successful request, and _requestsDelay gets
     * its timestamp at the same moment, so the two maps share their keys.
     */
    private HashMap<String, List<FeaturedItem>> _featuredItems;
    private HashMap<String, Long> _requestsDelay;
    
    public final static FeaturedItemController getInstance() {
        if (null == sInstance) {
            sInstance = new FeaturedItemController();
        }
        return sInstance;
    }
    
    private FeaturedItemController() {
        _featuredItemsControllerListeners = new ArrayList<FeaturedItemControllerListener>();
        _featuredItems = new HashMap<String, List<FeaturedItem>>();
        _requestsDelay = new HashMap<String, Long>();
    }
    
    /*-----------------------------------------------------------
     *
     *  METHOD CLIENTS LISTENERS
     *   
     *---------------------------------------------------------*/
    
    public void addFeaturedItemControllerListener(FeaturedItemControllerListener featuredItemControllerListener) {
        if (!_featuredItemsControllerListeners.contains(featuredItemControllerListener)) {
            _featuredItemsControllerListeners.add(featuredItemControllerListener);
        }
    }
    
    public void removeFeaturedItemControllerListener(FeaturedItemControllerListener featuredItemControllerListener) {
        _featuredItemsControllerListeners.remove(featuredItemControllerListener);
    }

    /*-----------------------------------------------------------
     *
     *  METHOD FOR FEATURED ITEMS REQUEST
     *   
     *---------------------------------------------------------*/
    public List<FeaturedItem> getFeaturedItems(Context context, String type) {
        // Returns a new list, empty for an unknown type, so callers can change it without touching
        // the cache.
        List<FeaturedItem> res = new ArrayList<FeaturedItem>();
        if (_featuredItems.containsKey(type)) {
            res.addAll(_featuredItems.get(type));
        }
        return res;
    }

    public void requestFeaturedItems(Context context, final String type) {
        if (!needUpdate(type)) {
            // Listeners receive the cached list itself, not a copy.
            performFeaturedItemsRetrieved(_featuredItems.get(type));
        } else {
            KioskKitController.getInstance(context).requestFeaturedItems(type, Locale.getDefault().getLanguage(),
                    new OnConnectionHelperFeaturedItemsListener() {

                @Override
                public void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError connectionError) {
                    // On error nothing is cached or timestamped and listeners are not called, so
                    // the next request asks the server again.
                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        Log.i(LOG_TAG, "Featured items retrieved (" + type + " : " + featuredItems.size() + " item" + (featuredItems.size() > 1 ? "s)" : ")"));
                        _featuredItems.put(type, featuredItems);
                        _requestsDelay.put(type, SystemClock.uptimeMillis());
                        performFeaturedItemsRetrieved(featuredItems);
                    }
                }
            });
        }
    }
    
    /**
     * Null or empty types always need an update. Example: items fetched at uptime 1,000,000 ms; a
     * call at 1,600,000 sees 600,000 elapsed, below 900,000, and uses the cache, while a call at
     * 2,000,000 sees 1,000,000 and fetches again. Uptime stops during deep sleep, so sleeping time
     * does not count toward the delay.
     */
    private boolean needUpdate(String type) {
        boolean res = true;
        if (!TextUtils.isEmpty(type)) {
            if (_requestsDelay.containsKey(type)) {
                long elapsedTime = SystemClock.uptimeMillis() - _requestsDelay.get(type);
                if (elapsedTime < DELAY_BETWEEN_TWO_REQUESTS_IN_MS) {
                    Log.w(LOG_TAG, "Doesn't need update, request already made " + elapsedTime + "ms ago.");
                    res = false;
                }
            }
        }
        return res;
    }
    
    private void performFeaturedItemsRetrieved(List<FeaturedItem> featuredItems) {
        for (FeaturedItemControllerListener listener : _featuredItemsControllerListeners) {
            listener.onFeaturedItemRetrieved(featuredItems);
        }
    }
    
    public interface FeaturedItemControllerListener {
        
        void onFeaturedItemRetrieved(List<FeaturedItem> featuredItems);
    }
}
