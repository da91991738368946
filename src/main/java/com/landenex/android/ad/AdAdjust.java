/*
 * Reads the Adjust app token, a sandbox flag and a Facebook app id from the application's
 * meta-data at startup, fills a static table mapping event names to Adjust event tokens, and then
 * initialises the Adjust SDK. The token table is filled before initialisation and shared with
 * trackEvent, which must run after onApplicationCreate to find any tokens. trackEvent turns a name
 * and a JSON payload into an Adjust event, adding revenue when a currency is given. A registered
 * lifecycle callback forwards activity resume and pause to Adjust.
 */
package com.landenex.android.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements IAdSDK. onApplicationCreate must be called once from the application's onCreate
 * before any trackEvent call.
 */
public class AdAdjust implements IAdSDK {
    /**
     * Static and shared by all instances. A repeated onApplicationCreate overwrites the entries,
     * because put replaces the value for an existing key.
     */
    private static Map<String, String> allEventTokens = new HashMap<>();
    /**
     * 应用入口 application 的onCreate阶段被调用
     */
    @Override
    public void onApplicationCreate(Application application) {
        String packageName = application.getPackageName();
        // The same meta-data value picks the token table and is also passed to AdjustConfig as the
        // app token.
        String adjustToken = landenexTools.getApplicationMetaValue(application.getApplicationContext(),"com.landenex.android.AdjustToken");
        // The comparison is exact and case-sensitive. Any value matching neither of the two
        // strings, including null, falls through to the third table.
        if("YOUR_ADJUST_APP_TOKEN_1".equals(adjustToken)) {
            allEventTokens.put("AchieveLevel","rz03f9");
            allEventTokens.put("Checkout","dt6owy");
            allEventTokens.put("CompleteTutorial", "tvmq2d");
            allEventTokens.put("CreateRole", "cm7pul");
            allEventTokens.put("CreateGroup", "hvzw2g");
            allEventTokens.put("DetailedLevel", "kp00al");
            allEventTokens.put("GameInvite", "a7jckk");
            allEventTokens.put("GameRequest", "a8tr9s");
            allEventTokens.put("GameShare", "dvwi5k");
            allEventTokens.put("Install", "hx401v");
            allEventTokens.put("JoinGroup", "3hw5ym");
            allEventTokens.put("LaunchApp", "dou4g7");
            allEventTokens.put("Login", "qpbruz");
            allEventTokens.put("Purchase", "r2xaof");
            allEventTokens.put("Registration", "pg8ubs");
            allEventTokens.put("SpendCredits", "6crbhd");
            allEventTokens.put("TimeSpent", "vrmfsu");
            allEventTokens.put("UnlockAchievement", "i8l0vz");
        }
        else if("YOUR_ADJUST_APP_TOKEN_2".equals(adjustToken)) {
            allEventTokens.put("AchieveLevel","kb0wj8");
            allEventTokens.put("Checkout","lk22x4");
            allEventTokens.put("CompleteTutorial", "fnqir4");
            allEventTokens.put("CreateRole", "txpi6q");
            allEventTokens.put("CreateGroup", "r0fd5r");
            allEventTokens.put("DetailedLevel", "3lhgi3");
            allEventTokens.put("GameInvite", "3wwa2a");
            allEventTokens.put("GameRequest", "q6p5vh");
            allEventTokens.put("GameShare", "ic5534");
            allEventTokens.put("Install", "ylibcq");
            allEventTokens.put("JoinGroup", "6zf4u7");
            allEventTokens.put("LaunchApp", "gly2o3");
            allEventTokens.put("Login", "z97x36");
            allEventTokens.put("Purchase", "xcdtmp");
            allEventTokens.put("Registration", "4eey2p");
            allEventTokens.put("SpendCredits", "mpksip");
            allEventTokens.put("TimeSpent", "j49jm0");
            allEventTokens.put("UnlockAchievement", "6b9gu5");
        }
        else
        {
            // Default table, used when the app token matches neither listed value.
            allEventTokens.put("AchieveLevel","kjay76");
            allEventTokens.put("Checkout","3y1452");
            allEventTokens.put("CompleteTutorial","vrxfwl");
            allEventTokens.put("CreateRole","ty0890");
            allEventTokens.put("CreateGroup","2w1lz7");
            allEventTokens.put("DetailedLevel","j9z4b4");
            allEventTokens.put("GameInvite","p4yaf4");
            allEventTokens.put("GameRequest","li8qag");
            allEventTokens.put("GameShare","xqfdai");
            allEventTokens.put("Install","si5uus");
            allEventTokens.put("JoinGroup","l1wmfv");
            allEventTokens.put("LaunchApp","xzaxvs");
            allEventTokens.put("Login","wq497m");
            allEventTokens.put("Purchase","49k67t");
            allEventTokens.put("Registration","vwguz2");
            allEventTokens.put("SpendCredits","fw3ojh");
            allEventTokens.put("TimeSpent","8vul92");
            allEventTokens.put("UnlockAchievement","hq4ket");
        }

        //从meta-data读取isSandbox的值
        String sandboxValue= landenexTools.getApplicationMetaValue(application.getApplicationContext(),"com.landenex.android.AdjustIsSandBox");

        // A null or empty sandbox value makes substring throw. The catch below logs it, and the
        // SDK is then neither initialised nor given its lifecycle callbacks.
        try {
            //去掉第一个字符
            sandboxValue = sandboxValue.substring(1);
            // Only the text after the first character is compared, ignoring case. For example
            // "xtrue" becomes "true" and selects sandbox, while "true" becomes "rue" and selects
            // production.
            String adjustEnvironment=sandboxValue.equalsIgnoreCase("true")?AdjustConfig.ENVIRONMENT_SANDBOX:AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig adjustConfig = new AdjustConfig(application.getApplicationContext(), adjustToken, adjustEnvironment);

            // Verbose logging only in sandbox, warnings only in production.
            adjustConfig.setLogLevel(adjustEnvironment.equals(AdjustConfig.ENVIRONMENT_SANDBOX) ? LogLevel.VERBOSE : LogLevel.WARN);
            String fbAppId=landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.facebook.sdk.ApplicationId");
            // The Facebook id is set only when it is longer than two characters. Its first two
            // characters are dropped, so "ab123" is set as "123".
            if(fbAppId!=null && fbAppId.length()>2) {
                //去掉前两个字符
                fbAppId=fbAppId.substring(2);
                adjustConfig.setFbAppId(fbAppId);
            }
            // Initialisation happens before the callbacks are registered, so onResume and onPause
            // reach an initialised SDK.
            Adjust.initSdk(adjustConfig);

            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            landenexLog.d("adjust.onApplicationCreate, " + packageName + ", adjustToken:" + adjustToken + ", adjustIsSandbox:" + sandboxValue);
        }catch (Exception e){
            landenexLog.e("adjust.onApplicationCreate failed, "+e.getMessage());
        }
    }

    /**
     * Looks up the token for eventName, so the event name must match a table key exactly and
     * case-sensitively. Any exception, including a null jsonObject, is caught and logged instead
     * of being passed to the caller.
     */
    @Override
    public void trackEvent(String eventName, JsonObject jsonObject) {
        try {
            String token = allEventTokens.get(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(token);

            String currency = null;
            // Price defaults to 0, so a currency given without a price records a revenue of 0.
            double money = 0;

            // Keys are matched ignoring case. If "Price" and "price" both appear, the one read
            // last wins.
            for (String key : jsonObject.keySet()) {
                JsonElement value = jsonObject.get(key);
                if(key.equalsIgnoreCase("currency")) {
                    currency = value.getAsString();
                }
                else if(key.equalsIgnoreCase("price"))
                {
                    money = value.getAsNumber().doubleValue();
                }
            }

            // Revenue is attached only when the currency is non-empty. For example {"price": 9.99,
            // "currency": "USD"} gives setRevenue(9.99, "USD"), while a price without a currency
            // adds no revenue.
            if(currency!=null && currency.length()>0)
                adjustEvent.setRevenue(money, currency);
            Adjust.trackEvent(adjustEvent);

            landenexLog.d("adjust.trackEvent:" + eventName);
        } catch (Exception e) {
            landenexLog.e("adjust.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    /**
     * Only resume and pause are forwarded to Adjust. The other callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    }
}
