package com.ralvavan.store.push.notification;

import android.content.Context;

/**
 * Creates the listener of a received push. Implementations need a public constructor without arguments.
 */
public interface IPushNotificationListenerCreator {

    public PushNotificationListener createPushNotificationListener(Context context);
}
