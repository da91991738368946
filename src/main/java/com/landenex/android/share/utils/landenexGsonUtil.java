package com.landenex.android.share.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for every JSON read and write of the SDK.
 */
public abstract class landenexGsonUtil {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
