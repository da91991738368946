/*
 * Loads optional ad and analytics SDK implementations by reflection, chosen by flags in the
 * application's manifest meta-data, and sends each tracked event to every loaded SDK.
 * onApplicationCreate clears and refills the shared list, and trackAdEvent walks that list. Events
 * sent before onApplicationCreate, or when no flag is set, reach no SDK and are dropped silently.
 */
package com.landenex.android.lib;

import android.app.Application;

import com.google.gson.JsonObject;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;
import java.util.Iterator;

public class AdManager {

    /**
     * The named class needs a public no-argument constructor and must implement IAdSDK. It is
     * added to the list before its own onApplicationCreate runs, so if that call throws, the SDK
     * stays in the list even though a failure is logged.
     */
    private void tryInitAdSDK(Application application, String className) {
        try {
            Class<?> clz = Class.forName(className);
            IAdSDK adSdk = (IAdSDK) clz.newInstance();
            mAdSDKs.add(adSdk);
            adSdk.onApplicationCreate(application);
            landenexLog.i("AdManager, add adSDK succeed, " + className);
        } catch (Exception e) {
            landenexLog.e("AdManager, add adSDK failed," + className + ",err:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    public void onApplicationCreate(Application application) {
        landenexLog.i("AdManager, onApplicationCreate");
        // Clearing first means a repeated call rebuilds the list instead of adding duplicate SDK
        // instances.
        mAdSDKs.clear();

        // 添加SDK实例
        final String meta_name_use_tiktok = "com.landenex.android.UseTiktokAdSdk";
        final String meta_name_use_adjust = "com.landenex.android.UseAdjustAdSdk";
        final String meta_name_use_firebase = "com.landenex.android.UseFirebaseAdSdk";
        String metaValueTiktok = landenexTools.getApplicationMetaValue(application.getApplicationContext(), meta_name_use_tiktok);
        String metaValueAdjust = landenexTools.getApplicationMetaValue(application.getApplicationContext(), meta_name_use_adjust);
        String metaValueFirebase = landenexTools.getApplicationMetaValue(application.getApplicationContext(), meta_name_use_firebase);

        String adPackageName = "com.landenex.android.ad";
        // The first character is dropped before the case-insensitive comparison. A value such as
        // "Xtrue" or "xTRUE" enables the SDK, but a value of exactly "true" becomes "rue" and does
        // not.
        if (metaValueTiktok!=null && !metaValueTiktok.isEmpty()){
            if (metaValueTiktok.substring(1).equalsIgnoreCase("true")){
                tryInitAdSDK(application, adPackageName + ".AdTiktok");
            }
        }

        if (metaValueAdjust!=null && !metaValueAdjust.isEmpty()){
            if (metaValueAdjust.substring(1).equalsIgnoreCase("true")){
                tryInitAdSDK(application, adPackageName + ".AdAdjust");
            }
        }

        if (metaValueFirebase!=null && !metaValueFirebase.isEmpty()){
            if (metaValueFirebase.substring(1).equalsIgnoreCase("true")){
                tryInitAdSDK(application, adPackageName + ".AdFirebase");
            }
        }
    }

    public void trackAdEvent(String eventName, String dataJson) {
        landenexLog.d("AdManager trackAdEvent," + eventName + ",properties:" + dataJson);
        if (null != mAdSDKs) {
            try {
                // The JSON is parsed once and the same object is passed to every SDK. A parse
                // error, or an exception thrown by any SDK, ends the loop, so later SDKs miss this
                // event.
                final JsonObject eventData = landenexGsonUtil.fromJson(dataJson, JsonObject.class);
                Iterator<IAdSDK> iterator = mAdSDKs.iterator();
                while (iterator.hasNext()) {
                    IAdSDK adSDK = iterator.next();
                    adSDK.trackEvent(eventName, eventData);
                }

            } catch (Exception e) {
                landenexLog.e("AdManager trackAdEvent," + eventName + ",error:" + e.getMessage());
                landenexLog.e(e.getStackTrace());
            }
        }
    }

    /**
     * This list is filled only by tryInitAdSDK, and its order is the order in which the SDKs
     * receive events.
     */
    protected ArrayList<IAdSDK> mAdSDKs = new ArrayList<IAdSDK>();
}
