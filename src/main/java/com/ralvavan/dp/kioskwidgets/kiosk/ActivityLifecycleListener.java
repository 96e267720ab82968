package com.ralvavan.dp.kioskwidgets.kiosk;

/**
 * Controllers follow the lifecycle of the activity that holds them.
 */
public interface ActivityLifecycleListener
{
	public void onStart();

	public void onResume();

	public void onPause();

	public void onStop();
}
