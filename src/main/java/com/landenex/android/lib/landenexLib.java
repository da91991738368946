/*
 * Bridges the game's native calls to a user-center web page. Most commands become a
 * handleUEMessage(...) script string that runs inside a landenexUserCenterDialog, which is created
 * and shown the first time it is needed. init records the activity, host, HTML and callback. It
 * also builds the page's init script from params merged with manifest meta-data, and can load a
 * Google channel SDK by reflection for purchases. Scripts sent before the page reports readiness
 * are queued on the dialog and run once it is ready. onActivityResult uses request codes to route
 * results from the web activity, the QR scanner, Google sign-in and the Facebook callback manager.
 */
package com.landenex.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanOptions;
import com.landenex.android.IChannelSDK;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.LoadingDialog;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;

public class landenexLib implements IsnsdkLib {

    /**
     * Request codes that onActivityResult compares against to tell apart the results of activities
     * started here. GOOGLE_SIGN_IN_CODE is package-visible rather than private.
     */
    static final int GOOGLE_SIGN_IN_CODE = 5650;
    private static final int OPEN_URL_CODE = 5651;
    private static final int QRCODE_SCANNER_CODE = 5652;

    /**
     * Handed to every new dialog, which runs it when the page sends "appMounted". It stays null
     * until init gets past building it.
     */
    private String initScript;

    @SuppressLint("StaticFieldLeak")
    protected Activity activity;

    private String host;
    private String htmlContent;
    JsMessageCallback callback;
    landenexUserCenterDialog userCenterDialog;
    protected IChannelSDK channelSDK;
    /**
     * Filled only by onApplicationCreate, which clears it first so that a repeated call does not
     * register an SDK twice.
     */
    protected ArrayList<IAdSDK> adSDKs = new ArrayList<IAdSDK>();

    String language;
    String deviceId;
    /**
     * Set only when pause actually hid a showing dialog, so resume re-shows the dialog in that
     * case alone.
     */
    private boolean hiddenByPause = false;

    SocialLoginHelper loginHelper;

    public landenexLib()
    {

    }

    @Override
    public String getSDKType() {
        return "LANDENEX";
    }

    @Override
    public void init(final Activity activity, String hostName, String htmlContent, String params, JsMessageCallback callback) {

        this.activity = activity;
        this.host = hostName;
        this.htmlContent = htmlContent;
        this.callback = callback;
        // The login helper is created before the try block, so it exists even when parsing params
        // fails.
        loginHelper = SocialLoginHelper.create(activity, new LoginHostImpl(this));

        try {
            JsonObject json = landenexGsonUtil.fromJson(params, JsonObject.class);
            // deviceId is required: if the key is missing, get returns null and the
            // NullPointerException makes init report code -1.
            deviceId = json.get("deviceId").getAsString();

            String enableLoginList = landenexTools.getApplicationMetaValue(activity.getApplicationContext(), "com.landenex.android.EnableLoginList");
            String payWayList = landenexTools.getApplicationMetaValue(activity.getApplicationContext(), "com.landenex.android.PayWayList");

            // A non-empty manifest value is added to the JSON and replaces any enableLoginList
            // already in params.
            if (enableLoginList != null && !enableLoginList.isEmpty()) {
                json.addProperty("enableLoginList", enableLoginList);
            }

            // The manifest PayWayList takes priority. Without it, params must carry payWayList or
            // init fails. Example: empty meta-data and params {"payWayList":"google"} gives
            // "google", which loads the channel SDK below.
            if (payWayList == null || payWayList.isEmpty()) {
                payWayList = json.get("payWayList").getAsString();
            } else {
                json.addProperty("payWayList", payWayList);
            }

            if (payWayList.equalsIgnoreCase("google")) {
                // The channel class is loaded by name. If it is absent, the exception sends init
                // down the failure path. The channel receives the raw params string, not the
                // merged JSON.
                channelSDK = (IChannelSDK) Class.forName("com.landenex.android.channel.GoogleChannelSDK").newInstance();
                channelSDK.init(activity, params);
            }

            json.addProperty("handlerName", "init");
            // The JSON is placed inside a JavaScript template literal, so backticks, backslashes
            // and dollar signs must be escaped first.
            initScript = "handleUEMessage(`" + escapeTemplate(json.toString()) + "`)";

            // Dismissing clears userCenterDialog, so the next call builds a fresh dialog that
            // carries the new initScript.
            if (userCenterDialog != null) {
                userCenterDialog.dismiss();
            }

            // The result goes to the JS callback under "init": code 1000 on success, -1 from the
            // catch block.
            this.callback.onJsMessage("init", "{\"code\": 1000,\"data\": {} }");
            landenexLog.i("landenexLib.init succeed, " + activity.getLocalClassName());
        } catch (Exception e) {
            this.callback.onJsMessage("init", "{\"code\": -1,\"data\": {} }");
            landenexLog.e("landenexLib.init failed, " + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    @Override
    public void init(Activity activity, String params, JsMessageCallback callback) {
        String html = landenexTools.readAssetsTextFile(activity, "usercenter.html");
        init(activity, "http://localhost", html, params, callback);
    }

    @Override
    public void initAgreement(Activity activity, String params, JsMessageCallback callback) {
        landenexAgreementActivity.initAgreement(activity, params, callback);
    }

    @Override
    public void confirmAgreement(Activity activity, JsMessageCallback callback) {
        landenexAgreementActivity.confirmAgreement(activity, callback);
    }

    @Override
    public void showAgreement(Activity activity, int tid, JsMessageCallback callback) {
        landenexAgreementActivity.showAgreement(activity, tid, callback);
    }

    @Override
    public boolean getAgreementConfirmed(Activity activity) {
        return landenexAgreementActivity.getConfirm(activity);
    }

    @Override
    public void anti() {
        // anti, exitGame, login and logout each send a fixed message. Like any script, this
        // creates and shows the dialog if none exists yet.
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"anti\"}`)");
        landenexLog.i("landenexLib, anti.");
    }

    @Override
    public void exitGame() {
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"exitGame\"}`)");
        landenexLog.i("landenexLib, exitGame.");
    }

    @Override
    public void purchase(final String info, final IPurchaseCallback callback) {
        // callback must be non-null, because it is called directly here.
        if (activity == null) {
            landenexLog.e("landenexLib, purchase failed, mActivity is null");
            callback.onFailed(1, "bad request");
            return;
        }

        // With a channel SDK, the purchase is native and shows a loading dialog. Without one, the
        // order is passed to the web page.
        if (channelSDK != null) {
            LoadingDialog.show(activity);
            channelSDK.purchase(info, new IPurchaseCallback() {
                private void callFailed(IPurchaseCallback callback, int processCode, String errorMsg) {
                    callback.onFailed(processCode, errorMsg);
                    LoadingDialog.dismissDialog();
                }

                private void callSuccess(IPurchaseCallback callback, String message) {
                    callback.onSuccess(message);
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void onFailed(final int processCode, final String errorMsg) {
                    // Results may arrive off the UI thread, so both the caller's callback and the
                    // loading-dialog dismissal are posted to the UI thread.
                    activity.runOnUiThread(() -> callFailed(callback, processCode, errorMsg));
                }

                @Override
                public void onSuccess(final String message) {
                    activity.runOnUiThread(() -> callSuccess(callback, message));
                }
            });
        } else {
            try {
                JsonObject json = landenexGsonUtil.fromJson(info, JsonObject.class);

                // payLoad must be a JSON primitive, or getAsString throws. Removing it and adding
                // it back moves it to the end of the object. On this path the caller's callback is
                // never invoked; exceptions are only logged.
                String payLoad = json.get("payLoad").getAsString();
                json.remove("payLoad");
                json.addProperty("payLoad", payLoad);
                json.addProperty("handlerName", "purchase");

                // The dialog is shown before the script is sent. If the page is not ready yet,
                // both actions queue and run in this order.
                showUserCenter(true);
                executeJavaScript("handleUEMessage(`" + escapeTemplate(json.toString()) + "`)");
            } catch (Exception e) {
                landenexLog.e("landenexLib, other purchase failed, " + e.getMessage());
                landenexLog.e(e.getStackTrace());
            }
        }
    }

    /**
     * Backslashes are doubled first so the escapes added for backtick and dollar are not doubled
     * again. Example: a`b${c} becomes a\`b\${c}, which the template literal reads back as the
     * original text.
     */
    static String escapeTemplate(String text) {
        return text.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    @Override
    public void setLanguage(String lang) {
        language = lang;
    }

    @Override
    public void executeJavaScript(String script) {
        landenexLog.d("landenexLib, executeJavaScript, " + script);
        if (activity == null) {
            landenexLog.e("landenexLib, executeJavaScript failed, mActivity is null");
            return;
        }

        // Any script, even a silent one, creates the dialog when none exists, and create() also
        // shows it.
        if (userCenterDialog == null) {
            userCenterDialog = landenexUserCenterDialog.create(activity, host, htmlContent, initScript, new JsMessageBridge(this, this));
        }

        // Before the page sends "init", the script waits in the dialog's queue. Queued scripts run
        // in the order they were added.
        if (!userCenterDialog.mInitialized) {
            userCenterDialog.addInitializeCallback(() -> {
                executeDelayedJavaScript(script);
            });
        } else {
            userCenterDialog.executeJavaScript(script);
        }
    }

    @Override
    public void onApplicationCreate(Application application) {
        landenexLog.i("landenexLib, onApplicationCreate");

        adSDKs.clear();

        String tiktokSdkCfg = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseTiktokAdSdk");
        String adjustSdkCfg = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseAdjustAdSdk");
        String firebaseSdkCfg = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseFirebaseAdSdk");

        // Each flag compares the value after its first character with "true", ignoring case. SDKs
        // load in the order TikTok, Adjust, Firebase.
        if (tiktokSdkCfg != null && !tiktokSdkCfg.isEmpty() && tiktokSdkCfg.substring(1).equalsIgnoreCase("true")) {
            addAdSDK(application, "com.landenex.android.ad.AdTiktok");
        }

        if (adjustSdkCfg != null && !adjustSdkCfg.isEmpty() && adjustSdkCfg.substring(1).equalsIgnoreCase("true")) {
            addAdSDK(application, "com.landenex.android.ad.AdAdjust");
        }

        if (firebaseSdkCfg != null && !firebaseSdkCfg.isEmpty() && firebaseSdkCfg.substring(1).equalsIgnoreCase("true")) {
            addAdSDK(application, "com.landenex.android.ad.AdFirebase");
        }
    }

    @Override
    public void qrCodeValidate() {
        ScanOptions options = new ScanOptions();
        // The scanner's answer comes back through onActivityResult under QRCODE_SCANNER_CODE.
        Intent intent = options.createScanIntent(activity);

        activity.startActivityForResult(intent, QRCODE_SCANNER_CODE);
    }

    @Override
    public void openUrl(String url) {
        if (activity == null)
            return;

        landenexLog.i("landenexLib, openUrl:" + url);

        // landenexWebActivity receives the URL. If it finishes OK with a "localhost" extra, that
        // value is forwarded to the page below.
        Intent intent = new Intent(activity, landenexWebActivity.class);
        intent.putExtra("url", url);

        activity.startActivityForResult(intent, OPEN_URL_CODE);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        landenexLog.i("landenexLib, onActivityResult," + "requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == OPEN_URL_CODE) {
            // The extra's value becomes the handlerName. Example: an extra of "payDone" sends
            // handleUEMessage(`{"handlerName":"payDone"}`).
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("localhost")) {
                try {
                    String url = data.getStringExtra("localhost");
                    JsonObject json = new JsonObject();
                    json.addProperty("handlerName", url);
                    executeJavaScript("handleUEMessage(`" + escapeTemplate(json.toString()) + "`)");

                    landenexLog.i("landenexLib, onActivityResult, OPEN_URL_CODE, has localhost," + url);
                } catch (Exception e) {
                    landenexLog.e("landenexLib, onActivityResult, OPEN_URL_CODE, has localhost, " + e.getMessage());
                    landenexLog.e(e.getStackTrace());
                }
            }
        } else if (requestCode == QRCODE_SCANNER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    landenexLog.d("landenexLib, onActivityResult, QRCODE_SCANNER_CODE, data is null");
                } else if (data.hasExtra("MISSING_CAMERA_PERMISSION")) {
                    landenexLog.d("landenexLib, onActivityResult, QRCODE_SCANNER_CODE, canceled");
                } else {
                    String result = data.getStringExtra("SCAN_RESULT");
                    landenexLog.d("landenexLib, onActivityResult, QRCODE_SCANNER_CODE, " + result);
                    try {
                        JsonObject json = new JsonObject();
                        json.addProperty("handlerName", "qrCodeScanResult");
                        json.addProperty("qrCode", result);

                        // The user center is shown first, so the page that receives
                        // qrCodeScanResult is visible.
                        showUserCenter(true);
                        executeJavaScript("handleUEMessage(`" + escapeTemplate(json.toString()) + "`)");
                    } catch (Exception e) {
                        landenexLog.e("landenexLib, other purchase failed, " + e.getMessage());
                        landenexLog.e(e.getStackTrace());
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                landenexLog.d("landenexLib, onActivityResult, QRCODE_SCANNER_CODE, canceled");
            }
        } else if (loginHelper != null) {
            if (requestCode == GOOGLE_SIGN_IN_CODE) {
                try {
                    landenexLog.i("otherLoginHelper, request google sign id code");
                    // getResult throws ApiException when sign-in failed; its status code selects
                    // the failure reason reported below.
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                    loginHelper.handleGoogleAccount(account);
                } catch (ApiException e) {
                    landenexLog.e("otherLoginHelper, request google sign id code failed, " + e.getStatusCode() + ","
                            + e.getMessage());
                    // 16: canceled by the user, 10: developer error
                    if (e.getStatusCode() == 16) {
                        loginHelper.notifyLoginFailure("google", "google_login_cancel");
                    } else if (e.getStatusCode() == 10) {
                        loginHelper.notifyLoginFailure("google", "google_login_developer_error");
                    } else {
                        loginHelper.notifyLoginFailure("google", "google_login_failed");
                        e.printStackTrace();
                    }
                }
            } else {
                // Every other request code is handed to the Facebook callback manager, if it has
                // one.
                CallbackManager callbackManager = loginHelper.callbackManager;
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void shut() {
        if (activity != null) {
            if (userCenterDialog != null) {
                // Dismissing also clears userCenterDialog through the dialog's dismiss.
                userCenterDialog.dismiss();
            }
            landenexLog.i("landenexLib SDK shut");
        } else {
            landenexLog.e("landenexLib SDK shut, mActivity is null");
        }
    }

    @Override
    public void logout() {
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"logout\"}`)");
        landenexLog.i("landenexLib, logout.");
    }

    @Override
    public void login() {
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"login\"}`)");
        landenexLog.i("landenexLib, login.");
    }

    @Override
    public void resume() {
        landenexLog.i("landenexLib, resume");
        // The flag is reset here on the caller's thread, before the posted show runs.
        if (activity != null && hiddenByPause) {
            activity.runOnUiThread(() -> {
                showDialogOnResume();
            });

            hiddenByPause = false;
        }
    }

    @Override
    public void pause() {
        landenexLog.i("landenexLib, pause");
        if (activity != null) {
            // pause uses hide rather than dismiss, so the dialog, its WebView and the page state
            // survive until resume.
            activity.runOnUiThread(() -> {
                hideDialogOnPause();
            });
        }
    }

    @Override
    public void trackEvent(String eventName) {
        landenexLog.d("trackEvent," + eventName);
    }

    @Override
    public void trackAdEvent(String eventName, String props) {
        landenexLog.d("trackAdEvent," + eventName + ",properties:" + props);
        // Every ad SDK receives the same parsed object. An exception from one SDK ends the loop
        // for those after it.
        if (adSDKs != null) {
            try {
                JsonObject json = landenexGsonUtil.fromJson(props, JsonObject.class);
                for (IAdSDK sdk : adSDKs) {
                    sdk.trackEvent(eventName, json);
                }
            } catch (Exception e) {
                landenexLog.e("trackAdEvent," + eventName + ",error:" + e.getMessage());
                landenexLog.e(e.getStackTrace());
            }
        }
    }

    private void addAdSDK(Application application, String className) {
        IAdSDK sdk = null;
        try {
            Class<?> clsType = Class.forName(className);
            // The instance is added to adSDKs before its onApplicationCreate runs, so it stays
            // listed even if that call throws.
            sdk = (IAdSDK) clsType.newInstance();
            adSDKs.add(sdk);
            sdk.onApplicationCreate(application);

            landenexLog.i("landenexLib, onApplicationCreate, add adSDK succeed, " + className);
        } catch (Exception e) {
            landenexLog.e("landenexLib, onApplicationCreate, add adSDK failed," + className + ",err:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    private void executeDelayedJavaScript(String script) {
        landenexLog.i("landenexLib, executeJavaScript, delay execute");
        // This runs from the dialog's queue after page init, against whatever userCenterDialog
        // refers to at that moment.
        userCenterDialog.executeJavaScript(script);
    }

    @Override
    public void showUserCenter(boolean visible) {
        landenexLog.d("landenexLib, showUserCenter, " + visible);
        if (activity == null) {
            landenexLog.e("landenexLib, showUserCenter, mActivity is null");
            return;
        }
        // Hiding when no dialog exists does nothing. Showing creates one, and create() already
        // shows it.
        if (userCenterDialog == null) {
            if (!visible) {
                return;
            }
            userCenterDialog = landenexUserCenterDialog.create(activity, host, htmlContent, initScript, new JsMessageBridge(this, this));
        }

        // Before page init, the show or dismiss waits in the dialog's queue.
        if (!userCenterDialog.mInitialized) {
            userCenterDialog.addInitializeCallback(() -> {
                showUserCenterDelayed(visible);
            });
        } else {
            if (visible) {
                landenexLog.i("landenexLib, showUserCenter true");
                userCenterDialog.show();
            } else {
                landenexLog.i("landenexLib, showUserCenter false");
                userCenterDialog.dismiss();
            }
        }
    }

    @Override
    public void showFloatView(boolean visible) {
        // showFloatView has no effect beyond this log line.
        landenexLog.e("landenexLib, showFloatView," + visible);
    }

    private void showUserCenterDelayed(boolean visible) {
        landenexLog.i("landenexLib, showUserCenter, delay execute, " + visible);
        if (visible) {
            landenexLog.i("landenexLib, showUserCenter true");
            userCenterDialog.show();
        } else {
            landenexLog.i("landenexLib, showUserCenter false");
            userCenterDialog.dismiss();
        }
    }

    /**
     * Gives SocialLoginHelper a reference back to this library.
     */
    static class LoginHostImpl implements LoginHost {
        final landenexLib lib;

        LoginHostImpl(landenexLib lib) {
            this.lib = lib;
        }
    }

    private void hideDialogOnPause() {
        // The flag is set only when a dialog was actually showing; otherwise it is cleared so
        // resume does nothing.
        if (userCenterDialog != null && userCenterDialog.isShowing()) {
            landenexLog.i("pause, hide dialog");
            hiddenByPause = true;
            userCenterDialog.hide();
        } else {
            hiddenByPause = false;
        }
    }

    private void showDialogOnResume() {
        // The dialog is re-shown only if it is still referenced; a dismiss or onStop since the
        // pause clears that reference.
        if (userCenterDialog != null) {
            landenexLog.i("resume, show dialog");
            userCenterDialog.show();
        }
    }
}
