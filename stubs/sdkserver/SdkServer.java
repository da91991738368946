// A stand-in for the SDK server, for running and testing the SDK on this machine (127.0.0.1 only).
package sdkserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Replies are always HTTP 200 with {"code":..,"msg":..,"data":{..}}; 1000 is success.
 * Error codes: 1001 bad sign, 1002 unauthorized, 1003 bad request, 1004 missing parameter,
 * 1029 already verified, 1030 order not found, 1031 product mismatch, 1040 qrCode not scanned.
 * An unknown path gets HTTP 404.
 */
public class SdkServer {
    public static final String DEFAULT_SECRET = "YOUR_SIGN_SECRET";
    private static final String ORDER = "/api/v1/pay/google/order";
    private static final String VERIFY = "/api/v1/pay/google/verify";
    private static final Set<String> PATHS = Set.of(ORDER, VERIFY,
            "/api/v1/qrCode/scan", "/api/v1/qrCode/login", "/api/v1/qrCode/cancel");

    private record Order(String productId, String price, String currency) {}

    /** A refused request: its code and msg go into the reply. */
    @SuppressWarnings("serial")
    private static class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String secret;
    private final AtomicLong orderCounter = new AtomicLong();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Set<String> verifiedTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> scannedCodes = ConcurrentHashMap.newKeySet();

    private SdkServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static SdkServer start(int port, String secret) throws IOException {
        return new SdkServer(port, secret);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: SdkServer <port> [secret]");
            System.exit(2);
        }
        SdkServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_SECRET);
        System.out.println("SdkServer listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!PATHS.contains(path)) {
                send(ex, 404, reply(404, "not found", new JsonObject()));
                return;
            }
            JsonObject out;
            try {
                Map<String, String> p = readSigned(ex);
                if (!path.equals(VERIFY)) { // every call but verify carries an access token
                    checkBearer(ex);
                }
                out = reply(1000, "success", route(path, p));
            } catch (Fail f) {
                out = reply(f.code, f.getMessage(), new JsonObject());
            }
            send(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String path, Map<String, String> p) throws Fail {
        JsonObject data = new JsonObject();
        String code = p.getOrDefault("qrCode", "");
        switch (path) {
            case ORDER -> {
                Order o = new Order(need(p, "product_id"), need(p, "price"), need(p, "currency"));
                String id = "ORD" + System.currentTimeMillis() + "-" + orderCounter.incrementAndGet();
                orders.put(id, o);
                data.addProperty("order_id", id);
                data.addProperty("can_pay", true);
            }
            case VERIFY -> {
                String id = need(p, "order_id");
                String token = need(p, "token");
                Order o = orders.get(id);
                if (o == null) {
                    throw new Fail(1030, "order not found");
                }
                if (!o.productId().equals(need(p, "product_id"))) {
                    throw new Fail(1031, "product mismatch");
                }
                if (!verifiedTokens.add(token)) {
                    throw new Fail(1029, "already verified");
                }
                data.addProperty("order_id", id);
            }
            case "/api/v1/qrCode/scan" -> scannedCodes.add(need(p, "qrCode"));
            case "/api/v1/qrCode/login" -> {
                if (!scannedCodes.remove(code)) {
                    throw new Fail(1040, "qrCode not scanned");
                }
            }
            case "/api/v1/qrCode/cancel" -> scannedCodes.remove(code);
            default -> throw new IllegalStateException(path);
        }
        return data;
    }

    private Map<String, String> readSigned(HttpExchange ex) throws IOException, Fail {
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new Fail(1003, "POST only");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject root;
        try {
            root = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(1003, "body must be a json object");
        }
        Map<String, String> p = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonNull() && !v.isJsonPrimitive()) {
                throw new Fail(1003, "field " + e.getKey() + " must be a string");
            }
            // A null is signed as "null", as the client's StringBuilder.append(null) does.
            p.put(e.getKey(), v.isJsonNull() ? "null" : v.getAsString());
        }
        String sign = p.remove("sign");
        StringBuilder s = new StringBuilder();
        p.values().forEach(s::append);
        if (sign == null || !sign.equals(md5(s.append(secret).toString()))) {
            throw new Fail(1001, "bad sign");
        }
        return p;
    }

    private static void checkBearer(HttpExchange ex) throws Fail {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ") || h.substring(7).isBlank()) {
            throw new Fail(1002, "unauthorized");
        }
    }

    private static String need(Map<String, String> p, String key) throws Fail {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Fail(1004, "missing " + key);
        }
        return v;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject reply(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
