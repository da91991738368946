/*
 * Builds and posts the two purchase requests to the game server. GoogleChannelSDK.init fills the
 * static fields, and they are merged with the app's package name into every request.
 * verifyPurchase posts a purchase token for checking, and createOrder posts an order with price,
 * currency and the caller's payload, authorized by a bearer token.
 */
package com.landenex.android.channel;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SdkServerApi {
    public static String baseUrl;
    public static String appId;
    public static String deviceId;
    public static String deviceName;
    public static String region;

    /**
     * package_name is added only when a context is given. The other four values are copied as they
     * are, and they are null when init has not set them.
     */
    private static Map<String, String> getCommonParams(Context context) {
        Map<String, String> params = new HashMap<>();
        if (context != null) {
            params.put("package_name", context.getPackageName());
        }

        params.put("device_id", deviceId);
        params.put("device_name", deviceName);
        params.put("app_id", appId);
        params.put("region", region);

        return params;
    }

    protected static void verifyPurchase(
            Context context,
            String orderId,
            String token,
            String productId,
            HttpRequestCallBack callBack
    ) {

        Map<String, String> params = getCommonParams(context);
        params.put("order_id", orderId);
        params.put("token", token);
        params.put("product_id", productId);

        // baseUrl is joined with no separator, so it must end with a slash for the path to be well
        // formed.
        HttpRequest.postJson(baseUrl.concat("api/v1/pay/google/verify"), params, callBack);

    }

    protected static void createOrder(
            Context context,
            String productId,
            String price,
            String currency,
            String accessToken,
            String payLoad,
            HttpRequestCallBack callBack
    ) {

        Map<String, String> params = getCommonParams(context);

        // Each payload key becomes a parameter, with serverId, roleUid and itemUid renamed. For
        // example, {"serverId":"3","roleUid":"r1"} adds server_id=3 and role_id=r1. A parse error
        // is only printed, and the request still goes out with whatever was added before it.
        JsonObject obj = null;
        try {
            obj = landenexGsonUtil.fromJson(payLoad, JsonObject.class);
            Iterator<String> iterator = obj.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonElement valueElement = obj.get(key);
                String value = valueElement.getAsString();

                // map payload keys to the server's parameter names
                String paramName = key;
                switch (key) {
                    case "serverId":
                        paramName = "server_id";
                        break;
                    case "roleUid":
                        paramName = "role_id";
                        break;
                    case "itemUid":
                        paramName = "payload";
                        break;
                }
                params.put(paramName, value);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the payload, so these three values replace any payload keys of the same name.
        params.put("price", price);
        params.put("currency", currency);
        params.put("product_id", productId);

        Map<String, String> headerParams = new HashMap<>();
        // accessToken is sent as a Bearer Authorization header, not in the body.
        headerParams.put("Authorization", "Bearer ".concat(accessToken));

        HttpRequest.postJson(baseUrl.concat("api/v1/pay/google/order"), params, headerParams, callBack);
    }
}
