/*
 * Builds file paths for issues under the application's external cache directory and reports
 * whether the device is a phone held in portrait.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;
import android.content.res.Configuration;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.greendroid.GDApplication;

public class KioskConstants
{
	/**
	 * Filled in by the Context overload of buildIssueFilePath on its first call; until then the
	 * String-only overload produces a path starting with "null".
	 */
	public static String PATH_DIR = null;
	public static String LOG_FILENAME = "KioskWidgetsLOG.txt";

	public static String buildIssueFilePath(Context context, String issueId)
	{
		// The application object must be a GDApplication, or this cast throws ClassCastException.
		GDApplication app = (GDApplication) context.getApplicationContext();
		
		if(PATH_DIR == null)
		{
			PATH_DIR = app.getExternalCacheDir().getAbsolutePath();
		}
		
		return PATH_DIR + "/" + issueId;
	}

	public static String buildIssueFilePath(String issueId)
	{
		return PATH_DIR + "/" + issueId;
	}

	public static boolean isDevicePhoneVertical(Context context)
	{
		DeviceType deviceType = DeviceUtils.getDeviceType(context);
		Configuration configuration = context.getResources().getConfiguration();
		// True only for a phone in portrait orientation; tablets and landscape phones give false.
		return (deviceType == DeviceType.PHONE && configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
	}
}
