/*
 * Base activity that owns one interstitial ad view from the Smart AdServer library; the view is
 * created in onCreate and destroyed in onDestroy. Subclasses supply the ad response handler and
 * react to the view's expanded, default and hidden states through three hooks that the state
 * listener calls. loadInterstitialAd chooses phone or tablet placement settings from string
 * resources and asks for the ad, so it must be called only after onCreate has created the view.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.utils.DeviceUtils;
import com.postkolik.vdp.R;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public abstract class SmartAdActivity extends Activity {

	private SASInterstitialView _interstitialView;
	/**
	 * Called on each load, including the failure path, so it must return a usable handler at that
	 * time.
	 */
	protected abstract SASAdView.AdResponseHandler getAdResponseHandler();
	protected abstract void onSmartAdViewExapanded();
	protected abstract void onSmartAdViewDefault();
	protected abstract void onSmartAdViewHidden();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initInterstitialView();
	}
	
	/**
	 * Initializes the interstitial view
	 */
	private void initInterstitialView() {	
		// create the interstitial view
		_interstitialView = new SASInterstitialView(this);

		// customize the loader
		SASRotatingImageLoader loader = new SASRotatingImageLoader(this);
		loader.setBackgroundColor(Color.WHITE);
		_interstitialView.setLoaderView(loader);
		
		_interstitialView.setBackgroundColor(Color.WHITE);
		
		// Each state change is logged and then passed to the matching subclass hook; unknown event
		// types are ignored.
		_interstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
			
			@Override
			public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
				switch (stateChangeEvent.getType()) {
					case 0: // expanded
						Log.i("Sample", "Interstitial MRAID state : EXPANDED");
						onSmartAdViewExapanded();
						break;
					case 1: // default
						Log.i("Sample", "Interstitial MRAID state : DEFAULT");
						onSmartAdViewDefault();
						break;
					case 2: // hidden
						Log.i("Sample", "Interstitial MRAID state : HIDDEN");
						onSmartAdViewHidden();
						break;
					default:
						break;
				}
			}
		});
	}
	
	
	/**
	 * Load the interstitial ad
	 */
	protected void loadInterstitialAd() {
        try {
			// Phone settings are read first and replaced by the tablet settings on any non-phone
			// device. A site or format id that is not an integer makes parseInt throw; the
			// exception is printed, no ad is loaded and the response handler is told the load failed.
			int siteID = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_phone_site_id));
	        String pageID = getResources().getString(R.string.afdptek_public_smartad_setting_phone_page_id);
	        int formatID = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_phone_format_id));
	        String target = getResources().getString(R.string.afdptek_public_smartad_setting_phone_target);

	        // Any device type other than phone, such as a tablet, uses all four tablet settings.
	        if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.PHONE) {
                siteID = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_tablet_site_id));
		        pageID = getResources().getString(R.string.afdptek_public_smartad_setting_tablet_page_id);
		        formatID = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_tablet_format_id));
		        target = getResources().getString(R.string.afdptek_public_smartad_setting_tablet_target);
            }

			_interstitialView.loadAd(siteID, pageID, formatID, true, target, getAdResponseHandler());
        } catch (Exception e) {
            e.printStackTrace();
            // The failure goes to the same handler a successful load would use, so subclasses
            // handle both outcomes in one place.
            getAdResponseHandler().adLoadingFailed(e);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The ad view is released after the activity's own onDestroy.
		_interstitialView.onDestroy();
	}

}
