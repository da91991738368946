/*
 * Logs page lifecycle events for landenexWebActivity's WebView and finishes the activity when a
 * navigation targets host localhost. The last path segment of that URL goes back to the caller as
 * the "localhost" extra with RESULT_OK. Every other URL gets default WebViewClient handling, so it
 * loads inside the same WebView.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landenex.android.share.utils.landenexLog;

class WebActivityViewClient extends WebViewClient
{
    final landenexWebActivity activity;
    WebActivityViewClient(landenexWebActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        landenexLog.d("landenexWebActivity, onLoadResource, " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        landenexLog.d("landenexWebActivity, onPageFinished, " + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        landenexLog.d("landenexWebActivity, onPageStarted, " + url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Also called for failed subresources, not only the main page, so the logged URL may be an
        // asset. The code is a WebViewClient ERROR_ constant.
        landenexLog.e("landenexWebActivity, onReceivedError, " + request.getUrl().toString() + "," + error.getErrorCode());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req){
        landenexLog.d("landenexWebActivity, onPageStarted, " + req.getUrl().toString());

        if("localhost".equals(req.getUrl().getHost())) {
            String callbackPath = req.getUrl().getLastPathSegment();

            Intent result = new Intent();
            result.putExtra("localhost", callbackPath);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            // The activity is already finishing; returning false lets the WebView go on to load
            // the localhost URL itself.
            return false;
        }

        //返回false，意味着在当前WebView内加载页面，用户体验友好，否则直接打开系统浏览器
        return super.shouldOverrideUrlLoading(view, req);
    }
}
