// Stand-in for the SmartAdServer SDK (ad service, not rebuilt): the full-screen ad view; like
// SASAdView, it serves no ad.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}
}
