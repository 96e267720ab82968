/*
 * Shows the description's URL in a web view filling the element. The view is built and the URL
 * loaded at the first load; pause and start pause and resume it; destroy removes and destroys it,
 * so a later load builds a new one.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;

/**
 * A web view over its frame, showing the description's URL once the element loads.
 */
public class LEWebView extends LayoutElement<LEWebViewDescription> {

    private WebView _webView;

    public LEWebView(Context context) {
        super(context);
    }

    public WebView getWebView() {
        return _webView;
    }

    @Override
    public void onLoad() {
        // Before the first load no web view exists, so pause and start do nothing.
        if (_webView == null) {
            _webView = new WebView(getContext());
            WebViewHTML5Configuration.applyHTML5Configuration(_webView);
            _webView.setWebViewClient(new WebViewClient());
            addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The URL is loaded only when the view is created; later loads leave the page as it
            // is.
            _webView.loadUrl(_layoutElementDescription.getUrl());
        }
    }

    @Override
    public void onPause() {
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onStart() {
        if (_webView != null) {
            _webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (_webView != null) {
            // Removed from the hierarchy before it is destroyed.
            removeView(_webView);
            _webView.destroy();
            _webView = null;
        }
    }
}
