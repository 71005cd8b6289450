/*
 * Builds WebViews for showing pages, reached through one lazily created shared helper.
 */
package com.u8.sdk.base.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * Makes the WebViews the U8 dialogs show pages in.
 */
public class WebViewHelper {

    private static WebViewHelper instance;

    /**
     * The instance is made on first use, and later calls return that same object.
     */
    public static WebViewHelper getInstance() {
        if (instance == null) {
            instance = new WebViewHelper();
        }
        return instance;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView getWebView(Context context) {
        // Every call makes a new WebView with JavaScript on and a SimpleWVClient given null.
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SimpleWVClient(null));
        return webView;
    }
}
