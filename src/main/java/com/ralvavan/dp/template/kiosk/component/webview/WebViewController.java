/*
 * Loads a URL from resources into a WebViewLayout and reloads it whenever a connectivity broadcast
 * reports a connection. initialize sets the URL and starts the first load. onResume registers a
 * connectivity receiver on the layout's context and onPause unregisters it, so reloads happen only
 * while the component is between those two calls.
 */
package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.postkolik.vdp.R;

public class WebViewController implements IComponentController {

	private WebViewLayout _webViewLayout;
	private Context _context;
	/**
	 * Set in initialize and reused by the connectivity receiver, which reloads this same address
	 * on each reconnect.
	 */
	private String _url;
	
	private BroadcastReceiver _connectivityReceiver;
	
	public WebViewController(final WebViewLayout webViewLayout) {
		_webViewLayout = webViewLayout;
		_context = _webViewLayout.getContext();
	}
	
	public void initialize() {
		_url = _context.getString(R.string.afdptek_public_web_tab_url);
		loadUrl(_url);
	}

	@Override
	public void onResume() {
		registerBroadcastReceivers();
	}

	@Override
	public void onStart() {

	}

	public void unbindAllResources() {

	}

	public void bindAllResources() {

	}

	private void loadUrl(String url) {
		_webViewLayout.loadUrl(url);
	}
	
	private void registerBroadcastReceivers() {
		registerConnectivityReceiver();
	}
	
	private void registerConnectivityReceiver() {
		// The receiver is built once and kept, so the instance registered on every resume is the
		// same one onPause unregisters.
		if(_connectivityReceiver == null)
		{
			_connectivityReceiver = new BroadcastReceiver() {
				@Override
	            public void onReceive(Context context, Intent intent) {
	                Bundle extras = intent.getExtras();
	                boolean isConnected = false;
	                // A missing extras bundle counts as disconnected; otherwise getBoolean
	                // defaults to false, so an absent EXTRA_NO_CONNECTIVITY means connected.
	                if (extras != null) {
	                    isConnected = !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
	                }
	                if(isConnected) {
	                	loadUrl(_url);
	                }
	            }
			};
		}
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		_context.registerReceiver(_connectivityReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		unregisterBroadcastReceivers();
	}
	
	private void unregisterBroadcastReceivers() {
		unregisterConnectivityReceiver();
	}
	
	private void unregisterConnectivityReceiver() {
		_context.unregisterReceiver(_connectivityReceiver);
	}
	
}
