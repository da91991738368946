/*
 * Contract for an SDK implementation that is created by reflection instead of being referenced
 * directly. createLandenexLib looks up one fixed class name, instantiates it and logs its SDK
 * type. On any failure it returns null, so callers must check the result. The lifecycle and
 * permission hooks have empty defaults, and the abstract methods cover initialisation, agreement,
 * account, purchase, web, tracking and UI calls.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexLog;

public interface IsnsdkLib {
    static IsnsdkLib createLandenexLib() {
        try {
            //要动态加载的类名
            String className = "com.landenex.android.lib.landenexLib";
            //拿到实例化对象
            IsnsdkLib lib = (IsnsdkLib) Class.forName(className).newInstance();
            landenexLog.i("create landenexLib: " + lib.getSDKType());
            return lib;
        } catch (Exception ex) {
            landenexLog.e("create landenexLib failed, " + ex.getMessage());
            return null;
        }
    }

    /**
     * Every hook from here to onRequestPermissionsResult is a no-op by default, so an
     * implementation overrides only the callbacks it uses.
     */
    default void onApplicationAttachBaseContext(Application application, Context base) {
    }

    default void onApplicationCreate(Application application) {
    }

    default void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    default void onActivityStart(Activity activity) {
    }

    default void onActivityResume(Activity activity) {
    }

    default void onActivityPause(Activity activity) {
    }

    default void onActivityStop(Activity activity) {
    }

    default void onActivityRestart(Activity activity) {
    }

    default void onActivityNewIntent(Activity activity, Intent intent) {
    }

    default void onActivityDestroy(Activity activity) {
    }

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    void init(Activity activity, String host, String htmlContent, String params, JsMessageCallback callback);

    void init(Activity activity, String params, JsMessageCallback callback);

    void initAgreement(Activity activity, String params, JsMessageCallback callback);

    void confirmAgreement(Activity activity, JsMessageCallback callback);

    void showAgreement(Activity activity, int tid, JsMessageCallback callback);

    boolean getAgreementConfirmed(Activity activity);

    void login();

    void purchase(String info, IPurchaseCallback callback);

    void logout();

    void openUrl(String url);

    void qrCodeValidate();

    void executeJavaScript(String js);

    void trackEvent(String eventName);

    void trackAdEvent(String eventName, String extraJson);

    void setLanguage(String language);

    void showFloatView(boolean show);

    void showUserCenter(boolean show);

    String getSDKType();

    void shut();

    void pause();

    void resume();

    void anti();

    void exitGame();
}
