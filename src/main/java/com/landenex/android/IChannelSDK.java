package com.landenex.android;

import android.app.Activity;

import com.landenex.android.share.callback.IPurchaseCallback;

/**
 * A payment channel that the lib creates by class name for the payWayList of init.
 */
public interface IChannelSDK {

    void init(Activity activity, String sdkConfig);

    void purchase(String json, IPurchaseCallback callback);
}
