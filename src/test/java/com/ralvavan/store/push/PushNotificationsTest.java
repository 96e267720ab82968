/*
 * A Robolectric test of the push cycle: subscribing through KioskKitController registers a token
 * with the replacement backend, and a received push reaches a listener built from a registered
 * creator class. Unsubscribing then removes the registration. It starts from fresh singletons and
 * backend state by reusing InAppPurchaseTest.newController. The listener hands each PushData to
 * the static sReceived, which is how the test reads what was delivered.
 */
package com.ralvavan.store.push;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.store.push.google.GooglePushManager;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.ralvavan.utils.DeviceUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ReplacementBackend;

/**
 * Push notifications through KioskKitController, the push manager that PushManagerFactory makes (the push stand-in) and the
 * replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * The controller is given Creator as a class, not as an object, so its listener can reach the
     * test only through this static reference.
     */
    static final AtomicReference<PushData> sReceived = new AtomicReference<PushData>();

    /**
     * Public and static with the default no-argument constructor, the form in which it is handed
     * to addPushNotificationListenerCreator.
     */
    public static class Creator implements IPushNotificationListenerCreator {
        @Override
        public PushNotificationListener createPushNotificationListener(Context context) {
            // The listener stores each PushData it receives, replacing the one before.
            return sReceived::set;
        }
    }

    @Test
    public void subscribesReceivesAndUnsubscribes() throws Exception {
        KioskKitController controller = InAppPurchaseTest.newController();
        String uid = DeviceUtils.getOpenUDID(RuntimeEnvironment.getApplication());
        AtomicReference<String> result = new AtomicReference<String>();
        controller.requestPushSubscribe("sender", Arrays.asList("morning"), new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                result.set("subscribed");
            }

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                result.set(connectionError.getType().name());
            }
        });
        assertEquals("subscribed", await(result));
        Map<String, Object> registration = ReplacementBackend.shared().state().pushRegistration(uid);
        assertTrue(((String) registration.get("notificationToken")).startsWith("local-"));

        assertTrue(controller.addPushNotificationListenerCreator(Creator.class));
        Bundle push = new Bundle();
        // The "alert" inside the aps JSON becomes the message, and the extra "issueId" key comes
        // back among the additional fields.
        push.putString("aps", "{\"alert\":\"New issue\",\"content-available\":false}");
        push.putString("issueId", "morning-2");
        GooglePushManager.receivePush(RuntimeEnvironment.getApplication(), push);
        assertEquals("New issue", await(sReceived).getMessage());
        assertEquals("morning-2", sReceived.get().getAdditionalFields().get("issueId"));
        assertTrue(controller.removePushNotificationListenerCreator(Creator.class));

        // Clearing the reference makes the await wait for the unsubscribe callback instead of
        // returning the earlier "subscribed".
        result.set(null);
        controller.requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {
            @Override
            public void onPushNotificationsUnsubscriptionCompleted() {
                result.set("unsubscribed");
            }

            @Override
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError) {
                result.set(connectionError.getType().name());
            }
        });
        assertEquals("unsubscribed", await(result));
        assertNull(ReplacementBackend.shared().state().pushRegistration(uid));
    }
}
