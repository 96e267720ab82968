// Stand-in for the SmartAdServer SDK (ad service, not rebuilt): an ad view that serves no ad.
// Every load ends at once, on the main thread, with adLoadingFailed, so the app goes on.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	/** Type 0 expanded, 1 default, 2 hidden. */
	public interface StateChangeEvent {
		int getType();
	}

	private final Handler _handler = new Handler(Looper.getMainLooper());

	public SASAdView(Context context) {
		super(context);
	}

	/** No ad loads, so no loader is shown. */
	public void setLoaderView(View loaderView) {
	}

	/** No ad is shown, so the state never changes. */
	public void addStateChangeListener(OnStateChangeListener listener) {
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				handler.adLoadingFailed(new Exception("no ad"));
			}
		});
	}

	public void onDestroy() {
		_handler.removeCallbacksAndMessages(null);
	}
}
