/*
 * Connects the channel interface to Google Play billing. init creates one GooglePayHelper and
 * copies server settings from a JSON string into SdkServerApi's static fields, and purchase
 * forwards to that helper. init must run first, because purchase before it only logs and never
 * calls the callback.
 */
package com.landenex.android.channel;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.landenex.android.IChannelSDK;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

public class GoogleChannelSDK implements IChannelSDK {
    GooglePayHelper payHelper;

    @Override
    public void init(Activity activity, String sdkConfig) {

        if(payHelper == null){
            payHelper = new GooglePayHelper(activity);
        }

        // The keys appId, deviceId, deviceName, region and srvUrl are read in that order. A
        // missing key or bad JSON is logged, and the fields after it stay unset.
        try {
            JsonObject configJson = landenexGsonUtil.fromJson(sdkConfig, JsonObject.class);
            SdkServerApi.appId = configJson.get("appId").getAsString();
            SdkServerApi.deviceId = configJson.get("deviceId").getAsString();
            SdkServerApi.deviceName = configJson.get("deviceName").getAsString();
            SdkServerApi.region = configJson.get("region").getAsString();
            SdkServerApi.baseUrl = configJson.get("srvUrl").getAsString();

        } catch (Exception e) {
            landenexLog.e(e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    @Override
    public void purchase(String json, IPurchaseCallback callback) {

        if (payHelper == null) {
            landenexLog.e("ChannelSDK.purchase, payHelper is null");
            return;
        }

        payHelper.purchase(json, callback);
    }
}
