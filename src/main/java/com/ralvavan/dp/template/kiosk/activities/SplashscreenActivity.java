/*
 * Shows a splash screen while kiosk content loads and an optional interstitial ad plays, then
 * opens either the forced-login screen or the main tab screen. onCreate records the start time,
 * sets the ad state from a string resource, builds the layout and hooks into the shared
 * KioskController. Once the kit is initialized, startSplashscreen either schedules an ad load or
 * posts a delayed start check. checkCanStart is the single gate: the posted check, content-change
 * callbacks, ad callbacks and ad hiding all call it, and it proceeds only when the ad state is
 * settled and issues are retrieved. A kit or general error shows a dialog whose closing forces the
 * start anyway.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.KioskStatsController;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.postkolik.vdp.R;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public class SplashscreenActivity extends SmartAdActivity implements
		KioskController.KioskContentListener {

	/**
	 * LOADING blocks the start; LOADED, FAILED and DISABLE let checkCanStart proceed, and DISABLE
	 * also requires START_DELAY to have elapsed since onCreate.
	 */
	private static enum SmartAdLoadState {
		LOADING, LOADED, FAILED, DISABLE
	};

	private static final long START_DELAY_SMART_AD = 1000;
	private static final long SMART_AD_DURATION = 8000;

	/**
	 * Static and not final: a DemoEnable error multiplies it by 4, and the larger value stays for
	 * later instances in the same process, e.g. 1500 becomes 6000, then 24000 after a second such
	 * error.
	 */
	private static long START_DELAY = 1500;
	private long _startTime;
	/**
	 * True only when this instance registered as content listener because issues were not yet
	 * retrieved; it decides whether errors get the extra "app not run" text.
	 */
	private boolean _isFirstDBInitialized;

	private SmartAdLoadState _smartAdLoadState;

	private KioskController _kioskController;

	private Runnable _loadAdRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_startTime = System.currentTimeMillis();
		_isFirstDBInitialized = false;
		// The flag is compared with the exact string "true"; any other value disables the ad.
		boolean isSmartAdEnable = getResources().getString(
				R.string.afdptek_public_smartad_enable).equals("true");
		
		if(isSmartAdEnable){
			_smartAdLoadState = SmartAdLoadState.LOADING;
		}else{
			_smartAdLoadState = SmartAdLoadState.DISABLE;
		}
		buildUI();

		_kioskController = KioskController.getInstance(this);

		// Content-change callbacks are only wanted while issues are missing; if they are already
		// retrieved, the posted check or the ad callbacks start the next screen.
		if (!_kioskController.isIssuesRetrieved()) {
			_isFirstDBInitialized = true;
			_kioskController.setKioskContentListener(SplashscreenActivity.this);
		}

		String statType = getResources().getString(
				R.string.afdptek_public_stat_type);

		if (statType != null) {
			_kioskController.addKioskListener(new KioskStatsController(this));
		}

		// If the kit is not ready, the splash start waits for the callback, which ignores the
		// isInitialized argument; otherwise the connection is initialized here first.
		if (!_kioskController.isInitialized()) {
			_kioskController
					.setOnKiosKitInitializedListener(new OnKioskKitInitializedListener() {

						@Override
						public void onKioskKitInitialized(boolean isInitialized) {
							startSplashscreen();
						}
					});
		} else {
			_kioskController.initConnection();
			startSplashscreen();
		}
	}

	private void startSplashscreen() {

		// A late kit callback after the activity is finishing must not schedule anything.
		if (!isFinishing()) {

			boolean isSmartAdEnable = getResources().getString(
					R.string.afdptek_public_smartad_enable).equals("true");
			
			if (isSmartAdEnable) {
				// Kept in a field so onBackPressed can cancel it; this branch posts no start
				// check, because the ad response handler posts it.
				_handler.postDelayed(_loadAdRunnable = new Runnable() {

					@Override
					public void run() {
						loadInterstitialAd();
					}
				}, START_DELAY_SMART_AD);
			} else {
				startCheckDelayed(START_DELAY);
			}
		}
	}

	/**
	 * Inflated again on each configuration change, so the login row visibility is recomputed from
	 * the popup behaviour resource every time.
	 */
	protected void buildUI() {
		View root = LayoutInflater.from(this).inflate(
				R.layout.splashscreen_layout, null, false);
		
		View loginLayout = root.findViewById(R.id.splashscreen_layout_login_linearlayout);
		boolean isLoginForced = KioskForcedLoginActivity.POPUP_BEHAVIOUR_FORCED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour));
		boolean isLoginSuggested = KioskForcedLoginActivity.POPUP_BEHAVIOUR_SUGGESTED.contentEquals(getString(R.string.afdptek_public_login_popup_behaviour));

		if (isLoginForced || isLoginSuggested) {
			loginLayout.setVisibility(View.INVISIBLE);
		}
		
		setContentView(root);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		buildUI();
		super.onConfigurationChanged(newConfig);
	}

	private boolean checkCanStart() {
		boolean started = false;

		if (_smartAdLoadState == SmartAdLoadState.LOADED
				|| _smartAdLoadState == SmartAdLoadState.FAILED 
				|| _smartAdLoadState == SmartAdLoadState.DISABLE) {

			long currentTime = System.currentTimeMillis();

			long diff = currentTime - _startTime;

			if (_kioskController.isIssuesRetrieved()) {
				// The elapsed-time test only matters when ads are disabled; with LOADED or FAILED
				// the start happens as soon as issues are retrieved. Example: ad disabled, content
				// arrives 900 ms after onCreate, so the callback returns false and the check
				// posted with START_DELAY starts it later.
				if (diff > START_DELAY || _smartAdLoadState != SmartAdLoadState.DISABLE) {
					forceStart();
					started = true;
				}
			}
		}

		return started;
	}

	private void forceStart() {
		// Clearing the listener and the pending check keeps a later content change or post from
		// launching the next activity a second time.
		_kioskController.setKioskContentListener(null);

		removeStartCheck();

		startMainActivity();
	}

	private void startMainActivity() {
		boolean isLoginForced = KioskForcedLoginActivity.POPUP_BEHAVIOUR_FORCED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour));
		boolean isLoginSuggested = KioskForcedLoginActivity.POPUP_BEHAVIOUR_SUGGESTED.contentEquals(getString(R.string.afdptek_public_login_popup_behaviour));

		Intent i = null;

		// The login screen opens only when the popup behaviour is forced or suggested and the
		// controller reports no link; every other case opens the main tabs.
		if ((isLoginForced || isLoginSuggested) && !_kioskController.isLinked())
			i = new Intent(SplashscreenActivity.this, KioskForcedLoginActivity.class);
		else {
			i = new Intent(SplashscreenActivity.this, KioskMainTabActivity.class);
		}
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void showDialogError(String msgError, Runnable closeRunnable) {
		// When finishing, no dialog appears, so closeRunnable never runs and nothing is started.
		if (!isFinishing()) {
			DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getResources()
					.getString(R.string.afdpreaderengine_dialog_title_error), msgError, closeRunnable);
		}
	}

	/***********************************************************************
	 * 
	 * KioskContentListener
	 * 
	 ***********************************************************************/
	@Override
	public void onKioskContentChanged() {
		checkCanStart();
	}

	/***********************************************************************
	 * 
	 * KioskContentListener end
	 * 
	 ***********************************************************************/

	/***********************************************************************
	 * 
	 * KioskKitListener
	 * 
	 ***********************************************************************/
	@Override
	public void onErrorKioskKitHappened(ConnectionError error) {
		String msg = error.getMessage();

		Runnable actionDialogClosedRunnable = new Runnable() {

			@Override
			public void run() {
				forceStart();
			}
		};

		// The extra text is added only for a first load with no internet or a server error.
		if (_isFirstDBInitialized) {
			if (!Internet.checkInternetConnection(this) || error.getType() == ConnectionError.ConnectionErrorType.ServerError) {
				msg += "\n\n" + getResources().getString(R.string.afdptek_dialog_alert_app_not_run);
			}
		}

		if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
			START_DELAY *= 4;
		}

		// Closing the dialog calls forceStart, which skips the ad and issue checks in
		// checkCanStart.
		showDialogError(msg, actionDialogClosedRunnable);
	}

	@Override
	public void onErrorHappened(String msgError) {
		Runnable actionDialogClosedRunnable = new Runnable() {

			@Override
			public void run() {
				forceStart();
			}
		};

		// Same as kit errors: dismissing the dialog forces the start without the usual checks.
		showDialogError(msgError, actionDialogClosedRunnable);
	}

	@Override
	public void onBackPressed() {
		// This stops a pending check, ad load or content callback from opening the next activity
		// after the user has left.
		_kioskController.setKioskContentListener(null);
		removeStartCheck();
		// Cancels an ad load that is still waiting out START_DELAY_SMART_AD.
		_handler.removeCallbacks(_loadAdRunnable);
		super.onBackPressed();
	}

	/***********************************************************************
	 * 
	 * KioskKitListener end
	 * 
	 ***********************************************************************/

	/***********************************************************************
	 * 
	 * Handling Check Start KioskMainTabActivity
	 * 
	 ***********************************************************************/
	private Runnable _checkRunnable = new Runnable() {

		@Override
		public void run() {
			checkCanStart();
		}
	};

	/**
	 * Shared by the start check and the delayed ad load, so removing callbacks here cancels both
	 * kinds of post.
	 */
	private Handler _handler = SafeHandler.getInstance().createHandler();

	public void startCheckImmediately() {
		// Removing first means the synchronous run below is not followed by a stale queued run.
		_handler.removeCallbacks(_checkRunnable);
		_checkRunnable.run();
	}

	public void startCheckDelayed(long delayMillis) {
		// Replaces any queued check, so at most one check is pending at a time.
		_handler.removeCallbacks(_checkRunnable);
		_handler.postDelayed(_checkRunnable, delayMillis);
	}

	public void removeStartCheck() {
		_handler.removeCallbacks(_checkRunnable);
	}

	/***********************************************************************
	 * 
	 * Handling Check Start KioskMainTabActivity
	 * 
	 ***********************************************************************/

	@Override
	protected SASAdView.AdResponseHandler getAdResponseHandler() {
		return new SASAdView.AdResponseHandler() {

			@Override
			public void adLoadingCompleted(SASAdElement adElement) {
				Log.i("Sample", "Interstitial loading completed");
				// After loading, the start waits up to SMART_AD_DURATION (8000 ms) unless hiding
				// the ad triggers an immediate check first.
				_smartAdLoadState = SmartAdLoadState.LOADED;
				startCheckDelayed(SMART_AD_DURATION);
			}

			@Override
			public void adLoadingFailed(Exception e) {
				Log.i("Sample", "Interstitial loading failed: " + e.getMessage());
				_smartAdLoadState = SmartAdLoadState.FAILED;
				// With FAILED set, checkCanStart needs only retrieved issues, so the start can
				// happen at once.
				startCheckImmediately();
			}
		};
	}

	/***********************************************************************
	 * 
	 * SmartAdActivity
	 * 
	 ***********************************************************************/
	@Override
	protected void onSmartAdViewDefault() {
		Log.i("Sample", "onSmartAdViewDefault");

	}

	@Override
	protected void onSmartAdViewExapanded() {
		Log.i("Sample", "onSmartAdViewExapanded");

	}

	@Override
	protected void onSmartAdViewHidden() {
		// If issues are still missing at this point, the start waits for onKioskContentChanged.
		startCheckImmediately();
	}

	/***********************************************************************
	 * 
	 * SmartAdActivity end
	 * 
	 ***********************************************************************/

	@Override
	public void shouldDisplayIssue(IssueKiosk i) {

	}

	@Override
	public void readerShouldStart(IssueKiosk i) {

	}
}
