package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

/**
 * Horizontal progress dialog whose bar can be hidden while its message stays.
 */
public class KioskProgressDialog extends ProgressDialog
{
	public KioskProgressDialog(Activity activity)
	{
		super(activity);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * Works once the dialog is shown, when its bar exists.
	 */
	public void setVisibilityToProgressBar(int visibility)
	{
		View progressBar = findViewById(android.R.id.progress);
		if (progressBar != null)
			progressBar.setVisibility(visibility);
	}
}
