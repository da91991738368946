/*
 * Performs one HTTP request with HttpURLConnection and delivers the parsed result to a callback on
 * the main looper. call runs getResponseBody, which opens the connection, writes the POST body,
 * and reads the body on HTTP 200 or records errorCode and errorMsg otherwise. call then parses the
 * body as a BaseResponse and posts onResponse for code 1000 or onError for anything else.
 * Interrupt checks between the steps return null without any callback, which lets a cancelled
 * FutureTask drop its result.
 */
package com.landenex.android.share.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

public class HttpTask implements Callable<String> {
    private String url;
    private String params;
    private Map<String, String> header;
    private String requestMethod = "GET";
    private HttpRequestCallBack callBack;
    /**
     * Set by getResponseBody only on failure and read by call when the body is empty.
     */
    private int errorCode;
    private String errorMsg;

    public HttpTask(String url, String params, Map<String, String> header, String method, HttpRequestCallBack callBack) {
        this.params = params;
        this.url = url;
        this.header = header;
        this.requestMethod = method;
        this.callBack = callBack;
    }

    /**
     * Returns null if the URL is malformed or opening fails. Connect and read each time out after
     * 15 seconds.
     */
    public static HttpURLConnection getHttpUrlConnection(String uri, String requestMethod) {
        try {
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            if (!requestMethod.equals("GET")) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Charset", "UTF-8");
            if (requestMethod.equals("GET")) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            }

            return conn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getResponseBody(String url, String params) {
        HttpURLConnection conn = null;
        try {
            if (requestMethod.equals("GET") && !TextUtils.isEmpty(params)) {
                url += url.contains("?") ? "&" + params : "?" + params;
            }
            // The final URL is stored so that call logs the URL actually requested.
            this.url = url;
            landenexLog.net(url);
            landenexLog.net(params);
            conn = getHttpUrlConnection(url, requestMethod);
            if (conn == null) {
                errorMsg = "connection is null.";
                errorCode = -1;
                return null;
            }

            // 请求方式
            conn.setRequestMethod(requestMethod);

            // 设置请求头
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // 获取输出流，向服务器写请求参数
            if (requestMethod.equals("POST")) {
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(params.getBytes("utf-8"));
                out.flush();
                out.close();
            }
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. Any other status, including other 2xx codes, records the
            // server's code and message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                return getResult(inputStream);
            } else {
                errorMsg = conn.getResponseMessage();
                errorCode = conn.getResponseCode();
                return null;
            }
        } catch (IOException e) {
            // -1 marks a local I/O failure, such as a timeout or refused connection, as distinct
            // from an HTTP status.
            errorCode = -1;
            errorMsg = e.getLocalizedMessage();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String getResult(InputStream inputStream) throws IOException {
        // No charset is given, so the platform default applies. readLine drops line breaks, so a
        // multi-line body is joined into one line.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            response.append(line);
        }
        inputStreamReader.close();
        return response.toString();
    }

    @Override
    public String call() throws Exception {
        // A FutureTask cancelled with interruption ends here without calling the callback.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        String result = getResponseBody(url, params);
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        landenexLog.net(url);
        landenexLog.net(result);
        // With no callback the request is still made, but the result is neither parsed nor
        // dispatched.
        if (callBack == null) {
            return null;
        }
        // A 200 reply with an empty body also goes to the else branch, with errorCode still 0 and
        // errorMsg null.
        if (!TextUtils.isEmpty(result)) {
            try {
                BaseResponse response = landenexGsonUtil.fromJson(result, BaseResponse.class);
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                if (response.code == 1000) {
                    // Posting to the main looper runs callbacks on the UI thread. data is null
                    // when the reply has no data field.
                    new Handler(Looper.getMainLooper()).post(() -> callBack.onResponse(response.data));
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> callBack.onError(response.code, response.msg));
                }

            } catch (Exception ex) {
                // A body that is not valid BaseResponse JSON is reported as error -1 with the
                // parser's message.
                ex.printStackTrace();
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                new Handler(Looper.getMainLooper()).post(() -> callBack.onError(-1, ex.getLocalizedMessage()));
            }
        } else {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            new Handler(Looper.getMainLooper()).post(() -> callBack.onError(errorCode, errorMsg));
        }
        // The raw body is returned as the FutureTask's value, or null on failure.
        return result;
    }
}
