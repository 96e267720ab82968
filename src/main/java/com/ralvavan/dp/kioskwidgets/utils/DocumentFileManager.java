/*
 * Downloads files from URLs into the app's external cache directory and reports where they are
 * stored. Callers go through the singleton: documentFilePath and documentFileExist look up files
 * under DOCUMENT_PATH_DIR, and downloadFile starts a background task. Each started download adds
 * its identifier to a pending list, and the task removes it when it finishes, so the same
 * identifier cannot be started twice while it is running.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.model.DocumentFileItem;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class DocumentFileManager {

	/** The singleton for DocumentFileManager **/
	private static DocumentFileManager _instance;

	/** Document path Dir **/
	public static String DOCUMENT_PATH_DIR = null;

	/** context **/
	private Context _context;

	/** pending identifiers **/
	private List<String> _pendingIdentifiers;

	/** SingleThreadExecutor **/
	private static IExecutor _executor = new SingleThreadExecutor();

	/** Task */
	private Task<DocumentFileItem, Void> _task;

	/**
	 * The context from the first call is kept, and later contexts are ignored.
	 */
	public static DocumentFileManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new DocumentFileManager(context);
		}
		return _instance;
	}

	private DocumentFileManager(Context context) {
		_pendingIdentifiers = new ArrayList<String>();
		if (context != null) {
			_context = context;
			// DOCUMENT_PATH_DIR is static, so the first instance with an external cache directory
			// sets it for all callers; it stays null if there is no such directory.
			if (DOCUMENT_PATH_DIR == null) {
				File cacheDir = _context.getExternalCacheDir();
				if (cacheDir != null) {
					DOCUMENT_PATH_DIR = cacheDir.getAbsolutePath() + File.separator;
				}
			}
		}

	}

	public String documentFilePath(String fileName) {
		String path = "";
		if (!StringUtils.isNullOrEmpty(fileName)) {
			path = DOCUMENT_PATH_DIR + fileName;
		}
		return path;
	}

	public boolean documentFileExist(String fileName) {
		if (!StringUtils.isNullOrEmpty(fileName)) {
			String path = documentFilePath(fileName);
			File videoFile = new File(path);
			if (videoFile != null && videoFile.exists()) {
				return true;
			}
		}
		return false;
	}

	public boolean isPendingDownload(String identifier) {
		// A null or empty identifier counts as pending, so callers treat it as something not to
		// download.
		return (StringUtils.isNullOrEmpty(identifier))
				|| (_pendingIdentifiers.contains(identifier));
	}

	public boolean downloadFile(String identifier, String fileName, String url) {
		boolean download = false;

		// A true result means only that the identifier was accepted; no task starts unless
		// fileName and url are also non-empty.
		if ((!StringUtils.isNullOrEmpty(identifier))
				&& (!_pendingIdentifiers.contains(identifier))) {
			downloadFileInTask(identifier, fileName, url);
			download = true;
		}

		return download;
	}

	private void downloadFileInTask(String identifier, String fileName,
			String url) {
		if ((!StringUtils.isNullOrEmpty(identifier))
				&& (!StringUtils.isNullOrEmpty(fileName))
				&& (!StringUtils.isNullOrEmpty(url))) {

			final DocumentFileItem item = new DocumentFileItem(identifier,
					fileName, url);

			// The identifier is added before the task is queued, so a second downloadFile call for
			// it is refused until postExecute removes it.
			_pendingIdentifiers.add(item.getIdentifier());

			_task = new Task<DocumentFileItem, Void>(item) {

				@Override
				public Void doInBackground() {

					try {
						URL myFileUrl = new URL(_data.getURL());
						File myFile = new File(DOCUMENT_PATH_DIR
								+ _data.getFileName());

						// A file that already exists is never downloaded again or overwritten.
						if (!myFile.exists()) {
							URLConnection ucon = myFileUrl.openConnection();
							InputStream is = ucon.getInputStream();
							try {

							BufferedInputStream bis = new BufferedInputStream(
									is);

							// Read the whole response into memory
							ByteArrayBuffer baf = new ByteArrayBuffer(50);
							int current = 0;
							// The whole response is held in memory, in a buffer that grows from 50
							// bytes, before any of it is written to the file.
							while ((current = bis.read()) != -1) {
								baf.append((byte) current);
							}

							FileOutputStream fos;

							// Write the buffered bytes to the file
							fos = new FileOutputStream(myFile);
							try {
								fos.write(baf.toByteArray());
							} finally {
								fos.close();
							}

							bis.close();
							} finally {
								is.close();
							}

						}
					} catch (IOException e) {
					}

					return null;
				}

				@Override
				public void postExecute(Void result) {
					// The identifier is removed even after a failed download, because the
					// IOException is caught and doInBackground returns normally.
					_pendingIdentifiers.remove(_data.getIdentifier());
				}

			};
			_task.executeOnExecutor(_executor);
		}

	}
}
