/*
 * Wraps each screen's content in a full-size background container and lays a dimmed glass pane
 * over the window; the pane takes every touch and shows a spinner while the shared TouchLocker
 * reports a lock. onCreate resets the TouchLocker lock count, registers this activity as its
 * listener and builds the containers. onResume registers again, and onDestroy lets go only if this
 * activity is still the listener. The login and subscription popups are started for a result, and
 * onActivityResult sends their result codes to hooks that subclasses can override.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker.TouchLockListener;
import com.postkolik.vdp.R;

/**
 * Base Activity with :
 * <ul>
 * <li>lock touch interface</li>
 * <li>Subscription / Account PopUp</li>
 * <li>Id SectionId</li>
 * </ul>
 */
public abstract class KioskBaseActivity extends SherlockActivity implements TouchLockListener {

	private static final String LOG_TAG = "kioskBaseActivity";

	/**
	 * A fixed view id lets setContentView find a pane left on the decor view by an earlier call
	 * and remove it.
	 */
	private static final int GLASSPANE_ID = 1033;

	private LinearLayout _interfaceContainer;

	private FrameLayout _globalContainer;

	private LinearLayout _glassPaneLayout;

	public static final int REQUEST_LOGIN = 67;
	public static final int REQUEST_SUBSCRIPTION = 68;

	public static final int SECTION_ID_STORE = 70;
	public static final int SECTION_ID_LIBRARY = 71;
	public static final int SECTION_ID_WEB = 72;
	public static final int SECTION_ID_ACCOUNT = 73;
	public static final int SECTION_ID_SUBSCRIPTION = 74;

	protected int _currentTabID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset the LockCount before start working
		TouchLocker.getInstance().resetLockCount();

		// Registered after the reset, so the first lock change this screen sees starts from a
		// count of zero.
		TouchLocker.getInstance().setListener(this);

		buildUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering again on resume means that, after coming back from another screen that took
		// the listener, lock changes drive this screen's glass pane.
		TouchLocker.getInstance().setListener(this);
	}

	@Override
	protected void onDestroy() {
		// Released only while it is still this screen, so a newer screen keeps its own.
		if (TouchLocker.getInstance().getListener() == this) {
			TouchLocker.getInstance().setListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Build UI
	 */
	public void buildUI() {
		// Create Opaque Background
		_globalContainer = new FrameLayout(this);
		_globalContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_globalContainer.setBackgroundResource(R.drawable.afdptek_app_background_repeat);

		// Interface Container
		_interfaceContainer = new LinearLayout(this);
		_interfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_interfaceContainer.setOrientation(LinearLayout.VERTICAL);

		// Create glass pane
		_glassPaneLayout = new LinearLayout(this);
		_glassPaneLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Alpha 150 out of 255 dims the screen to about 59% black while the content stays faintly
		// visible.
		_glassPaneLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
		_glassPaneLayout.setGravity(Gravity.CENTER);
		_glassPaneLayout.setId(GLASSPANE_ID);

		_glassPaneLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so views under the visible pane get no
				// input while the interface is locked.
				return true;
			}
		});

		_glassPaneLayout.setVisibility(View.GONE);
	}

	@Override
	public void setContentView(View view) {
		// Needs buildUI to have run, which onCreate does right after super.onCreate, so subclasses
		// must call setContentView after that point. Clearing first lets repeated calls replace
		// the content instead of stacking it.
		_interfaceContainer.removeAllViews();
		_interfaceContainer.addView(view);

		_globalContainer.removeAllViews();
		_globalContainer.addView(_interfaceContainer);

		super.setContentView(_globalContainer);

		// The pane goes on the decor view rather than inside the content frame, so it covers the
		// whole window above the content.
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

		View oldGlassPane = decorView.findViewById(GLASSPANE_ID);
		// Removing the earlier pane first matters because adding a view that already has a parent
		// throws IllegalStateException.
		if (oldGlassPane != null) {
			decorView.removeView(oldGlassPane);
		}

		// Add glass pane after adding interface container
		decorView.addView(_glassPaneLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * This variant inflates the layout and passes it to setContentView(View), which attaches the
	 * background container and the glass pane.
	 */
	@Override
	public void setContentView(int ressourceID) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(ressourceID, null);

		setContentView(v);
	}

	/**
	 * Open the subscription dialog
	 */
	protected void openSubscribeDialog() {
		Intent i = new Intent(this, KioskSubscribeActivity.class);
		// Closing this popup returns to onActivityResult with REQUEST_SUBSCRIPTION.
		startActivityForResult(i, REQUEST_SUBSCRIPTION);
	}

	/**
	 * Open the account dialog
	 */
	protected void openAccountDialog() {
		Intent i = new Intent(this, KioskLoginPopupActivity.class);
		// Closing this popup returns to onActivityResult with REQUEST_LOGIN, where its result code
		// picks the account hook.
		startActivityForResult(i, REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_LINKED) {
				performAccountLinked();
			} else if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_UNLINKED) {
				performAccountUnlinked();
			} else if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_RESTORED) {
				performAccountRestored();
			}
		}

		if (requestCode == REQUEST_SUBSCRIPTION) {
			// After a successful subscription the login popup opens only if no account is linked
			// yet, so the purchase can be tied to an account; a linked account ends the flow here.
			if (resultCode == RESULT_OK) {
				if (!KioskKitController.getInstance(this).isLinked()) {
					openAccountDialog();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Method launch when Account is linked
	 */
	public void performAccountLinked() {
	}

	/**
	 * Method launch when Account is not Linked
	 */
	public void performAccountUnlinked() {
		// If login is forced restart loginActivity
		if (KioskForcedLoginActivity.POPUP_BEHAVIOUR_FORCED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour))) {
			Intent i = new Intent(this, KioskForcedLoginActivity.class);
			finish();
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Method launch when Account restore password is called
	 */
	public void performAccountRestored() {
		// Verify new issues for store
		KioskController.getInstance(this).updateIssues();
	}

	@Override
	public void onTouchLockStateChanged(final boolean locked) {
		// Posting to the pane runs the change on the UI thread, whichever thread the TouchLocker
		// calls from.
		_glassPaneLayout.post(new Runnable() {
			@Override
			public void run() {
				if (locked) {
					// A fresh spinner is added on each lock, and clearing first keeps repeated
					// locks down to one spinner.
					_glassPaneLayout.removeAllViews();
					ProgressBar spinner = new ProgressBar(KioskBaseActivity.this);
					spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					_glassPaneLayout.addView(spinner);
					_glassPaneLayout.setVisibility(View.VISIBLE);
				} else {
					_glassPaneLayout.setVisibility(View.GONE);
				}
			}

		});
	}
}
