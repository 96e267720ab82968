/*
 * A full-size frame that shows a centred progress spinner until the first page load settles, then
 * swaps in a WebView. buildUI creates both views and a WebViewClient. That client's page-finished,
 * error and SSL-error callbacks all go through one guard, which shows the web view only once. Link
 * navigations load in the same view, and SSL errors cancel the load. loadUrl forwards to the inner
 * WebView, which may still be detached while the spinner shows.
 */
package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.Context;
import android.net.http.SslError;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;
import com.postkolik.vdp.R;

public class WebViewLayout extends FrameLayout {

	private WebView _webView;
	
	public WebViewLayout(Context context) {
		super(context);
		buildUI();
	}
	
	protected void buildUI() {
		
		// Weight 1 lets the frame take the remaining space when its parent is a LinearLayout.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		ProgressBar spinner = new ProgressBar(getContext());
		spinner.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		spinner.setBackgroundResource(R.drawable.library_text_background);
		this.addView(spinner);
		
		_webView = new WebView(getContext());
		_webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		WebViewHTML5Configuration.applyHTML5Configuration(_webView);
	
		_webView.getSettings().setBuiltInZoomControls(true);
		_webView.setWebViewClient(new WebViewClient() {
			
			// Per-client flag; once set, later page loads and errors leave the view tree
			// unchanged.
			private boolean firstPageFinished = false;
			
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Loading the URL here and returning true keeps every link navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				pageInitialized();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				pageInitialized();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// An SSL failure also ends the first load, so the spinner is not left up;
				// cancelling the handler stops that page from loading.
				pageInitialized();
				handler.cancel();
			}
			
			// Replaces the loading spinner with the web view the first time a page ends loading
			public void pageInitialized() {
				if(!firstPageFinished) {
					showWebView();
					firstPageFinished = true;
				}
			}
		});
		
		_webView.setWebChromeClient(new WebChromeClient());
	}
	
	public void loadUrl(String url) {
		_webView.loadUrl(url);
	}
	
	private void showWebView() {
		// Dropping all children removes the spinner; the WebView was not added before, so it
		// becomes the only child.
		removeAllViews();
		addView(_webView);
	}
}
