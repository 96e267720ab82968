/*
 * Checks that a push about a new issue, handed in through GooglePushManager.receivePush after
 * PushController has subscribed, posts a notification that opens the app on that issue. The test
 * first builds a controller and registers a PushControllerListener. It then initialises
 * PushController and subscribes, waiting until the listener reports the outcome. After that it
 * hands in push data and inspects the notifications recorded by Robolectric's NotificationManager
 * shadow.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.store.push.google.GooglePushManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push about a new issue, once the app subscribed through PushController, handed in by the push
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void aPushAboutANewIssuePostsANotificationThatOpensTheApp() throws Exception {
        // Called only for what building the controller sets up; the returned controller is not
        // kept.
        InAppPurchaseTest.newController();
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> subscribed = new AtomicReference<String>();
        PushController push = PushController.getInstance(app);
        push.addPushListener(new PushController.PushControllerListener() {
            public void onPushSubscribed(List<String> titles) { subscribed.set("subscribed " + titles); }
            public void onPushUnsubscribed() { }
            public void onPushError(ConnectionError error) { subscribed.set("error " + error.getType()); }
        });
        push.initialize("sender");
        push.subscribeToNotification();
        // A successful subscription with null titles records "subscribed null". An error would
        // record "error <type>" instead and fail this equality.
        assertEquals("subscribed null", await(subscribed));

        Bundle data = new Bundle();
        // The alert in the "aps" JSON becomes the notification text. titleId and issueId name the
        // issue the notification is about.
        data.putString("aps", "{\"alert\":\"Morning Letter 2 is out\",\"content-available\":false}");
        data.putString("titleId", "morning");
        data.putString("issueId", "morning-2");
        GooglePushManager.receivePush(app, data);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Morning Letter 2 is out", shadowOf(notification).getContentText());
        // The notification title is the app's public name from its string resources.
        assertEquals(app.getString(com.postkolik.vdp.R.string.afdptek_public_app_name), shadowOf(notification).getContentTitle());
        // The pending intent's saved intent must target the app's launcher activity and carry the
        // issue id under PushReceiver.EXTRA_PUSH_ISSUE.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(launcher.getComponent(), opens.getComponent());
        assertEquals("morning-2", opens.getStringExtra(PushReceiver.EXTRA_PUSH_ISSUE));

        // a later push about another issue leaves the first notification on its own issue
        data.putString("issueId", "morning-1");
        GooglePushManager.receivePush(app, data);
        // The second push adds a notification rather than replacing the first, so two are posted.
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertEquals("morning-2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(PushReceiver.EXTRA_PUSH_ISSUE));
    }
}
