package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.text.NumberFormat;

/**
 * Horizontal progress dialog whose bar and percentage can be hidden while its message stays.
 */
public class KioskProgressDialog extends ProgressDialog
{
	public KioskProgressDialog(Activity activity)
	{
		super(activity);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * Works once the dialog is shown, when its bar exists. The percentage shows with the bar.
	 */
	public void setVisibilityToProgressBar(int visibility)
	{
		View progressBar = findViewById(android.R.id.progress);
		if (progressBar != null)
			progressBar.setVisibility(visibility);
		setProgressPercentFormat(visibility == View.VISIBLE ? NumberFormat.getPercentInstance() : null);
	}
}
