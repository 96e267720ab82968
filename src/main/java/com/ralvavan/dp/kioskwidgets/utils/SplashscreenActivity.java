package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedListener;
import com.ralvavan.utils.DialogUtils;

/**
 * Splash screen base class. Subclasses supply the view and the way to start the main screen, and
 * KioskKit callbacks decide when to leave.
 */
public abstract class SplashscreenActivity extends Activity {

	/** The KioskKit Controller, add listener here to check KioskKit status */
	protected KioskKitInitializedController _kioskKitInitializedController;

	/** Uptime at which the activity was created */
	private long _timeStarted;

	/** ContentLayout */
	private FrameLayout _rootLayout;

	/** Runnable to start the MainActivity */
	private Runnable _checkRunnable = new Runnable() {
		@Override
		public void run() {
			checkCanStart();
		}
	};

	/**
	 * Guards against starting the main screen more than once across callbacks and timers.
	 */
	private boolean _forceStartCalled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start counting the time
		_timeStarted = SystemClock.uptimeMillis();

		_forceStartCalled = false;

		// Build UI
		buildUI();

		// Runs after buildUI because forceStart uses _rootLayout to cancel the posted check.
		intialized();
	}

	protected void intialized() {
		// KioskKit initialization
		_kioskKitInitializedController = KioskKitInitializedController.getInstance(this);
		_kioskKitInitializedController.setKioskKitInitializedListener(new KioskKitInitializedListener() {

			@Override
			public void onKioskKitInitialized(boolean isInitialized) {
				// Even when ready, the start waits 5000 ms and is skipped if something already
				// started.
				if (_kioskKitInitializedController.isReady()) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!_forceStartCalled) {
								forceStart();
							}
						}
					}, 5000);
				}
			}

			@Override
			public void onErrorKioskKitInitializedHappened(ConnectionError error) {
				if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
					// Closing the dialog runs nothing extra.
					final Runnable runnable = null;
					showDialogError(error.getMessage(), runnable);
					if (!_forceStartCalled) {
						// The flag is set now so other callbacks stay idle during the 4000 ms the
						// dialog is shown. The delayed start itself ignores the flag.
						_forceStartCalled = true;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								forceStart();
							}
						}, 4000);
					}

				} else {
					// Any other error starts the main screen at once.
					if (!_forceStartCalled) {
						forceStart();
					}
				}
			}

			@Override
			public void onUpdateSucceed() {
				if (!_forceStartCalled) {
					forceStart();
				}
			}
		});
	}

	protected void buildUI() {
		// Build ContentLayout
		_rootLayout = new FrameLayout(this);
		_rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Setup Content
		View backgroundView = onCreateView();
		_rootLayout.addView(backgroundView);

		setContentView(_rootLayout);
	}

	/**
	 * Return the view shown by the SplashscreenActivity.
	 * 
	 * @return View
	 */
	protected abstract View onCreateView();

	/**
	 * Start the MainActivity.
	 */
	protected abstract void startMainActivity();

	/**
	 * Get the time elapsed since the activity was created
	 * 
	 * @return Timestamp milliseconds
	 */
	public long getTimeElapsed() {
		long timeEnded = SystemClock.uptimeMillis();
		return timeEnded - _timeStarted;
	}

	/**
	 * Run by the start check; starts the MainActivity.
	 * 
	 * @return True to start MainActivity
	 */
	protected boolean checkCanStart() {
		// Always returns true; subclasses may override this.
		boolean started = true;
		forceStart();
		return started;
	}

	/**
	 * Sets the flag, removes the listener and starts the MainActivity.
	 */
	protected void forceStart() {
		_forceStartCalled = true;
		// Clears the listener so later KioskKit callbacks cannot start a second time.
		_kioskKitInitializedController.setKioskKitInitializedListener(null);
		// Call to start the MainActivity
		removeStartCheck();
		startMainActivity();
	}

	/**
	 * Show a simple dialog
	 * 
	 * @param msgError
	 * @param closeRunnable
	 */
	protected void showDialogError(String msgError, final Runnable closeRunnable) {
		DialogUtils.showSimpleDialog(this, 0, "", msgError, closeRunnable);
	}

	/**
	 * Starts the {@link #checkCanStart()} immediately.
	 */
	public void startCheckImmediately() {
		// The pending delayed check is removed first so it does not run again after this one.
		_rootLayout.removeCallbacks(_checkRunnable);
		_checkRunnable.run();
	}

	public void startCheckDelayed(long delayMillis) {
		_rootLayout.removeCallbacks(_checkRunnable);
		// Replaces any earlier pending check, so only the latest delay applies.
		_rootLayout.postDelayed(_checkRunnable, delayMillis);
	}

	public void removeStartCheck() {
		_rootLayout.removeCallbacks(_checkRunnable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_kioskKitInitializedController.onStart();
	}

	@Override
	protected void onResume() {
		_kioskKitInitializedController.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {

		_kioskKitInitializedController.onPause();
		super.onPause();
	}
}
