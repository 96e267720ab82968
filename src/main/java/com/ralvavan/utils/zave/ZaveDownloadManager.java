/*
 * A singleton keeps one DownloadTask per issue id in _tasks. getZave builds the url and size lists
 * and registers the task under the manager's lock, then runs it. The task fetches each url in
 * order with download, which streams to a temporary file and passes it to store, and reports
 * through setProgress and onProgressUpdate. However the task ends, end removes it and refreshes
 * the notification view before listeners hear the outcome.
 */
package com.ralvavan.utils.zave;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads issue packages ("zave") over HTTP into the issue's folder (KioskConstants.buildIssueFilePath).
 * A single-part issue is one file at the source url; a multi-part issue is the list of its parts, the first
 * of which makes the issue readable. A zip download is unpacked into the folder, any other file is stored
 * under its url's name. Marker files in the folder record a complete download and a complete first part.
 * Listeners are told on the main thread.
 */
public class ZaveDownloadManager {

	public enum ZaveType {
		SINGLEPART, MULTIPART
	}

	public interface ZaveDownloadListener {
		void onFirstPartCompleted(String id, boolean hasMultiplePart);

		void onProgressChanged(String id, int globalProgress, int firstPartProgress);

		void onCanceled(String id);

		void onCompleted(String id);

		void onExceptionOccurred(String id, Exception ex);
	}

	/**
	 * Both markers sit inside the issue folder, so deleting the folder clears them too.
	 */
	private static final String MARKER_COMPLETE = ".zave_complete";
	private static final String MARKER_FIRST_PART = ".zave_firstpart";

	private static ZaveDownloadManager sInstance;

	/**
	 * The application context, so the singleton holds on to no shorter-lived context that happened
	 * to call getInstance first.
	 */
	private final Context _context;
	private final List<ZaveDownloadListener> _listeners = new ArrayList<ZaveDownloadListener>();
	/**
	 * Has an entry from getZave's registration until end; guarded by this, the same lock the
	 * synchronized getters take.
	 */
	private final HashMap<String, DownloadTask> _tasks = new HashMap<String, DownloadTask>();
	private TasksManagerNotifView _notifView;

	private ZaveDownloadManager(Context context) {
		_context = context.getApplicationContext();
	}

	public static synchronized ZaveDownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ZaveDownloadManager(context);
		}
		return sInstance;
	}

	public void setTasksManagerNotifView(TasksManagerNotifView notifView) {
		_notifView = notifView;
	}

	public void addListener(ZaveDownloadListener listener) {
		synchronized (_listeners) {
			if (!_listeners.contains(listener)) {
				_listeners.add(listener);
			}
		}
	}

	public void removeListener(ZaveDownloadListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Callbacks iterate over this copy, so a listener may add or remove listeners while it is
	 * being called.
	 */
	private List<ZaveDownloadListener> listeners() {
		synchronized (_listeners) {
			return new ArrayList<ZaveDownloadListener>(_listeners);
		}
	}

	public String getFinalDestPath(String id) {
		return KioskConstants.buildIssueFilePath(_context, id);
	}

	public boolean isDownloaded(String id) {
		return new File(getFinalDestPath(id), MARKER_COMPLETE).exists();
	}

	public boolean isFirstPartDownloaded(String id) {
		return isDownloaded(id) || new File(getFinalDestPath(id), MARKER_FIRST_PART).exists();
	}

	/**
	 * @return the download task of that id while it runs, else null
	 */
	public synchronized Task<?, ?, ?> getTaskFromIssueId(String id) {
		return _tasks.get(id);
	}

	public synchronized long getDownloadTaskIDForIssueID(String id) {
		DownloadTask task = _tasks.get(id);
		return task == null ? -1 : task.getId();
	}

	/**
	 * @return 0..100 while the download of id runs, -1 otherwise
	 */
	public synchronized int getGlobalProgress(String id) {
		DownloadTask task = _tasks.get(id);
		return task == null ? -1 : task._globalProgress;
	}

	public synchronized int getFirstPartProgress(String id) {
		DownloadTask task = _tasks.get(id);
		return task == null ? -1 : task._firstPartProgress;
	}

	/**
	 * Starts downloading the issue id, unless it is already being downloaded.
	 * @param unused always null
	 * @param then runs once the download has succeeded (may be null)
	 * @param parts the parts of a MULTIPART issue; a SINGLEPART issue is the file at sourceUrl
	 */
	public void getZave(Context context, String id, String sourceUrl, TaskInfo taskInfo, ZaveType type, Task<?, ?, ?> unused,
			Task<?, ?, ?> then, List<ZavePart> parts) {
		List<String> urls = new ArrayList<String>();
		List<Long> sizes = new ArrayList<Long>();
		// A MULTIPART type with no parts falls back to sourceUrl and is still marked multi-part; a
		// size of 0 leaves the total unknown until download reads a content length.
		if (type == ZaveType.MULTIPART && parts != null && !parts.isEmpty()) {
			for (ZavePart part : parts) {
				urls.add(part.getZavePartSrc());
				sizes.add(part.getZavePartSize());
			}
		} else {
			urls.add(sourceUrl);
			sizes.add(0L);
		}
		DownloadTask task;
		// Check and put share one lock, so two calls for the same id start a single task, and the
		// second returns without doing anything.
		synchronized (this) {
			if (_tasks.containsKey(id)) {
				return;
			}
			task = new DownloadTask(id, urls, sizes, type == ZaveType.MULTIPART, taskInfo);
			_tasks.put(id, task);
		}
		updateNotifView();
		if (then != null) {
			task.then(then);
		}
		task.execute();
	}

	/**
	 * Reads the count under the lock but calls the view outside it.
	 */
	private void updateNotifView() {
		if (_notifView != null) {
			int count;
			synchronized (this) {
				count = _tasks.size();
			}
			_notifView.update(count);
		}
	}

	private void end(String id) {
		synchronized (this) {
			_tasks.remove(id);
		}
		updateNotifView();
	}

	private class DownloadTask extends Task<Void, Integer, Void> {

		private final String _id;
		private final List<String> _urls;
		private final List<Long> _sizes;
		private final boolean _multiPart;
		private volatile int _globalProgress;
		private volatile int _firstPartProgress;

		DownloadTask(String id, List<String> urls, List<Long> sizes, boolean multiPart, TaskInfo taskInfo) {
			super(ZaveDownloadManager.this._context, taskInfo);
			_id = id;
			_urls = urls;
			_sizes = sizes;
			_multiPart = multiPart;
		}

		@Override
		protected Void doInBackground(Void... params) throws Exception {
			File folder = new File(getFinalDestPath(_id));
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("cannot create " + folder);
			}
			// The sum of the declared part sizes, such as 1000 for parts of 300 and 700 bytes, or
			// 0 when no sizes are known.
			long total = 0;
			for (long size : _sizes) {
				total += size;
			}
			long done = 0;
			for (int i = 0; i < _urls.size() && !isCancelled(); i++) {
				long partDone = download(folder, _urls.get(i), i == 0, done, total);
				done += partDone;
				// When parts ran larger than declared, total is raised to done, so download sees
				// total no greater than doneBefore and estimates it from the next content length.
				total = Math.max(total, done);
				// Runs only after an uncancelled first part, even for a single-part issue; the
				// callback is posted through _handler instead of being called from this loop.
				if (i == 0 && !isCancelled()) {
					new File(folder, MARKER_FIRST_PART).createNewFile();
					_handler.post(new Runnable() {
						@Override
						public void run() {
							for (ZaveDownloadListener listener : listeners()) {
								listener.onFirstPartCompleted(_id, _multiPart);
							}
						}
					});
				}
			}
			// Written only after every part has been stored, so isDownloaded holds only for a
			// finished issue.
			if (!isCancelled()) {
				new File(folder, MARKER_COMPLETE).createNewFile();
			}
			return null;
		}

		/**
		 * Downloads one part into folder, unpacking it when it is a zip.
		 * @return the number of bytes read
		 */
		private long download(File folder, String url, boolean firstPart, long doneBefore, long total) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				long length = connection.getContentLengthLong();
				// total is a local copy here, so this estimate shapes only this part's
				// percentages. A single part with total 0 and length 2000 gets total 2000, and
				// after 500 bytes both figures are 25.
				if (total <= doneBefore && length > 0) {
					total = doneBefore + length;
				}
				File tmp = new File(folder, ".zave_download");
				long read = 0;
				InputStream in = new BufferedInputStream(connection.getInputStream());
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buffer = new byte[16384];
					// Stops on cancellation or when read returns 0 or −1; a cancelled part is not
					// stored.
					for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						read += n;
						int global = total > 0 ? (int) ((doneBefore + read) * 100 / total) : 0;
						// Later parts report 100 for the first part, and an unknown length keeps
						// this at 0 until the part ends. With declared sizes 300 and 700, reading
						// 150 bytes of the first part gives global 15 and first 50.
						int first = firstPart ? (length > 0 ? (int) (read * 100 / length) : 0) : 100;
						setProgress(global, first);
					}
				} finally {
					out.close();
					in.close();
				}
				if (!isCancelled()) {
					store(tmp, folder, url);
					setProgress(total > 0 ? (int) ((doneBefore + read) * 100 / total) : 100, 100);
				}
				tmp.delete();
				return read;
			} finally {
				connection.disconnect();
			}
		}

		private void store(File file, File folder, String url) throws IOException {
			InputStream head = new FileInputStream(file);
			boolean zip;
			try {
				// A file counts as a zip when its first two bytes are 'P' and 'K', the start of a
				// zip local header.
				zip = head.read() == 'P' && head.read() == 'K';
			} finally {
				head.close();
			}
			if (!zip) {
				// Other files are named after the last segment of the url path, or "zave" when the
				// path ends in a slash.
				String name = new URL(url).getPath();
				name = name.substring(name.lastIndexOf('/') + 1);
				if (!file.renameTo(new File(folder, name.length() == 0 ? "zave" : name))) {
					throw new IOException("cannot store " + name);
				}
				return;
			}
			// An entry whose canonical path would fall outside the folder stops the part with an
			// IOException before any of that entry is written.
			String root = folder.getCanonicalPath() + File.separator;
			ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
			try {
				byte[] buffer = new byte[16384];
				for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
					File target = new File(folder, entry.getName());
					if (!target.getCanonicalPath().startsWith(root)) {
						throw new IOException("bad entry " + entry.getName());
					}
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						for (int n; (n = zin.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				zin.close();
			}
		}

		/**
		 * Publishes only on a change, so the read loop, which calls this once per buffer, sends at
		 * most one update per change in either figure.
		 */
		private void setProgress(int global, int first) {
			if (global != _globalProgress || first != _firstPartProgress) {
				_globalProgress = global;
				_firstPartProgress = first;
				publishProgress(global, first);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			for (ZaveDownloadListener listener : listeners()) {
				listener.onProgressChanged(_id, values[0], values[1]);
			}
		}

		/**
		 * end runs before the listeners, so a listener that calls getGlobalProgress already gets
		 * −1.
		 */
		@Override
		protected void onPostExecute(Void result) {
			end(_id);
			for (ZaveDownloadListener listener : listeners()) {
				listener.onCompleted(_id);
			}
		}

		@Override
		protected void onCancelled() {
			end(_id);
			// A cancel or failure after the first part keeps the folder, so the readable first
			// part survives; before that point the whole folder is deleted.
			if (!isFirstPartDownloaded(_id)) {
				FileUtils.deleteDirectory(getFinalDestPath(_id));
			}
			for (ZaveDownloadListener listener : listeners()) {
				listener.onCanceled(_id);
			}
		}

		@Override
		protected void onException(Exception e) {
			end(_id);
			if (!isFirstPartDownloaded(_id)) {
				FileUtils.deleteDirectory(getFinalDestPath(_id));
			}
			for (ZaveDownloadListener listener : listeners()) {
				listener.onExceptionOccurred(_id, e);
			}
		}
	}
}
