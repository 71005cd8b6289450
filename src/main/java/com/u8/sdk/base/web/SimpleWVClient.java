/*
 * Forwards a WebView's page-start and page-finish events to an optional IWebPageListener and logs
 * each under the shared SDK tag. URL loading and load errors are left to the WebView's default
 * handling, with errors only logged.
 */
package com.u8.sdk.base.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.u8.sdk.log.Log;

public class SimpleWVClient extends WebViewClient {

    private static final String TAG = "U8SDK";

    private IWebPageListener listener;

    public SimpleWVClient(IWebPageListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself instead of handing the navigation
        // to the host app.
        return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(TAG, "SimpleWVClient----->onPageStarted:" + url);
        // The listener may be null, and then the event is only logged.
        if(null != listener){
            listener.onPageStarted();
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "SimpleWVClient----->onPageFinished");
        if(null != listener){
            listener.onPageFinished();
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Errors are logged only, and the listener gets no callback for them.
        Log.d(TAG, "SimpleWVClient----->onReceivedError."+errorCode+";msg:"+description+";url:"+failingUrl);
    }
}
