package com.ralvavan.store.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the classes that create the push listeners in the shared preferences, so that a push received while the application
 * is not running still reaches them, and hands each push to the listeners they create.
 */
public final class PushListenersManager {

    private static final String SHARED_PREFERENCES_NAME = "PushListenersPreferences";
    private static final String CREATORS_KEY = "PushNotificationListenerCreators";

    private PushListenersManager() {
    }

    private static Set<String> loadCreators(Context context) {
        return new HashSet<String>(context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getStringSet(CREATORS_KEY, new HashSet<String>()));
    }

    private static void saveCreators(Context context, Set<String> creators) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putStringSet(CREATORS_KEY, creators);
        editor.commit();
    }

    /**
     * @return true if the creator was added, false if it was there already.
     */
    public static boolean addPushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> creatorClass) {
        Set<String> creators = loadCreators(context);
        boolean isAdded = creators.add(creatorClass.getName());
        saveCreators(context, creators);
        return isAdded;
    }

    /**
     * @return true if the creator was removed, false if it wasn't there.
     */
    public static boolean removePushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> creatorClass) {
        Set<String> creators = loadCreators(context);
        boolean isRemoved = creators.remove(creatorClass.getName());
        saveCreators(context, creators);
        return isRemoved;
    }

    /**
     * Hands a received push to a listener of each registered creator.
     */
    public static void onPushNotificationReceived(Context context, PushData pushData) {
        for (String creatorClassName : loadCreators(context)) {
            try {
                IPushNotificationListenerCreator creator = (IPushNotificationListenerCreator) Class.forName(creatorClassName).newInstance();
                creator.createPushNotificationListener(context).onPushNotificationReceived(pushData);
            } catch (Exception e) {
                Log.e("PushListenersManager", "Push listener creator " + creatorClassName + " failed", e);
            }
        }
    }
}
