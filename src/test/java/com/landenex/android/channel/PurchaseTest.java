/*
 * Tests the purchase path, from landenexUePlugin.purchase to the answer the game receives, against
 * a local SdkServer and a replaceable store in BillingClient. Before each test the server starts
 * on port 0, the system property read by GameActivity.inits is pointed at server.port(), and the
 * game is started. BillingClient.store decides what each billing flow returns. Answers are read
 * from UeReceiver's record, the order ids handed to the store are collected from the flow params,
 * and consumes are counted from lines logged under the LANDENEX tag.
 */
package com.landenex.android.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landenex.android.share.LoadingDialog;
import com.landenex.android.ueplugin.SdkTest;
import com.landenex.android.ueplugin.landenexUePlugin;
import com.landenex.example.UeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/** A purchase through the Google Play channel, from the game's call to its answer. */
public class PurchaseTest extends SdkTest {

    /**
     * The payload is a JSON string inside the JSON, so its inner quotes carry one more escape: the
     * game sends {"serverId":"s1","roleUid":"r1","itemUid":"i1"} as a string value.
     */
    private static final String PAYLOAD = "\"payLoad\":\"{\\\"serverId\\\":\\\"s1\\\",\\\"roleUid\\\":\\\"r1\\\",\\\"itemUid\\\":\\\"i1\\\"}\"";

    private SdkServer server;
    /** The order ids the billing flows were launched with (the server's order ids). */
    private final List<String> launchedOrders = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = SdkServer.start(0, SdkServer.DEFAULT_SECRET);
        // Must be set before startGame, because GameActivity.inits reads it when the game's
        // onCreate inits the SDK.
        System.setProperty("landenex.srvUrl", "http://127.0.0.1:" + server.port() + "/");
        startGame(true);
        idle(); // the billing client's connection
    }

    @After
    public void stopServer() {
        // Cleared so that later tests fall back to the default srvUrl.
        System.clearProperty("landenex.srvUrl");
        server.stop();
    }

    private static String info(String productId, String bearer) {
        return "{\"productId\":\"" + productId + "\",\"accessToken\":\"" + bearer + "\"," + PAYLOAD + "}";
    }

    /** Makes the store pay every flow with this purchase token. */
    private void payWith(String token) {
        BillingClient.store = (activity, params) -> {
            launchedOrders.add(params.getObfuscatedAccountId());
            String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
            return List.of(new Purchase(List.of(productId), token, Purchase.PurchaseState.PURCHASED,
                    params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
        };
    }

    /** The game's purchase call; returns what the game got for it. */
    private static JsonObject buy(String info) throws InterruptedException {
        // Cleared first, so that only this call's messages are in the record.
        UeReceiver.received.clear();
        landenexUePlugin.purchase(info);
        return JsonParser.parseString(awaitMessage("purchase")).getAsJsonObject();
    }

    private static void assertFailure(JsonObject answer, int code, String msg) {
        assertEquals(code, answer.get("code").getAsInt());
        assertEquals(msg, answer.get("msg").getAsString());
        // A failure answer carries code and msg but no data.
        assertFalse(answer.has("data"));
    }

    private static long consumed() {
        // Counts the successful consumes by the log line the Google Play channel writes for each
        // one.
        return ShadowLog.getLogsForTag("LANDENEX").stream()
                .filter(item -> item.msg.startsWith("GooglePay, consumeAsync success")).count();
    }

    @Test
    public void aPaidPurchaseAnswersTheServersOrderIdAndClosesTheLoadingDialog() throws Exception {
        payWith("some-token");
        UeReceiver.received.clear();
        landenexUePlugin.purchase(info("gem_pack_small", "bearer-1"));
        // The loading dialog is already up when purchase returns, while the order and billing flow
        // are still in progress.
        assertTrue(latestDialog() instanceof LoadingDialog);
        assertTrue(latestDialog().isShowing());

        JsonObject answer = JsonParser.parseString(awaitMessage("purchase")).getAsJsonObject();
        assertEquals(1000, answer.get("code").getAsInt());
        assertEquals(1, launchedOrders.size());
        // The order id handed to the store is the server's, starting with ORD, and the game gets
        // that same id as order_id.
        assertTrue(launchedOrders.get(0).startsWith("ORD"));
        assertEquals(launchedOrders.get(0), answer.getAsJsonObject("data").get("order_id").getAsString());
        assertFalse(latestDialog().isShowing());
        assertEquals(1, consumed());
    }

    @Test
    public void failuresReachTheGameWithTheirCodeAndMsg() throws Exception {
        // the store's default: the user closes the billing sheet
        assertFailure(buy(info("gem_pack_small", "bearer-1")), BillingClient.BillingResponseCode.USER_CANCELED, "user cancel.");
        // The game gets the store's USER_CANCELED code, and the loading dialog is closed on
        // failure as well.
        assertFalse(latestDialog().isShowing());

        // a product the store does not know: no order is asked for
        payWith("token-a");
        // This failure carries the store's OK code together with a msg about the empty product
        // list.
        assertFailure(buy(info("no_such_product", "bearer-1")), BillingClient.BillingResponseCode.OK,
                "onProductDetailsResponse resultList is empty.");
        assertTrue(launchedOrders.isEmpty());

        // the server refuses an order without a Bearer token: no billing flow opens
        assertFailure(buy(info("gem_pack_small", "")), 1002, "server error: unauthorized");
        assertTrue(launchedOrders.isEmpty());

        // the store hands back another product than the order's: verify refuses, nothing is consumed
        BillingClient.store = (activity, params) -> List.of(new Purchase(List.of("gem_pack_large"), "token-b",
                Purchase.PurchaseState.PURCHASED, params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
        assertFailure(buy(info("gem_pack_small", "bearer-1")), 1031, "product mismatch");
        // A refused verify consumes nothing and also closes the loading dialog.
        assertEquals(0, consumed());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void aTokenVerifiedBeforeIsConsumedButNotReportedAsPaid() throws Exception {
        payWith("some-token");
        assertEquals(1000, buy(info("gem_pack_small", "bearer-1")).get("code").getAsInt());

        // the same purchase token again: verify answers 1029, the purchase is consumed, no success
        UeReceiver.received.clear();
        landenexUePlugin.purchase(info("gem_pack_small", "bearer-1"));
        // Polls up to 500 times, idling and sleeping 10 ms each round (about 5 s at most), until a
        // second consume has been logged.
        for (int i = 0; i < 500 && consumed() < 2; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        // Both calls launched a flow and both purchases were consumed, though the second verify
        // was logged as failing with 1029.
        assertEquals(2, launchedOrders.size());
        assertEquals(2, consumed());
        assertTrue(ShadowLog.getLogsForTag("LANDENEX").stream()
                .anyMatch(item -> item.msg.startsWith("GooglePay, SdkServerApi.verify failed: 1029")));
        String second = lastMessage("purchase");
        // The second call may send no answer or a non-success one; either one passes.
        assertTrue(second == null || JsonParser.parseString(second).getAsJsonObject().get("code").getAsInt() != 1000);
    }
}
