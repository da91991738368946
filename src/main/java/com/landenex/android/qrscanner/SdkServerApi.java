/*
 * Builds and posts JSON requests for the three QR code steps (scan, login, cancel) to fixed paths
 * under baseUrl. Each method starts from the shared parameter map of device and app settings, adds
 * the code, and sends the access token as a Bearer Authorization header. The caller's callback is
 * passed straight to HttpRequest.postJson.
 */
package com.landenex.android.qrscanner;

import android.content.Context;

import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the server settings that landenexQrScanner.init fills in. Every request reads them, so a
 * request made before init sends null values, and a null baseUrl makes concat throw.
 */
public abstract class SdkServerApi {

    public static String appId;
    public static String region;
    public static String deviceId;
    public static String deviceName;
    public static String baseUrl;

    /**
     * Adds package_name only when a context is given. The other four values are copied as they
     * are, so they are null until init has set them.
     */
    private static Map<String, String> getCommonParamMap(Context context) {
        Map<String, String> params = new HashMap<>();
        if (null != context)
            params.put("package_name", context.getPackageName());
        params.put("device_id", deviceId);
        params.put("device_name", deviceName);
        params.put("app_id", appId);
        params.put("region", region);
        return params;
    }

    protected static void qrCodeScan(Context context, String accessToken, String qrCode, HttpRequestCallBack callBack) {
        Map<String, String> params = getCommonParamMap(context);
        params.put("qrCode", qrCode);

        Map<String, String> headers = new HashMap<>();
        // String.concat throws NullPointerException on a null argument, so a null accessToken
        // fails here before any request is sent.
        headers.put("Authorization", "Bearer ".concat(accessToken));

        // baseUrl is expected to end with "/": for example, "srv/" becomes
        // "srv/api/v1/qrCode/scan".
        HttpRequest.postJson(baseUrl.concat("api/v1/qrCode/scan"), params, headers, callBack);
    }

    protected static void qrCodeLogin(Context context, String accessToken, String qrCode, HttpRequestCallBack callBack) {
        Map<String, String> params = getCommonParamMap(context);
        params.put("qrCode", qrCode);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer ".concat(accessToken));

        HttpRequest.postJson(baseUrl.concat("api/v1/qrCode/login"), params, headers, callBack);
    }

    protected static void qrCodeCancel(Context context, String accessToken, String qrCode, HttpRequestCallBack callBack) {
        Map<String, String> params = getCommonParamMap(context);
        params.put("qrCode", qrCode);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer ".concat(accessToken));

        // The scan error path calls this with a null callBack, so nothing reads the result of the
        // cancel.
        HttpRequest.postJson(baseUrl.concat("api/v1/qrCode/cancel"), params, headers, callBack);
    }

}
