/*
 * A full-screen, non-cancelable dialog that hosts a WebView. The WebView loads the given HTML
 * under the host base URL and exposes the dialog to the page as the JavaScript object "android".
 * The page calls back through onWebBrowserCB. "init" marks the dialog ready and runs the work
 * queued by addInitializeCallback, "appMounted" pushes the init script and language, a few names
 * are handled here, and the rest go to the listener. dismiss and onStop both reset mInitialized
 * and clear the owning library's userCenterDialog by casting callback to JsMessageBridge, so the
 * next request builds a new dialog.
 */
package com.landenex.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexWindow;

import java.util.ArrayList;

public class landenexUserCenterDialog extends Dialog {

    private WebView webView;

    public String mHtmlContent;
    public String mHost;
    public Activity mActivity;
    public String mInitScript;
    /**
     * Becomes true only when the page sends "init". dismiss and onStop set it back to false.
     */
    public boolean mInitialized = false;

    /**
     * Work waiting for the page's "init". It runs in insertion order and is then cleared.
     */
    private ArrayList<Runnable> initializeCallbacks = new ArrayList<Runnable>();
    protected JsMessageListener callback;

    @Override
    public void dismiss() {
        super.dismiss();
        mInitialized = false;

        if (callback != null) {
            // The cast means any non-null listener must be a JsMessageBridge, or dismiss throws.
            JsMessageBridge bridge = (JsMessageBridge) callback;
            bridge.lib.userCenterDialog = null;
        }

        landenexLog.d("landenexUserCenterDialog dismiss");
    }

    @SuppressLint("JavascriptInterface")
    public landenexUserCenterDialog(final Activity activity, String host, String htmlContent, String initScript, JsMessageListener callback) {
        // The style is looked up by name at runtime. If it is not found, the id is 0 and the
        // platform's default dialog theme applies.
        super(activity, activity.getResources()
                .getIdentifier("landenex_dialog_style", "style", activity.getPackageName()));

        this.mActivity = activity;
        this.mHost = host;
        this.mHtmlContent = htmlContent;
        this.mInitScript = initScript;
        this.callback = callback;
        this.mInitialized = false;

        Window window = this.getWindow();

        // requestFeature must come before any content is set, and onCreate sets the content later,
        // so this call belongs in the constructor.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        landenexWindow.hideSystemUI(window);

        setCancelable(false);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        landenexLog.d("landenexUserCenterDialog construct.");
    }

    private void runInitializeCallbacks() {
        landenexLog.i("landenexUserCenterDialog web init, callback size:" + initializeCallbacks.size());
        mInitialized = true;

        // mInitialized is set first, so a callback that calls addInitializeCallback runs that work
        // at once instead of adding to the list during the loop.
        if (initializeCallbacks.size() > 0) {
            for (int i = 0; i < initializeCallbacks.size(); ++i) {
                initializeCallbacks.get(i).run();
            }

            initializeCallbacks.clear();
        }
    }

    public static landenexUserCenterDialog create(Activity activity, String host, String htmlContent, String initScript, JsMessageListener callback) {
        landenexUserCenterDialog dialog = new landenexUserCenterDialog(activity, host, htmlContent, initScript, callback);
        // The owner activity must be set because executeJavaScript and onWebBrowserCB post work
        // through getOwnerActivity. show() triggers onCreate, which builds the WebView.
        dialog.setOwnerActivity(activity);
        dialog.show();

        landenexLog.d("landenexUserCenterDialog created");
        return dialog;
    }

    /**
     * Once the dialog is initialized, the runnable runs synchronously on the caller's thread.
     */
    public void addInitializeCallback(Runnable run) {
        if (!mInitialized) {
            initializeCallbacks.add(run);
        } else {
            run.run();
        }
    }

    public void executeJavaScript(String script) {
        landenexLog.i("executeJavaScript:" + script);
        // evaluateJavascript must run on the UI thread. If onStop has already destroyed the
        // WebView, the script is dropped.
        this.getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    public void hide() {
        super.hide();
        landenexLog.d("landenexUserCenterDialog hide");
    }

    @Override
    public void onBackPressed() {
        // The dialog is not cancelable, so super does not close it; the explicit dismiss makes
        // Back always close it.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        landenexLog.d("landenexUserCenterDialog onRestoreInstanceState");
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            webView = new WebView(getContext());

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);

            webView.setWebViewClient(new UserCenterViewClient(this));
            webView.setWebChromeClient(new WebConsoleChromeClient(this));

            // A transparent background lets the game show through wherever the page draws nothing.
            webView.setBackgroundColor(0);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // onWebBrowserCB, the only @JavascriptInterface method here, becomes callable from the
            // page as android.onWebBrowserCB.
            webView.addJavascriptInterface(this, "android");

            setContentView(webView);

            if (webView != null) {
                webView.loadDataWithBaseURL(mHost, mHtmlContent, "text/html", "UTF-8", null);
            }

            landenexLog.d("landenexUserCenterDialog on created.");
        } catch (Exception e) {
            landenexLog.e("landenexUserCenterDialog.onCreate exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());

            // If building the WebView fails, the user sees the message and the dialog is
            // dismissed, which clears the library's reference.
            landenexToast.show(getOwnerActivity(), e.getMessage());
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        landenexLog.d("landenexUserCenterDialog onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The WebView is destroyed on stop, so this dialog can no longer run scripts. Clearing the
        // library's reference makes the next call build a new dialog.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        mInitialized = false;
        if (callback != null) {
            JsMessageBridge bridge = (JsMessageBridge) callback;
            bridge.lib.userCenterDialog = null;
        }
        landenexLog.d("landenexUserCenterDialog onStop");
    }

    @Override
    public void show() {
        super.show();
        landenexLog.d("landenexUserCenterDialog show");
    }

    @JavascriptInterface
    public void onWebBrowserCB(String functionName, String params) {
        landenexLog.i("landenexUserCenterDialog onWebBrowserCB, " + functionName + "," + params);

        switch (functionName) {
            case "init": {
                getOwnerActivity().runOnUiThread(() -> runInitializeCallbacks());
                break;
            }
            case "appMounted": {
                // The init script goes first and the language second, and both are posted to the
                // UI thread in that order. The language message is sent only when setLanguage gave
                // a non-empty value.
                executeJavaScript(mInitScript);
                String language = callback != null ? ((JsMessageBridge) callback).lib.language : null;
                if (language != null && language.length() > 0) {
                    try {
                        JsonObject json = new JsonObject();
                        json.addProperty("handlerName", "setupLanguage");
                        json.addProperty("language", language);
                        executeJavaScript("handleUEMessage(`" + landenexLib.escapeTemplate(json.toString()) + "`)");
                    } catch (Exception e) {
                        landenexLog.e("landenexUserCenterDialog.onWebBrowserCB, failed, " + e.getMessage());
                        landenexLog.e(e.getStackTrace());
                    }
                }
                break;
            }
            case "close": {
                getOwnerActivity().runOnUiThread(() -> dismiss());
                break;
            }
            case "otherLogin": {
                if (callback != null && ((JsMessageBridge) callback).lib.loginHelper != null) {
                    SocialLoginHelper loginHelper = ((JsMessageBridge) callback).lib.loginHelper;
                    // params must be exactly "facebook" or "google"; any other value is ignored.
                    if (params.equals("facebook")) {
                        loginHelper.loginWithFacebook();
                    } else if (params.equals("google")) {
                        loginHelper.loginWithGoogle();
                    }
                }
                break;
            }
            case "otherLogout": {
                if (callback != null && ((JsMessageBridge) callback).lib.loginHelper != null) {
                    SocialLoginHelper loginHelper = ((JsMessageBridge) callback).lib.loginHelper;
                    if (params.equals("facebook")) {
                        LoginManager.getInstance().logOut();
                    } else if (params.equals("google")) {
                        loginHelper.signOutGoogle();
                    }
                }
                break;
            }
            case "trackAdEvent": {
                try {
                    // The event name is params. devId is "unknown" only when there is no listener,
                    // and in that case nothing is tracked.
                    String devId = callback != null ? ((JsMessageBridge) callback).lib.deviceId : "unknown";
                    JsonObject json = new JsonObject();
                    json.addProperty("devId", devId);
                    if (callback != null) {
                        ((JsMessageBridge) callback).lib.trackAdEvent(params, json.toString());
                    }
                } catch (Exception e) {
                    landenexLog.e("onWebBrowserCB, trackAdEvent failed" );
                    landenexLog.e(e);
                }
                break;
            }
            default: {
                if (callback != null) {
                    // Any name not handled above is forwarded unchanged to the listener.
                    callback.onJsMessage(functionName, params);
                }
                break;
            }
        }
    }
}
