/*
 * Result handler for HttpTask, run on the main thread; onError only logs unless overridden.
 */
package com.landenex.android.share.http;

import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexLog;

public abstract class HttpRequestCallBack {
    protected void onError(int code, String msg) {
        landenexLog.e("HttpError: code: " + code + ", message: " + msg);
    }

    protected abstract void onResponse(JsonObject data);
}
