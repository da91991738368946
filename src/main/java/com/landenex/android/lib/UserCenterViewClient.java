/*
 * Intercepts every navigation in the user-center dialog's WebView and hands the URL to the
 * library's openUrl through the dialog's JS message bridge. The WebView itself stays on its
 * current page.
 */
package com.landenex.android.lib;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landenex.android.share.utils.landenexLog;

class UserCenterViewClient extends WebViewClient
{
  final landenexUserCenterDialog dialog;

  UserCenterViewClient(landenexUserCenterDialog userCenterDialog)
  {
    dialog = userCenterDialog;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
    String url = request.getUrl().toString();
    landenexLog.d("shouldOverrideUrlLoading," + url);
    // every navigation is handed to the SDK instead of loading in this WebView
    JsMessageListener callback = dialog.callback;
    if(callback != null) {
      // The dialog's callback must be a JsMessageBridge, because the cast is unchecked. When
      // callback is null the URL is dropped, but loading is still blocked by returning true.
      JsMessageBridge jsMessageBridge = (JsMessageBridge) callback;
      jsMessageBridge.lib.openUrl(url);
    }
    return true;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    super.onPageStarted(view, url, favicon);
    landenexLog.d("onPageStarted," + url);
  }
}
