package com.ralvavan.dp.template.kiosk.component;

/**
 * A content component of the main screen, told of its activity's lifecycle.
 */
public interface IComponentController {

	public void onStart();

	public void onResume();

	public void onPause();
}
