/*
 * Tests the HTTP layer against two loopback servers: the SdkServer, which checks the sign and the
 * token and answers with its own codes, and a bare HttpServer that records each request's
 * Authorization header and body. HttpRequest.postJson hands its answer back later, so await polls
 * for it. HttpTask.call runs on the test thread, and one idle of the main looper then delivers the
 * callback it posted. Answer records whichever callback ran. The tests check the signed body and
 * its nonce, the MD5 helper, and the code HttpTask reports for each kind of failure.
 */
package com.landenex.android.share.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landenex.android.share.utils.landenexMD5;
import com.landenex.android.ueplugin.SdkTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sdkserver.SdkServer;

/** The rules every server request rests on: the sign, the nonce, MD5, and how HttpTask reports. */
public class HttpTest extends SdkTest {

    private SdkServer sdkServer;
    private HttpServer local;
    /** What the local server got: the Authorization header, then the body, per request. */
    private final List<String[]> got = new CopyOnWriteArrayList<>();

    /**
     * Both servers bind port 0, so the system picks free ports, and sdkUrl and localUrl read the
     * real ports back; tests never hard-code a port.
     */
    @Before
    public void startServers() throws Exception {
        sdkServer = SdkServer.start(0, SdkServer.DEFAULT_SECRET);
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so each request to the local server is recorded,
        // whatever its path.
        local.createContext("/", ex -> {
            got.add(new String[]{ex.getRequestHeaders().getFirst("Authorization"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Only /text answers with a body that is not JSON, which drives the parse-failure
            // path; every other path gets a code-1000 success with an empty data object.
            byte[] body = (ex.getRequestURI().getPath().equals("/text") ? "hello, not json"
                    : "{\"code\":1000,\"msg\":\"ok\",\"data\":{}}").getBytes(StandardCharsets.UTF_8);
            // The length is known before the headers are sent, so the response goes out with a
            // fixed length rather than chunked.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        local.start();
    }

    @After
    public void stopServers() {
        local.stop(0);
        sdkServer.stop();
    }

    private String sdkUrl(String path) {
        return "http://127.0.0.1:" + sdkServer.port() + "/" + path;
    }

    private String localUrl(String path) {
        return "http://127.0.0.1:" + local.getAddress().getPort() + "/" + path;
    }

    /** Records which callback ran, with what. */
    private static final class Answer extends HttpRequestCallBack {
        /**
         * Each callback sets done last, so once done reads true the other fields already hold what
         * that callback got.
         */
        volatile boolean done;
        /**
         * This is an Integer, not an int, so null proves that onError never ran.
         */
        Integer code;
        String msg;
        JsonObject data;

        @Override
        protected void onError(int code, String msg) {
            this.code = code;
            this.msg = msg;
            done = true;
        }

        @Override
        protected void onResponse(JsonObject data) {
            this.data = data;
            done = true;
        }
    }

    /** Runs one task on this thread, then the main looper for its posted callback. */
    private static Answer call(String url, String body) throws Exception {
        Answer answer = new Answer();
        // The null argument is passed as it stands, so this request sends no extra header of its
        // own.
        new HttpTask(url, body, null, "POST", answer).call();
        idle();
        // A single idle must be enough: the task has finished on this thread, so its callback is
        // already queued on the main looper.
        assertTrue(answer.done);
        return answer;
    }

    private static Answer await(Answer answer) throws InterruptedException {
        // This tries at most 500 times with 10 ms sleeps, about 5 seconds, before the assertion
        // fails.
        for (int i = 0; i < 500 && !answer.done; i++) {
            idle();
            Thread.sleep(10);
        }
        // This final idle runs a callback that was posted during the last sleep.
        idle();
        assertTrue(answer.done);
        return answer;
    }

    private static Answer postJson(String url, Map<String, String> params, Map<String, String> header) {
        Answer answer = new Answer();
        HttpRequest.postJson(url, params, header, answer);
        return answer;
    }

    private static Map<String, String> params() {
        // The map is a HashMap, so its order is not fixed; the sign check below sorts by key
        // itself and never depends on insertion order.
        Map<String, String> params = new HashMap<>();
        params.put("product_id", "gem_pack_small");
        params.put("price", "4.99");
        params.put("currency", "USD");
        // A non-ASCII value checks that UTF-8 survives both the JSON body and the signing.
        params.put("role_id", "角色-1");
        return params;
    }

    @Test
    public void signedRequestsAreAcceptedAndEachCarriesAFreshNonce() throws Exception {
        // the SDK server checks the sign and the Bearer token, then answers code 1000 with data
        Answer order = await(postJson(sdkUrl("api/v1/pay/google/order"), params(), Map.of("Authorization", "Bearer t")));
        // A null code with data present means only onResponse ran.
        assertNull(order.code);
        assertTrue(order.data.get("order_id").getAsString().startsWith("ORD"));
        assertTrue(order.data.get("can_pay").getAsBoolean());

        await(postJson(localUrl("a"), params(), Map.of("Authorization", "Bearer t")));
        await(postJson(localUrl("b"), params(), null));
        // Only two entries: the order went to the SdkServer, and only the local server records
        // requests.
        assertEquals(2, got.size());
        assertEquals("Bearer t", got.get(0)[0]);
        // A null header map sends no Authorization header at all.
        assertNull(got.get(1)[0]);
        String[] nonces = new String[2];
        for (int i = 0; i < 2; i++) {
            JsonObject body = JsonParser.parseString(got.get(i)[1]).getAsJsonObject();
            assertEquals("角色-1", body.get("role_id").getAsString());
            assertNotNull(body.get("timestamp"));
            nonces[i] = body.get("nonce").getAsString();
            // the values in key order, then the secret; the sign covers nonce and timestamp
            Map<String, String> sorted = new TreeMap<>();
            body.entrySet().forEach(e -> sorted.put(e.getKey(), e.getValue().getAsString()));
            // The sign is removed before the values are joined, because it is not part of its own
            // input.
            String sign = sorted.remove("sign");
            // The expected sign is the MD5 of the values joined in key order (currency, nonce,
            // price, product_id, role_id, timestamp) with the secret appended.
            assertEquals(landenexMD5.getMD5String(String.join("", sorted.values()) + "YOUR_SIGN_SECRET"), sign);
        }
        assertEquals(32, nonces[0].length());
        // The two requests were built from the same params, so the nonce is the only thing that
        // must make them differ.
        assertNotEquals(nonces[0], nonces[1]);
    }

    @Test
    public void md5IsLowerHexOfTheUtf8Bytes() {
        // These are the standard MD5 digests of the empty string and of the pangram, written as
        // lower-case hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", landenexMD5.getMD5String(""));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6",
                landenexMD5.getMD5String("The quick brown fox jumps over the lazy dog"));
        // Non-ASCII text must be hashed from its UTF-8 bytes for this digest to match.
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", landenexMD5.getMD5String("中文"));
    }

    @Test
    public void httpTaskReportsEachFailureWithItsCode() throws Exception {
        // the server's own refusal: its code and msg
        Answer refused = call(sdkUrl("api/v1/qrCode/scan"), "{\"qrCode\":\"q\"}");
        // The body carries no sign, so the server refuses it, and its code and message reach
        // onError unchanged.
        assertEquals(Integer.valueOf(1001), refused.code);
        assertEquals("bad sign", refused.msg);
        assertNull(refused.data);

        // an HTTP status other than 200: that status
        assertEquals(Integer.valueOf(404), call(sdkUrl("api/v1/nothing"), "{}").code);

        // nothing listens on the port: -1
        int closedPort;
        // The socket is bound to a free port and closed at once by try-with-resources, leaving
        // that port with no listener, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Answer unreachable = call("http://127.0.0.1:" + closedPort + "/api", "{}");
        assertEquals(Integer.valueOf(-1), unreachable.code);
        assertNotNull(unreachable.msg);

        // a 200 whose body is not JSON: -1
        Answer text = call(localUrl("text"), "{}");
        assertEquals(Integer.valueOf(-1), text.code);
        assertNull(text.data);
    }
}
