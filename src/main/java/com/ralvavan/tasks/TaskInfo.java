package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What the notification of a task shows while it runs and once it has succeeded, been cancelled or
 * failed. Intents may be null.
 */
public class TaskInfo {

	private final String _tag;
	private final int _iconRes;
	private final Bitmap _icon;
	private final Uri _iconUri;
	private final Intent _intentProgressing;
	private final Intent _intentCompleted;
	private final Intent _intentCancelled;
	private final String[] _texts;

	public TaskInfo(String tag, int iconRes, Bitmap icon, Uri iconUri, Intent intentProgressing, Intent intentCompleted,
			Intent intentCancelled, String titleForTask, String txtForTask, String titleForSuccess, String txtForSuccess,
			String titleForCancel, String txtForCancel, String titleForException, String txtForException) {
		_tag = tag;
		_iconRes = iconRes;
		_icon = icon;
		_iconUri = iconUri;
		_intentProgressing = intentProgressing;
		_intentCompleted = intentCompleted;
		_intentCancelled = intentCancelled;
		_texts = new String[] { titleForTask, txtForTask, titleForSuccess, txtForSuccess, titleForCancel, txtForCancel,
				titleForException, txtForException };
	}

	public String getTag() {
		return _tag;
	}

	public int getIconRes() {
		return _iconRes;
	}

	/**
	 * @return the icon bitmap, or null (an icon uri is not loaded)
	 */
	public Bitmap getIcon() {
		return _icon;
	}

	/**
	 * @param state one of Task.STATE_*
	 * @return the intent opened by the notification in that state
	 */
	Intent getIntent(int state) {
		return state == Task.STATE_RUNNING ? _intentProgressing
				: state == Task.STATE_SUCCESS ? _intentCompleted : state == Task.STATE_CANCELLED ? _intentCancelled : _intentProgressing;
	}

	String getTitle(int state) {
		return _texts[state * 2];
	}

	String getText(int state) {
		return _texts[state * 2 + 1];
	}
}
