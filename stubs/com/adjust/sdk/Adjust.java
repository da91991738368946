/** Stand-in for Adjust's Adjust (stubs/): sends nothing, logs each event under tag "Adjust". */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";

    private static volatile AdjustConfig config;

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "init app token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "event not sent: initSdk has not been called");
        } else if (event == null || event.eventToken == null || event.eventToken.isEmpty()) {
            Log.e(TAG, "event not sent: missing event token");
        } else if (event.currency == null) {
            Log.i(TAG, "event token=" + event.eventToken);
        } else {
            Log.i(TAG, "event token=" + event.eventToken + " revenue=" + event.revenue + " currency=" + event.currency);
        }
    }

    /**
     * Does nothing here; the real Adjust SDK tracks sessions through onResume and onPause.
     */
    public static void onPause() {
    }

    public static void onResume() {
    }
}
