/*
 * Robolectric tests of Task chains run through TasksManagerProxy, recorded by RecordingTask in a
 * shared event list. Each task built with a TaskInfo posts a notification under its tag, and the
 * tests read its title to see the state: loading, done, stopped or failed. The tests cover a
 * normal chain, cancelling the running head task found through the proxy, and a task that throws.
 * waitFor polls the main looper until an expected event appears.
 */
package com.ralvavan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TasksManagerProxyTest {

	private final Context _context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because doInBackground adds events off the test thread while the test reads the
	 * list.
	 */
	private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Released once the slow task is inside doInBackground, so the cancel test only looks for it
	 * after it is running.
	 */
	private final CountDownLatch _started = new CountDownLatch(1);

	private TaskInfo info(String tag) {
		// Each state word is followed by the tag; the four words are the notification titles the
		// tests expect.
		return new TaskInfo(tag, android.R.drawable.stat_sys_download, null, null, new Intent(), null, null, "loading", tag,
				"done", tag, "stopped", tag, "failed", tag);
	}

	/**
	 * Behaves according to its name: "slow" runs until cancelled, "broken" throws, and any other
	 * name returns itself followed by the first parameter.
	 */
	private class RecordingTask extends Task<String, Void, String> {
		private final String _name;

		RecordingTask(String name, TaskInfo info) {
			super(RuntimeEnvironment.getApplication(), info);
			_name = name;
		}

		@Override
		protected String doInBackground(String... params) throws Exception {
			_events.add("run " + _name);
			if (_name.equals("slow")) {
				_started.countDown();
				// Loops on isCancelled, so the task stays running until the test cancels it.
				while (!isCancelled()) {
					Thread.sleep(5);
				}
			}
			if (_name.equals("broken")) {
				throw new IllegalStateException("broken");
			}
			// "first" run with "!" gives "first!"; a chained task started without parameters
			// returns just its name, such as "second".
			return _name + (params.length > 0 ? params[0] : "");
		}

		@Override
		protected void onPostExecute(String result) {
			_events.add("post " + result);
		}

		@Override
		protected void onCancelled() {
			_events.add("cancelled " + _name);
		}

		@Override
		protected void onException(Exception e) {
			_events.add("exception " + e.getMessage());
		}
	}

	/**
	 * Up to 500 rounds of 10 ms sleep and a main-looper idle, about five seconds, then an
	 * assertion whose message lists the events seen.
	 */
	private void waitFor(String event) throws InterruptedException {
		for (int i = 0; i < 500 && !_events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(_events + " lacks " + event, _events.contains(event));
	}

	private Notification notification(String tag) {
		NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tasks post their notification with the TaskInfo tag and id 0.
		return shadowOf(nm).getNotification(tag, 0);
	}

	@Test
	public void aTaskRunsThenItsChainedTask() throws Exception {
		RecordingTask first = new RecordingTask("first", info("issue-a"));
		RecordingTask second = new RecordingTask("second", null);
		first.then(second);
		first.execute("!");

		waitFor("post second");
		// The post event of the first task must come right after its run event.
		assertEquals("post first!", _events.get(_events.indexOf("run first") + 1));
		assertSame(first, second.head());
		assertEquals("done", shadowOf(notification("issue-a")).getContentTitle());
		// Once the chain ends, the proxy lists no tasks.
		assertFalse(TasksManagerProxy.getInstance(_context).getTasks().hasNext());
	}

	@Test
	public void cancellingTheHeadStopsTheRunningTaskAndItsChain() throws Exception {
		RecordingTask slow = new RecordingTask("slow", info("issue-b"));
		RecordingTask after = new RecordingTask("after", null);
		slow.then(after);
		slow.execute();
		_started.await();
		assertEquals("loading", shadowOf(notification("issue-b")).getContentTitle());

		// Every listed task is looked up again by its id; only one is found, because the chained
		// task is not listed while the slow one runs.
		Iterator<Task<?, ?, ?>> tasks = TasksManagerProxy.getInstance(_context).getTasks();
		final List<Task<?, ?, ?>> found = new ArrayList<Task<?, ?, ?>>();
		while (tasks.hasNext()) {
			TasksManagerProxy.getInstance(_context).find(tasks.next().getId(), new TasksManagerProxy.SearchTaskRequestListener() {
				public void onTaskRequestReturned(Task<?, ?, ?> task) {
					found.add(task);
				}
			});
		}
		assertEquals(1, found.size());
		// Cancelling through head() reaches the chain from whichever task was found. It must stop
		// the slow task, mark the chained one cancelled and keep it from running.
		found.get(0).head().cancel(false);

		waitFor("cancelled slow");
		assertTrue(after.isCancelled());
		assertFalse(_events.contains("post slow"));
		assertFalse(_events.contains("run after"));
		assertEquals("stopped", shadowOf(notification("issue-b")).getContentTitle());
	}

	@Test
	public void aFailingTaskReportsItsException() throws Exception {
		RecordingTask broken = new RecordingTask("broken", info("issue-c"));
		RecordingTask after = new RecordingTask("after", null);
		broken.then(after);
		broken.execute();

		waitFor("exception broken");
		// The exception ends the chain, so the chained task never runs.
		assertFalse(_events.contains("run after"));
		assertEquals("failed", shadowOf(notification("issue-c")).getContentTitle());
	}
}
