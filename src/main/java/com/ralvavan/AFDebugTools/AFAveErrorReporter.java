/*
 * Records crashes to disk and offers them at the next start. The constructor installs the instance
 * as the default uncaught-exception handler and keeps the handler it replaces. Each crash writes
 * one timestamped text file into the error_reports folder, then hands the exception on.
 * CheckErrorAndSendMail later gathers those files, deletes them and offers to share their text.
 * getInstance must run before any crash can be recorded.
 */
package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.R;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Writes the stack trace of each crash to a file, and offers on the next start to send the stored
 * reports by mail.
 */
public class AFAveErrorReporter implements Thread.UncaughtExceptionHandler {

	private static AFAveErrorReporter sInstance;

	private final File _folder;
	private final String _appName;
	/**
	 * Handler that was installed before this one, or null. It is called after the report is
	 * written, so the usual crash handling still runs.
	 */
	private final Thread.UncaughtExceptionHandler _previousHandler;

	private AFAveErrorReporter(Context context, String appName) {
		_folder = new File(context.getFilesDir(), "error_reports");
		_appName = appName;
		_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Only the first call builds the reporter and installs it as handler. Later calls return it
	 * unchanged and ignore their context and app name.
	 */
	public static synchronized AFAveErrorReporter getInstance(Context context, String appName) {
		if (sInstance == null) {
			sInstance = new AFAveErrorReporter(context, appName);
		}
		return sInstance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The folder may not exist on the first crash; mkdirs does nothing when it already does.
		_folder.mkdirs();
		try {
			// The millisecond timestamp keeps report names apart, giving names of the form
			// appName-<millis>.txt.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(_folder, _appName + "-" + System.currentTimeMillis() + ".txt")));
			ex.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (_previousHandler != null) {
			_previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * When reports are stored, asks whether to mail them; they are deleted either way.
	 */
	public void CheckErrorAndSendMail(final Activity activity) {
		// listFiles gives null when the folder was never created, which means no crash was
		// recorded.
		final File[] reports = _folder.listFiles();
		if (reports == null || reports.length == 0) {
			return;
		}
		final StringWriter text = new StringWriter();
		for (File report : reports) {
			try {
				text.append(report.getName()).append('\n').append(FileUtils.readFileToString(report, "UTF-8")).append('\n');
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each file is deleted after the read attempt, so a report is offered only once, even
			// when it could not be read.
			report.delete();
		}
		DialogUtils.showSimpleQuestionDial(activity, android.R.drawable.ic_dialog_alert, _appName,
				activity.getString(R.string.afau_error_report_question), activity.getString(android.R.string.yes),
				activity.getString(android.R.string.no), new DialogUtils.SimpleQuestionListener() {
					@Override
					public void dialogResponse(boolean response, Object tag) {
						if (response) {
							Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
									.putExtra(Intent.EXTRA_SUBJECT, _appName + " error report").putExtra(Intent.EXTRA_TEXT, text.toString());
							activity.startActivity(Intent.createChooser(intent, null));
						}
					}

					@Override
					public void dialogCancelled(Object tag) {
					}
				});
	}
}
