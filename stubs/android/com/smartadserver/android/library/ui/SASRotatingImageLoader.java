// Stand-in for the SmartAdServer SDK (ad service, not rebuilt): the loader view shown while an ad
// loads; a plain view.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {

	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
