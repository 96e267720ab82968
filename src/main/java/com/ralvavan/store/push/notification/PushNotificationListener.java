/*
 * Receives a push through the listener that a registered creator builds.
 */
package com.ralvavan.store.push.notification;

import com.ralvavan.store.push.model.PushData;

public interface PushNotificationListener {

    public void onPushNotificationReceived(PushData data);
}
