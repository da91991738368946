/*
 * Shows one web page in a full-screen activity with back and close buttons, a progress bar and a
 * title view. onCreate hides the system bars and sets up the WebView: JavaScript, DOM storage, a
 * tagged user agent and cache-first loading. It then wipes the WebView cache and every cookie,
 * attaches the chrome and view clients, and loads the "url" extra if it has one. Back walks the
 * WebView history before ending the activity, while close ends it at once. onDestroy stops loading
 * and drops the WebView reference.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landenex.android.share.utils.landenexLog;

/**
 * Full-screen in-app browser. The page comes from the "url" intent extra. Back and close end it
 * with RESULT_CANCELED and no data; a localhost link ends it through WebActivityViewClient.
 */
public class landenexWebActivity extends Activity {
    private WebView webView;
    /**
     * Package-private rather than private, so other classes in this package can reach the progress
     * bar and the title view.
     */
    ProgressBar progressBar;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        landenexLog.i("landenexWebActivity onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Only API levels strictly between HONEYCOMB and KITKAT take this branch. KITKAT and above
        // hide both bars with sticky immersive mode, and HONEYCOMB or lower set no UI flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.landenex_web_activity);

        findViewById(R.id.landenex_web_activity_img_back)
                .setOnClickListener(v -> onBackClicked(v));
        findViewById(R.id.landenex_web_activity_img_close)
                .setOnClickListener(v -> onCloseClicked(v));

        webView = findViewById(R.id.landenex_web_activity_web_view);
        progressBar = findViewById(R.id.landenex_web_activity_progress_bar);
        titleView = findViewById(R.id.landenex_web_activity_text_title);

        landenexLog.i("landenexWebActivity initWebView");

        // settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        String userAgentString = webSettings.getUserAgentString();
        // This appends to the WebView's default agent, so the server sees the stock agent string
        // followed by this tag.
        userAgentString += " LANDENEX/Android";
        webSettings.setUserAgentString(userAgentString);
        webSettings.setUseWideViewPort(true);
        // Cached resources are used even when expired, but the cache is cleared just below, so
        // each resource's first load in this activity still goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSupportZoom(true);

        // clear cache
        webView.clearCache(true);
        // removeAllCookies with flush is used from LOLLIPOP_MR1 up. Older levels use the
        // deprecated CookieSyncManager, which has to be created before CookieManager is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        // allow passive mixed content (images, media), block active mixed content (scripts)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // set client
        webView.setWebChromeClient(new WebProgressChromeClient(this));
        webView.setWebViewClient(new WebActivityViewClient(this));

        // load url
        String url = getIntent().getStringExtra("url");
        // A missing or empty extra leaves the WebView blank, and the activity stays open until
        // back or close.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onCloseClicked(View v) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Each back press steps one page back through the WebView history, and only an empty
        // history ends the activity.
        if (webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the field to null after cleanup means a repeated call skips this block.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView = null;
        }
    }
}
