/*
 * Forwards calls from the native game side to one shared IsnsdkLib instance, covering Android
 * lifecycle events, agreements, login, payments, tracking and a few screen and gallery helpers.
 * The two application hooks create the lib, and init stores the Activity that most other methods
 * use to post work onto the UI thread. Results travel back to native code through sendMessageToUe,
 * either relayed by jsMessageCallback or built as JSON by the purchase callback. Both static
 * fields are shared by every method, and any method that needs sActivity silently does nothing
 * until init has run.
 */
package com.landenex.android.ueplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.landenex.android.qrscanner.landenexQrScanner;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.permission.landenexPermission;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexResourceTools;
import com.landenex.android.share.utils.landenexTools;

/**
 * Static bridge between the native side and one IsnsdkLib instance. Nearly every entry point logs
 * and returns while sLandenexLib is null. Only checkLandenex sets it, so onApplicationAttachBaseContext
 * or onApplicationCreate must run before any other call has an effect.
 */
public abstract class landenexUePlugin {
    /**
     * Passed to the lib by init, initAgreement, confirmAgreement and showAgreement; it relays each
     * (type, msgJson) pair unchanged to the native side and logs only the type.
     */
    private static final JsMessageCallback jsMessageCallback = (type, msgJson) -> {
        landenexLog.d("landenexUePlugin.sendMessageToUe, " + type);
        sendMessageToUe(type, msgJson);
    };

    /**
     * Assigned only in init. Methods that post to the UI thread skip their work without logging
     * while it is null. trackEvent and trackAdEvent are the exceptions and call the lib on the
     * caller's thread instead.
     */
    protected static Activity sActivity;

    protected static IsnsdkLib sLandenexLib = null;

    /**
     * Creates the lib at most once; later calls keep the existing instance. An exception from
     * createLandenexLib propagates, and both callers catch it.
     */
    private static void checkLandenex(Application application) {
        // Both application hooks call this, so whichever runs first creates the instance and the
        // second finds it already set. If the first creation threw, the field is still null and
        // the second hook tries again.
        if (sLandenexLib == null) {
            sLandenexLib = IsnsdkLib.createLandenexLib();
        }
    }

    //自定义接口
    public static void anti() {
        landenexLog.i("landenexUePlugin.anti");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.anti, invalidate sdk type");
            return;
        }
        // Without an Activity the request is dropped with no log, unlike the missing-lib case
        // above.
        if (null != sActivity) {
            sActivity.runOnUiThread(sLandenexLib::anti);
        }
    }

    //自定义接口
    public static void confirmAgreement(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.confirmAgreement, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.confirmAgreement");
        // Uses the Activity passed in rather than sActivity, so this works before init has stored
        // one; a null argument would throw here.
        activity.runOnUiThread(() -> sLandenexLib.confirmAgreement(activity, jsMessageCallback));
    }

    //自定义接口
    public static void executeJavaScript(String scripts) {
        landenexLog.i("landenexUePlugin.executeJavaScript");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.executeJavaScript, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> sLandenexLib.executeJavaScript(scripts));
        }
    }

    //自定义接口
    public static void exitGame() {
        landenexLog.i("landenexUePlugin.exitGame");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.exitGame, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(sLandenexLib::exitGame);
        }
    }

    //自定义接口
    public static int getSystemScreenBrightness() {
        // Has no lib check and reads sActivity directly, so it still runs when lib creation
        // failed, but it receives null until init has run.
        return landenexTools.getSystemScreenBrightness(sActivity);
    }

    //自定义接口
    public static void init(Activity activity, String inits) {
        // Stored before the lib check, so the QR, brightness and gallery helpers work after init
        // even when the lib is missing.
        sActivity = activity;
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.init, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.init, " + inits);
        sActivity.runOnUiThread(() -> {
            // The QR scanner is initialised before the lib, inside the same UI-thread task, so it
            // never runs when sLandenexLib is null.
            landenexQrScanner.init(inits);
            sLandenexLib.init(activity, inits, jsMessageCallback);
        });
    }

    //自定义接口
    public static void initAgreement(Activity activity, String inits) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.initAgreement, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.initAgreement, " + inits);
        // Runs synchronously on the caller's thread, unlike confirmAgreement and showAgreement,
        // which post their work to the UI thread.
        sLandenexLib.initAgreement(activity, inits, jsMessageCallback);
    }

    //自定义接口
    public static void login() {
        landenexLog.i("landenexUePlugin.login");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.login, invalidate sdk type");
            return;
        }

        // Unlike the other UI-thread methods, a missing Activity is logged here before returning.
        if (null == sActivity) {
            landenexLog.e("landenexUePlugin.login, no init");
            return;
        }

        sActivity.runOnUiThread(() -> {
            // The agreement state is read inside the posted task, so it reflects any confirmation
            // made between this call and the moment the task runs.
            boolean confirmed = sLandenexLib.getAgreementConfirmed(sActivity);
            if (!confirmed) {
                landenexLog.e("landenexUePlugin.login, no confirm agreement");
                // The message is looked up by resource name and shown as a toast, and login is
                // skipped. The native side gets no callback in this case.
                String msg = landenexResourceTools.getString(sActivity, "needConfirmAgreement");
                landenexTools.showToast(sActivity, msg);
                return;
            }

            sLandenexLib.login();
        });
    }

    //自定义接口
    public static void logout() {
        landenexLog.i("landenexUePlugin.logout");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.logout, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(sLandenexLib::logout);
        }
    }

    //自定义接口
    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityCreate, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityCreate");
        // Like the other onActivity* forwards, this calls the lib synchronously on the caller's
        // thread and does not depend on sActivity.
        sLandenexLib.onActivityCreate(activity, savedInstanceState);
    }

    //自定义接口
    public static void onActivityDestroy(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityDestroy, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityDestroy");
        sLandenexLib.onActivityDestroy(activity);
    }

    //自定义接口
    public static void onActivityNewIntent(Activity activity, Intent data) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityNewIntent, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityNewIntent");
        sLandenexLib.onActivityNewIntent(activity, data);
    }

    //自定义接口
    public static void onActivityPause(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityPause, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityPause");
        sLandenexLib.onActivityPause(activity);
    }

    //自定义接口
    public static void onActivityRestart(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityRestart, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityRestart");
        sLandenexLib.onActivityRestart(activity);
    }

    //自定义接口
    public static void onActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityResult, invalidate sdk type");
            return;
        }
        // The log names the concrete lib class, to show which implementation createLandenexLib
        // returned.
        landenexLog.i(
                "landenexUePlugin.onActivityResult,"
                        + requestCode
                        + ","
                        + resultCode
                        + ","
                        + sLandenexLib.getClass().getName());
        // The QR scanner sees every result first, whatever the requestCode, and the lib then
        // receives the same arguments.
        landenexQrScanner.onActivityResult(activity, requestCode, resultCode, data);
        sLandenexLib.onActivityResult(activity, requestCode, resultCode, data);
    }

    //自定义接口
    public static void onActivityResume(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityResume, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityResume");
        sLandenexLib.onActivityResume(activity);
    }

    //自定义接口
    public static void onActivityStart(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityStart, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityStart");
        sLandenexLib.onActivityStart(activity);
    }

    //自定义接口
    public static void onActivityStop(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityStop, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityStop");
        sLandenexLib.onActivityStop(activity);
    }

    //自定义接口
    public static void onApplicationAttachBaseContext(Application application, Context context) {
        try {
            checkLandenex(application);
        } catch (Exception ex) {
            // The return skips the lifecycle call and leaves sLandenexLib null, so every later entry
            // point only logs an error.
            landenexLog.e("landenexUePlugin.onApplicationAttachBaseContext, checkLandenex failed" + ex.getMessage());
            landenexLog.e(ex.getStackTrace());
            return;
        }

        landenexLog.i("landenexUePlugin.onApplicationAttachBaseContext");
        // Runs only when the lib exists after checkLandenex, so a failed creation never reaches
        // this call.
        sLandenexLib.onApplicationAttachBaseContext(application, context);
    }

    //自定义接口
    public static void onApplicationCreate(Application application) {
        try {
            checkLandenex(application);
        } catch (Exception ex) {
            landenexLog.e("landenexUePlugin.onApplicationCreate, checkLandenex failed" + ex.getMessage());
            landenexLog.e(ex.getStackTrace());
            return;
        }

        landenexLog.i("landenexUePlugin.onApplicationCreate");
        // Reached either with the instance created during attachBaseContext or with one created
        // just now by the retry in checkLandenex.
        sLandenexLib.onApplicationCreate(application);
    }

    //自定义接口
    public static void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        landenexLog.i("landenexUePlugin.onRequestPermissionsResult:" + requestCode);
        // The permission helper is notified before the lib check, so it runs even when creation
        // failed. It receives sActivity, which is null until init.
        landenexPermission.onRequestPermissionsResult(sActivity, requestCode, permissions, grantResults);
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onRequestPermissionsResult, invalidate sdk type");
            return;
        }
        sLandenexLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //自定义接口
    public static void openUrl(String url) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.openUrl, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> sLandenexLib.openUrl(url));
        }
    }

    //自定义接口
    public static void pause() {
        landenexLog.i("landenexUePlugin.pause");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.pause, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(sLandenexLib::pause);
        }
    }

    //自定义接口
    public static void purchase(String info) {
        landenexLog.i("landenexUePlugin.purchase:" + info);
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.purchase, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            // The purchase outcome is reported only through sendMessageToUe with type "purchase",
            // not through jsMessageCallback.
            sActivity.runOnUiThread(
                    () ->
                            sLandenexLib.purchase(
                                    info,
                                    new IPurchaseCallback() {
                                        @Override
                                        public void onFailed(int errorCode, String errorMsg) {
                                            // Failure JSON carries the lib's own code and message,
                                            // for example errorCode 2 and errorMsg "cancel" give
                                            // {"code":2,"msg":"cancel"}.
                                            JsonObject jobj = new JsonObject();
                                            jobj.addProperty("code", errorCode);
                                            jobj.addProperty("msg", errorMsg);
                                            sendMessageToUe("purchase", jobj.toString());
                                        }

                                        @Override
                                        public void onSuccess(String orderId) {
                                            JsonObject jobj = new JsonObject();
                                            // Success always reports the fixed code 1000 and nests
                                            // the order id. For example, orderId "A1" gives
                                            // {"code":1000,"msg":"succeed","data":{"order_id":"A1"}}.
                                            jobj.addProperty("code", 1000);
                                            jobj.addProperty("msg", "succeed");
                                            JsonObject data = new JsonObject();
                                            data.addProperty("order_id", orderId);
                                            jobj.add("data", data);
                                            sendMessageToUe("purchase", jobj.toString());
                                        }
                                    }));
        }
    }

    //自定义接口
    public static void qrCodeValidate(String code) {
        // Has no lib check, so QR validation works whenever init has stored an Activity, even if
        // lib creation failed.
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> landenexQrScanner.qrCodeValidate(sActivity, code));
        }
    }

    //自定义接口
    public static void resume() {
        landenexLog.i("landenexUePlugin.resume");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.resume, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(sLandenexLib::resume);
        }
    }

    //自定义接口
    public static native void sendMessageToUe(String type, String msgJson);

    //自定义接口
    public static void setScreenBrightness(int brightness) {
        if (null != sActivity) {
            // The brightness value is passed through unchanged; no range is enforced at this
            // level.
            sActivity.runOnUiThread(() -> landenexTools.setScreenBrightness(sActivity, brightness));
        }
    }

    //自定义接口
    public static void showAgreement(Activity activity, int type) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.showAgreement, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.showAgreement," + type);
        // Like confirmAgreement, this posts to the given Activity rather than sActivity, so it
        // does not depend on init.
        activity.runOnUiThread(() -> sLandenexLib.showAgreement(activity, type, jsMessageCallback));
    }

    //自定义接口
    public static void showFloatView(boolean isShow) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.showFloatView, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            // A missing Activity drops the request without any log.
            sActivity.runOnUiThread(() -> sLandenexLib.showFloatView(isShow));
        }
    }

    //自定义接口
    public static void showUserCenter(boolean isShow) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.showUserCenter, invalidate sdk type");
            return;
        }
        // Logged at debug level, unlike the info-level logs of most other entry points.
        landenexLog.d("landenexUePlugin, showUserCenter, " + isShow);
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> sLandenexLib.showUserCenter(isShow));
        }
    }

    //自定义接口
    public static void shut() {
        landenexLog.i("landenexUePlugin.shut");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.shut, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            // Follows the same pattern as pause, resume, logout and exitGame: the lib method is
            // posted to the UI thread, or skipped while sActivity is null.
            sActivity.runOnUiThread(sLandenexLib::shut);
        }
    }

    //自定义接口
    public static void trackAdEvent(String eventName, String params) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.trackAdEvent, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            // Prefers the UI thread when an Activity is known.
            sActivity.runOnUiThread(() -> sLandenexLib.trackAdEvent(eventName, params));
        } else {
            // Falls back to the caller's thread, so events sent before init still reach the lib
            // instead of being dropped.
            sLandenexLib.trackAdEvent(eventName, params);
        }
    }

    //自定义接口
    public static void trackEvent(String name) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.trackEvent, invalidate sdk type");
            return;
        }
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> sLandenexLib.trackEvent(name));
        } else {
            // Same fallback as trackAdEvent: with no Activity, the event goes to the lib on the
            // calling thread.
            sLandenexLib.trackEvent(name);
        }
    }

    public static void saveImageDataToGallery(String base64, String format, boolean isNotify){
        // Only the format is logged, not the base64 payload. There is no lib check, so this works
        // without the lib once init has run.
        landenexLog.i("landenexUePlugin.saveImageDataToGallery:" + format);
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> landenexTools.saveImageDataToGallery(sActivity, base64, format, isNotify));
        }
    }

    public static void saveScreenToGallery(){
        // Needs sActivity as the screen source, so the call is ignored before init.
        landenexLog.i("landenexUePlugin.saveScreenToGallery");
        if (null != sActivity) {
            sActivity.runOnUiThread(() -> landenexTools.saveScreenToGallery(sActivity));
        }
    }

    public static void setLanguage(String lang){
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.setLanguage, invalidate sdk type");
            return;
        }
        // Called on the caller's thread with no Activity needed, so the language can be set before
        // init once the lib exists.
        sLandenexLib.setLanguage(lang);
    }
}
