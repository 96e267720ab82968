/*
 * Keeps a single ongoing notification, identified by a fixed tag and id 0, and refreshes or
 * removes it each time update is called with the running-task count.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The ongoing notification shown while tasks run, with the number of running tasks.
 */
public class TasksManagerNotifView {

	private static final String NOTIFICATION_TAG = "TasksManagerNotifView";

	private final Context _context;
	private final int _iconRes;
	private final String _ticker;
	private final String _title;
	private final Intent _contentIntent;

	public TasksManagerNotifView(Context context, int iconRes, String ticker, String title, Intent contentIntent) {
		// Application context, so no activity is held by this view.
		_context = context.getApplicationContext();
		_iconRes = iconRes;
		_ticker = ticker;
		_title = title;
		_contentIntent = contentIntent;
	}

	/**
	 * Shows the notification for count running tasks, or removes it when count is 0.
	 */
	public void update(int count) {
		// Fetching the manager this way also creates the tasks channel, which the builder below
		// needs.
		NotificationManager nm = TasksManagerProxy.getNotificationManager(_context);
		// Zero or a negative count removes the notification instead of showing it.
		if (count <= 0) {
			nm.cancel(NOTIFICATION_TAG, 0);
			return;
		}
		Notification.Builder builder = new Notification.Builder(_context, TasksManagerProxy.CHANNEL_ID).setSmallIcon(_iconRes)
				.setTicker(_ticker).setContentTitle(_title).setNumber(count).setOngoing(true);
		if (_contentIntent != null) {
			// FLAG_UPDATE_CURRENT makes the same pending intent carry the latest intent extras;
			// newer Android versions require a mutability flag.
			builder.setContentIntent(PendingIntent.getActivity(_context, 0, _contentIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(NOTIFICATION_TAG, 0, builder.build());
	}
}
