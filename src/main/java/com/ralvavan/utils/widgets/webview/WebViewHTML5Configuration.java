package com.ralvavan.utils.widgets.webview;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHTML5Configuration {

    /**
     * Turns on what HTML5 pages use: JavaScript, DOM storage, the database and the wide viewport.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
