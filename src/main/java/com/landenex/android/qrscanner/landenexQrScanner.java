/*
 * Starts a barcode scan screen, takes its result, and drives a confirmation flow with the server.
 * qrCodeValidate stores the token and launches the scanner with request code 5652, and the host
 * activity must forward its onActivityResult here. A scanned code is posted to scan. On success
 * the user is asked to confirm, confirming posts login, and an alert reports either outcome. On a
 * scan failure the code is cancelled and an alert is shown. init must run first so that the server
 * settings are filled in.
 */
package com.landenex.android.qrscanner;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanOptions;
import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;

public abstract class landenexQrScanner {

    /**
     * Shared between qrCodeValidate and the response callbacks. A later qrCodeValidate call
     * overwrites it before a pending result is processed.
     */
    static String sAccessToken;

    /**
     * json.get returns null for a missing key, so getAsString throws and the catch only logs.
     * Fields set before the failure keep their new values. For example, if region is missing,
     * appId, deviceId and deviceName are updated, but region and baseUrl keep their old values.
     */
    public static void init(String data) {
        try {
            JsonObject json = landenexGsonUtil.fromJson(data, JsonObject.class);

            SdkServerApi.appId = json.get("appId").getAsString();
            SdkServerApi.deviceId = json.get("deviceId").getAsString();
            SdkServerApi.deviceName = json.get("deviceName").getAsString();
            SdkServerApi.region = json.get("region").getAsString();
            SdkServerApi.baseUrl = json.get("srvUrl").getAsString();
            // "srv" becomes "srv/", so the paths in SdkServerApi join cleanly.
            if (!SdkServerApi.baseUrl.endsWith("/"))
                SdkServerApi.baseUrl += "/";

            landenexLog.i("landenexQrScanner.init succeed");
        } catch (Exception e) {
            landenexLog.e("landenexQrScanner.init failed");
            landenexLog.exception(e);
        }
    }

    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {

        // Must match the code used in qrCodeValidate; any other request code is ignored.
        if (requestCode == 5652) {

            if (resultCode == Activity.RESULT_OK) {

                if (data == null) {
                    landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, data is null");
                    return;
                }
                // When MISSING_CAMERA_PERMISSION is present, control falls through to the
                // "canceled" log below, so it is treated like a cancel.
                if (!data.hasExtra("MISSING_CAMERA_PERMISSION")) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, " + contents);
                    // contents is null if the SCAN_RESULT extra is absent, and it is passed on as
                    // is.
                    processQrCodeScanResult(act, contents);
                    return;
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                return;
            }
            landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, canceled");
        }
    }

    private static void processQrCodeScanResult(Activity act, String content) {

        SdkServerApi.qrCodeScan(act, sAccessToken, content, new HttpRequestCallBack() {

                    @Override
                    protected void onResponse(JsonObject json) {
                        landenexLog.i("landenexQrScanner, SdkServerApi.qrCodeScan succeed");
                        String message = landenexResourceTools.getString(act, "landenex_qrcode_scan_succeed");
                        // The login request is sent only from confirm(). MessageBoxCallback has no
                        // other hook, so dismissing the dialog sends nothing.
                        landenexMessageBox.confirm(act, null, message, new MessageBoxCallback() {
                                    @Override
                                    public void confirm() {

                                        SdkServerApi.qrCodeLogin(act, sAccessToken, content, new HttpRequestCallBack() {
                                                    @Override
                                                    protected void onResponse(JsonObject json) {
                                                        String message = landenexResourceTools.getString(act, "landenex_qrcode_login_succeed");
                                                        landenexMessageBox.alert(act, null, message, null);
                                                    }

                                                    @Override
                                                    protected void onError(int errorCode, String errorMessage) {
                                                        String message = landenexResourceTools.getString(act, "landenex_qrcode_login_failed");
                                                        landenexMessageBox.alert(act, null, message, null);
                                                    }
                                                }
                                        );
                                    }
                                }
                        );
                    }

                    @Override
                    protected void onError(int errorCode, String errorMessage) {
                        landenexLog.e("landenexQrScanner, SdkServerApi.qrCodeScan failed, " + errorCode + "," + errorMessage);
                        // The cancel is sent without waiting for its result. The failure alert is
                        // shown regardless.
                        SdkServerApi.qrCodeCancel(act, sAccessToken, content, null);
                        String message = landenexResourceTools.getString(act, "landenex_qrcode_scan_failed");
                        landenexMessageBox.alert(act, null, message, null);
                    }
                }
        );
    }

    public static void qrCodeValidate(Activity act, String accessToken) {

        // Set before the scanner starts, because the token is read only later, when the result is
        // processed.
        sAccessToken = accessToken;
        act.startActivityForResult(new ScanOptions().createScanIntent(act), 5652);
    }
}
