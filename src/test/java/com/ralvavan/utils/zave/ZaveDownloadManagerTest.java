/*
 * Runs ZaveDownloadManager against a local HTTP server on a free port and checks single-part,
 * multi-part, cancelled and failing downloads through the events a listener records. The manager
 * is a shared instance fetched in setUp, where the listener is added twice; tearDown removes it
 * once, releases any stalled response and stops the server. Downloads run off the test thread, so
 * waitFor polls the synchronized event list while draining the main looper. serve can stall a
 * response after its first 10 bytes, signalling _sent and holding the handler on _stall until the
 * test or tearDown releases it.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZaveDownloadManagerTest {

	private final Context _context = RuntimeEnvironment.getApplication();
	/**
	 * Listener calls can come from download threads while the test thread reads the list, so it is
	 * synchronized.
	 */
	private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * _stall keeps a stalling response open; _sent tells the test that the first bytes of it are
	 * out.
	 */
	private final CountDownLatch _stall = new CountDownLatch(1);
	private final CountDownLatch _sent = new CountDownLatch(1);
	private HttpServer _server;
	private ZaveDownloadManager _manager;

	private final ZaveDownloadManager.ZaveDownloadListener _listener = new ZaveDownloadManager.ZaveDownloadListener() {
		public void onFirstPartCompleted(String id, boolean hasMultiplePart) {
			_events.add("first " + id + " " + hasMultiplePart);
		}

		public void onProgressChanged(String id, int globalProgress, int firstPartProgress) {
			_events.add("progress " + globalProgress + " " + firstPartProgress);
		}

		public void onCanceled(String id) {
			_events.add("canceled " + id);
		}

		public void onCompleted(String id) {
			_events.add("completed " + id);
		}

		public void onExceptionOccurred(String id, Exception ex) {
			_events.add("exception " + id);
		}
	};

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	private void serve(String path, final byte[] body, final boolean stall) {
		_server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					// The declared length is the whole body even when a stall sends only 10 bytes,
					// so the client keeps waiting for more.
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body, 0, stall ? 10 : body.length);
					out.flush();
					if (stall) {
						_sent.countDown();
						// Blocks the server thread until _stall is counted down; tearDown does
						// this too, so a failed test does not leave it blocked.
						_stall.await();
					}
					exchange.close();
				} catch (Exception e) {
					// Any failure, including the client hanging up, only closes the exchange.
					exchange.close();
				}
			}
		});
	}

	private String url(String path) {
		// Port 0 at creation let the system choose a free port, which is read back here.
		return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
	}

	private void waitFor(String event) throws InterruptedException {
		for (int i = 0; i < 1000 && !_events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives up after about 10 s and reports the events that did arrive.
		assertTrue(_events + " lacks " + event, _events.contains(event));
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.start();
		_manager = ZaveDownloadManager.getInstance(_context);
		_manager.addListener(_listener);
		// Added twice; the single-part test expects "completed issue-1" exactly once, so a
		// repeated add must not double the callbacks.
		_manager.addListener(_listener);
	}

	@After
	public void tearDown() {
		_stall.countDown();
		_manager.removeListener(_listener);
		_server.stop(0);
	}

	@Test
	public void downloadsAndUnpacksASinglePartIssueThenRunsTheNextTask() throws Exception {
		serve("/issue-1.zip", zip("document.xml", "<doc/>"), false);
		final List<String> after = new ArrayList<String>();
		Task<Void, Void, Void> next = new Task<Void, Void, Void>(_context, null) {
			protected Void doInBackground(Void... params) {
				// Runs after the download and records whether the unpacked file is already in the
				// final folder.
				after.add(String.valueOf(new File(_manager.getFinalDestPath("issue-1"), "document.xml").exists()));
				return null;
			}
		};

		_manager.getZave(_context, "issue-1", url("/issue-1.zip"), null, ZaveDownloadManager.ZaveType.SINGLEPART, null, next, null);
		// The task is registered as soon as getZave returns, before the download ends.
		assertTrue(_manager.getTaskFromIssueId("issue-1") != null);
		waitFor("completed issue-1");
		// A single-part issue still reports a first part, with hasMultiplePart false.
		waitFor("first issue-1 false");

		assertEquals(KioskConstants.buildIssueFilePath(_context, "issue-1"), _manager.getFinalDestPath("issue-1"));
		assertTrue(_manager.isDownloaded("issue-1"));
		// Global and first-part progress both reach 100.
		assertTrue(_events.contains("progress 100 100"));
		// First and last occurrence are the same entry, so completion was reported once.
		assertEquals(1, _events.lastIndexOf("completed issue-1") - _events.indexOf("completed issue-1") + 1);
		assertNull(_manager.getTaskFromIssueId("issue-1"));
		// Once done, the issue has no task and its progress reads -1.
		assertEquals(-1, _manager.getGlobalProgress("issue-1"));
		// The next task runs on its own thread after completion, so the test polls for its result.
		for (int i = 0; i < 500 && after.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("true"), after);
	}

	@Test
	public void aMultiPartIssueIsReadableAfterItsFirstPart() throws Exception {
		serve("/p1.zip", zip("document.xml", "<doc/>"), false);
		serve("/p2.pdf", "%PDF-1.4 second part".getBytes("UTF-8"), false);
		List<ZavePart> parts = new ArrayList<ZavePart>();
		for (String src : new String[] { "/p1.zip", "/p2.pdf" }) {
			ZavePart part = new ZavePart();
			part.setZavePartSrc(url(src));
			parts.add(part);
		}

		// No single source url is given; the parts list supplies both files.
		_manager.getZave(_context, "issue-2", null, null, ZaveDownloadManager.ZaveType.MULTIPART, null, null, parts);
		waitFor("completed issue-2");

		// The first part is reported before the whole issue completes.
		assertTrue(_events.indexOf("first issue-2 true") < _events.indexOf("completed issue-2"));
		File folder = new File(_manager.getFinalDestPath("issue-2"));
		assertTrue(new File(folder, "document.xml").exists());
		// The non-zip part is stored under the file name from its url, beside the unpacked zip
		// contents.
		assertTrue(new File(folder, "p2.pdf").exists());
		assertTrue(_manager.isFirstPartDownloaded("issue-2"));
	}

	@Test
	public void cancellingThroughTheTasksManagerStopsTheDownload() throws Exception {
		// A 100000-byte body, of which only 10 bytes are sent before the stall.
		serve("/slow.zip", new byte[100000], true);
		_manager.getZave(_context, "issue-3", url("/slow.zip"), null, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null);
		// Waits until the first bytes are out, so the download task exists and is running when it
		// is cancelled.
		_sent.await();

		TasksManagerProxy.getInstance(_context).find(_manager.getDownloadTaskIDForIssueID("issue-3"),
				new TasksManagerProxy.SearchTaskRequestListener() {
					public void onTaskRequestReturned(Task<?, ?, ?> task) {
						// Cancels the head of the task chain found by id, through the tasks
						// manager rather than the download manager.
						task.head().cancel(false);
					}
				});
		// Releasing the stall closes the exchange, so the blocked download read returns and the
		// cancellation can be seen.
		_stall.countDown();
		waitFor("canceled issue-3");

		assertFalse(_events.contains("completed issue-3"));
		assertFalse(_manager.isDownloaded("issue-3"));
		assertFalse(new File(_manager.getFinalDestPath("issue-3")).exists());
		// After cancelling, the issue maps to no task id, shown by -1, and no folder is left.
		assertEquals(-1L, _manager.getDownloadTaskIDForIssueID("issue-3"));
	}

	@Test
	public void aMissingSourceReportsAnException() throws Exception {
		_manager.getZave(_context, "issue-4", url("/none.zip"), null, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null);
		// The server has no context for this path, so it answers 404, which the manager reports as
		// an exception.
		waitFor("exception issue-4");

		assertFalse(_manager.isFirstPartDownloaded("issue-4"));
		// A failed download leaves no first part and no issue folder.
		assertFalse(new File(_manager.getFinalDestPath("issue-4")).exists());
	}
}
