/*
 * Dialog-style login popup whose form and account logic live in LoginController. This activity
 * builds the controller before the base onCreate builds the dialog. It turns the controller's
 * callbacks into result codes that KioskBaseActivity.onActivityResult reads.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.template.kiosk.component.login.LoginController;
import com.ralvavan.dp.template.kiosk.component.login.LoginController.KioskLoginControllerListener;
import com.postkolik.vdp.R;

public class KioskLoginPopupActivity extends KioskBaseDialogActivity implements KioskLoginControllerListener {

	public static int ACTIVITY_RESULT_NOW_LINKED = 57;
	public static int ACTIVITY_RESULT_NOW_UNLINKED = 52;
	public static int ACTIVITY_RESULT_NOW_RESTORED = 53;
	public static int ACTIVITY_RESULT_DISMISSED = 54;
	public static String IS_SUGGESTED_FIRST_LAUNCH_KEY = "isSuggestedFirstLaunch";

	public static String sProcessedEmail;
	public static String sProcessedPassword;
	public static String sRetrievePasswordUrl;

	private LoginController _loginController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.account);

		// With no extras the flag is false.
		boolean isSuggestedFirstLaunch = getIntent().getExtras() == null ? false : getIntent().getExtras().getBoolean(IS_SUGGESTED_FIRST_LAUNCH_KEY);

		// Must come before super.onCreate, because the base onCreate calls buildContentView and
		// refreshUI, and both use the controller.
		_loginController = new LoginController(this, isSuggestedFirstLaunch, this);

		// This replaces the title set above; the base buildUI reads getTitle, so this is the text
		// the popup shows.
		setTitle(getString(R.string.afdptek_public_login_title));

		super.onCreate(savedInstanceState);
	}

	@Override
	protected View buildContentView() {
		return _loginController.getLoginLayoutView();
	}

	@Override
	protected void refreshUI() {
		_loginController.refreshUI(interfaceEnable);
	}

	@Override
	protected void onPause() {
		_loginController.onPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		_loginController.onResume();

		super.onResume();
	}

	@Override
	public void onLoginSuccessful() {
		setResult(ACTIVITY_RESULT_NOW_LINKED);
		finish();
	}

	@Override
	public void onUnlinkSuccessful() {
		setResult(ACTIVITY_RESULT_NOW_UNLINKED);
		finish();
	}

	@Override
	public void onDismissCalled() {
		// KioskBaseActivity.onActivityResult takes no action for this code.
		setResult(ACTIVITY_RESULT_DISMISSED);
		finish();
	}

	@Override
	public void onLockUserInterface(boolean isLocked) {
		// A locked state disables the form through refreshUI and shows the spinner pane over it.
		setInterfaceEnable(!isLocked);
		setSpinnerVisibility(isLocked);
	}
}
