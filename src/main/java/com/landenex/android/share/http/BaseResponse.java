/*
 * Gson reply envelope; HttpTask treats code 1000 as success.
 */
package com.landenex.android.share.http;

import com.google.gson.JsonObject;

public class BaseResponse {
    public int code;
    public String msg;
    public JsonObject data;
}
