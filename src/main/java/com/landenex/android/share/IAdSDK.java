package com.landenex.android.share;

import android.app.Application;

import com.google.gson.JsonObject;

/**
 * An ad SDK that the lib creates by class name when the manifest turns it on.
 */
public interface IAdSDK {

    void onApplicationCreate(Application application);

    void trackEvent(String eventName, JsonObject params);
}
