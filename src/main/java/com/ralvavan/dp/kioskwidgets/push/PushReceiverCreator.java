package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

/**
 * Registered by PushController once subscribed: each push is handed to a new PushReceiver.
 */
public class PushReceiverCreator implements IPushNotificationListenerCreator {

	@Override
	public PushNotificationListener createPushNotificationListener(Context context) {
		// Unless the app set them, notifications show the app's own icon and name and open its
		// launcher activity.
		if (PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS == null) {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo info = context.getApplicationInfo();
			PushReceiver.NOTIFICATION_ICON = info.icon;
			PushReceiver.NOTIFICATION_APP_NAME = info.loadLabel(packageManager).toString();
			try {
				PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = Class.forName(packageManager.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return new PushReceiver(context);
	}
}
