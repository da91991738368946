/*
 * Shows page loading progress in landenexWebActivity's progress bar and sets its title view from
 * the page title; both views must exist before loading starts.
 */
package com.landenex.android.lib;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebProgressChromeClient extends WebChromeClient {
    final landenexWebActivity activity;

    WebProgressChromeClient(landenexWebActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // At 100 the bar is hidden; any lower value, such as 40, shows it again for a new load.
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE :View.VISIBLE);
        activity.progressBar.setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        activity.titleView.setText(title);
    }
}
