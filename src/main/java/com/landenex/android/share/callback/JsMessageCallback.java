/*
 * Callback receiving a command string together with a JSON string.
 */
package com.landenex.android.share.callback;

public interface JsMessageCallback {
    void onJsMessage(String cmd, String json);
}
