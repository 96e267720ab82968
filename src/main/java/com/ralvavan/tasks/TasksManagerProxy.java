/*
 * execute registers a task under its id, posts its running notification and runs doInBackground on
 * a pooled thread. It then posts finish to the task's own handler. finish removes the task and
 * chooses cancelled over exception over success. It updates the notification, calls the matching
 * callback and, only on success, starts the next chained task without parameters. _tasks is
 * guarded by its own lock, since the pool threads, finish, find and getTasks all touch it.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on background threads, keeps the live ones by id and shows the notification of each task
 * that has a TaskInfo.
 */
public class TasksManagerProxy {

	public interface SearchTaskRequestListener {
		void onTaskRequestReturned(Task<?, ?, ?> task);
	}

	static final String CHANNEL_ID = "tasks";

	private static TasksManagerProxy sInstance;

	/**
	 * Cached pool: a new thread when none is idle, so tasks never wait for each other.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final LinkedHashMap<Long, Task<?, ?, ?>> _tasks = new LinkedHashMap<Long, Task<?, ?, ?>>();

	/**
	 * context is not used; the single instance is shared by all callers.
	 */
	public static synchronized TasksManagerProxy getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TasksManagerProxy();
		}
		return sInstance;
	}

	/**
	 * @return the notification manager of context, with the tasks' channel
	 */
	static NotificationManager getNotificationManager(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Called before every notification; creating a channel whose id already exists does not
		// add a second one.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Tasks", NotificationManager.IMPORTANCE_LOW));
		return nm;
	}

	/**
	 * Answers with the live task of that id, or null.
	 */
	public void find(long id, SearchTaskRequestListener listener) {
		Task<?, ?, ?> task;
		synchronized (_tasks) {
			task = _tasks.get(id);
		}
		// Answered synchronously on the caller's thread, outside the lock.
		listener.onTaskRequestReturned(task);
	}

	/**
	 * @return the live tasks, as they are now
	 */
	public Iterator<Task<?, ?, ?>> getTasks() {
		synchronized (_tasks) {
			// A copy, so callers can iterate while tasks are added or removed.
			return new ArrayList<Task<?, ?, ?>>(_tasks.values()).iterator();
		}
	}

	<P, Pr, R> void execute(final Task<P, Pr, R> task, final P[] params) {
		synchronized (_tasks) {
			// Registered before it starts, so find sees it at once.
			_tasks.put(task.getId(), task);
		}
		notify(task, Task.STATE_RUNNING);
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				R result = null;
				Exception exception = null;
				// Recorded so cancel(true) can interrupt this thread while doInBackground runs.
				task.setThread(Thread.currentThread());
				try {
					// A task cancelled before its thread starts skips its work; finish then
					// reports it as cancelled.
					if (!task.isCancelled()) {
						result = task.doInBackground(params);
					}
				} catch (Exception e) {
					exception = e;
				} finally {
					task.setThread(null);
					// Clears any interrupt left by cancel, so the pooled thread does not start its
					// next task interrupted.
					Thread.interrupted();
				}
				final R finalResult = result;
				final Exception finalException = exception;
				task._handler.post(new Runnable() {
					@Override
					public void run() {
						finish(task, finalResult, finalException);
					}
				});
			}
		});
	}

	private <R> void finish(Task<?, ?, R> task, R result, Exception exception) {
		synchronized (_tasks) {
			_tasks.remove(task.getId());
		}
		// Cancellation wins: a task cancelled while it runs and then throws gets onCancelled, not
		// onException.
		if (task.isCancelled()) {
			notify(task, Task.STATE_CANCELLED);
			task.onCancelled();
		} else if (exception != null) {
			notify(task, Task.STATE_EXCEPTION);
			task.onException(exception);
		} else {
			notify(task, Task.STATE_SUCCESS);
			task.onPostExecute(result);
			// Only success starts the chain; on failure the next task never runs, and cancel has
			// already cancelled it.
			if (task.getNext() != null) {
				task.getNext().executeWithoutParams();
			}
		}
	}

	private void notify(Task<?, ?, ?> task, int state) {
		TaskInfo info = task.getTaskInfo();
		// Tasks without TaskInfo run with no notification.
		if (info == null) {
			return;
		}
		Context context = task._context;
		Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID).setSmallIcon(info.getIconRes())
				.setLargeIcon(info.getIcon()).setContentTitle(info.getTitle(state)).setContentText(info.getText(state))
				.setOngoing(state == Task.STATE_RUNNING).setAutoCancel(state != Task.STATE_RUNNING);
		if (state == Task.STATE_RUNNING) {
			builder.setProgress(0, 0, true);
		}
		Intent intent = info.getIntent(state);
		if (intent != null) {
			// The task id as request code keeps each task's pending intent distinct.
			builder.setContentIntent(PendingIntent.getActivity(context, (int) task.getId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Same tag and id 0 for every state, so the final state replaces the running notification;
		// tasks sharing a tag share one.
		getNotificationManager(context).notify(info.getTag(), 0, builder.build());
	}
}
