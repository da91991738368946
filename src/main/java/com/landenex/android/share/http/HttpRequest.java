/*
 * Sends signed JSON POST requests on a shared thread pool. getParamJson adds a nonce, a
 * millisecond timestamp and an MD5 sign to the parameters, then serialises them. HttpTask does the
 * network call and the callback dispatch. futureTaskList holds each pending task, and each task
 * removes itself when done.
 */
package com.landenex.android.share.http;

import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexMD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpRequest {
    private static List<FutureTask<String>> futureTaskList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Five core threads and a queue of 128. Once the queue is full, extra threads are created up
     * to an effectively unlimited maximum, and those idle for 20 seconds are released.
     */
    private static ExecutorService executors = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.DiscardOldestPolicy());

    public static void postJson(String url, Map<String, String> param, HttpRequestCallBack callBack) {
        postJson(url, param, null, callBack);
    }

    public static void postJson(String url, Map<String, String> param, Map<String, String> header, HttpRequestCallBack callBack) {
        HttpTask httpTask = new HttpTask(url, getParamJson(param), header, "POST", callBack);
        FutureTask<String> futureTask = new FutureTask<String>(httpTask) {
            @Override
            protected void done() {
                futureTaskList.remove(this);
            }
        };
        futureTaskList.add(futureTask);
        executors.execute(futureTask);
    }

    private static String getParamJson(Map<String, String> param) {
        String nonce = landenexMD5.getNonce();
        // The caller's map is changed in place and gains nonce, timestamp and sign, so it must be
        // mutable and non-null.
        param.put("nonce", nonce);

        String timestamp = String.valueOf(System.currentTimeMillis());
        param.put("timestamp", timestamp);

        // The sign is computed before "sign" is added, so it covers nonce and timestamp but not
        // itself.
        String sign = getSign(param);
        param.put("sign", sign);

        return landenexGsonUtil.toJson(param);
    }

    private static String getSign(Map<String, String> param) {
        // values in key order, followed by the secret
        Map<String, String> map = new TreeMap<>(param);
        StringBuilder signStr = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            signStr.append(entry.getValue());
        }

        String secret = "YOUR_SIGN_SECRET";
        signStr.append(secret);

        return landenexMD5.getMD5String(signStr.toString());
    }
}
