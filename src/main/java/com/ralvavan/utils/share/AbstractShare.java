/*
 * Keeps the activity that concrete shares use to query packages and start intents. isInstalled
 * checks for a service's app, and startMarket opens its store page.
 */
package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Base of the shares started from an activity.
 */
public abstract class AbstractShare implements IShare {

	protected Activity _activity;

	public AbstractShare(Activity activity) {
		_activity = activity;
	}

	public boolean isInstalled(ShareServiceFactory.ShareServiceEnum service) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which becomes
			// false.
			_activity.getPackageManager().getPackageInfo(service.getPackageName(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the store page of packageName.
	 */
	public void startMarket(String packageName) {
		// The market: scheme is handled by whichever installed store app claims it.
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
