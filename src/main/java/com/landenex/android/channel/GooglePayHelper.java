/*
 * Runs Google Play in-app purchases against a game server. purchase stores the caller's callback,
 * looks up the product, asks the server to create an order, then launches the billing flow. The
 * flow's result arrives in onPurchasesUpdated, which sends each purchase to the server for
 * verification and then consumes it before reporting success. A timer also queries owned purchases
 * every 30 seconds and sends them for verification without consuming or reporting them. The paying
 * flag, shared with the timer thread, pauses that query while a launched flow has no outcome yet.
 */
package com.landenex.android.channel;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

class GooglePayHelper implements PurchasesUpdatedListener {

    private Activity activity;
    private BillingClient billingClient;
    private IPurchaseCallback purchaseCallback;
    /**
     * Set true once launchBillingFlow returns OK. It is cleared by a failed purchase update, a
     * verify error other than 1029, and a consume result for a flow purchase. While it is true,
     * the timer skips its query.
     */
    private boolean paying = false;
    private Timer queryTimer = new Timer();
    /**
     * Runs on the Timer's own background thread, not the UI thread, every 30 seconds once
     * startQueryTimer schedules it.
     */
    private TimerTask queryTask = new TimerTask() {
        @Override
        public void run() {
            if (paying) return;
            queryPurchases();
        }
    };

    /**
     * Builds the client with this object as the purchase listener and pending purchases enabled.
     * The timer starts before the connection, so the first timer run can find the client not ready
     * and return; later runs try again.
     */
    protected GooglePayHelper(Activity context) {
        activity = context;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();
        startQueryTimer();
        startConnect();
    }

    /**
     * Asks for owned in-app purchases and hands the result to onQueryPurchasesResult. It returns
     * at once when the client is not connected.
     */
    private void queryPurchases() {

        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, queryPurchases, billingClient is not ready");
            return;
        }

        landenexLog.d("GooglePay, queryPurchases start.");

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
        builder.setProductType(BillingClient.ProductType.INAPP);
        QueryPurchasesParams params = builder.build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> onQueryPurchasesResult(billingResult, list));
    }

    /**
     * Only PURCHASED items from an OK result go on, with isQuery true. They are verified with the
     * server, but consumePurchase returns early for them, so they are never consumed or reported
     * to the caller.
     */
    private void onQueryPurchasesResult(BillingResult billingResult, List<Purchase> list) {

        landenexLog.d("GooglePay, queryPurchasesAsync." + billingResult.toString());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase, true);
                }
            }
        }
    }

    /**
     * Only logs the billing result of the lookup made by trackPurchaseEvent.
     */
    private static void onQueryProductDetailsResult(BillingResult billingResult, List<ProductDetails> list) {

        landenexLog.d("GooglePay, queryProductDetailsAsync, json: " + billingResult.toString());
    }

    /**
     * Runs after a successful consume. It looks up the details of the purchase's first product,
     * and onQueryProductDetailsResult only logs the answer.
     */
    private void trackPurchaseEvent(Purchase purchase) {
        landenexLog.d("GooglePay, trackPurchaseEvent, json: " + purchase.getOriginalJson());

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();

        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId(purchase.getProducts().get(0));
        productBuilder.setProductType(BillingClient.ProductType.INAPP);

        builder.setProductList(ImmutableList.of(productBuilder.build()));
        QueryProductDetailsParams params = builder.build();

        billingClient.queryProductDetailsAsync(
                params,
                (billingResult, list) -> onQueryProductDetailsResult(billingResult, list)
        );


    }

    /**
     * isQuery marks purchases found by the timer rather than returned by a billing flow; failures
     * on those are never reported to the caller. The server order id is read back from the profile
     * id that startPay set, and only the first product of the purchase is sent.
     */
    private void handlePurchase(Purchase purchase, boolean isQuery) {

        if (!billingClient.isReady() && !isQuery) {
            landenexLog.e("GooglePay, handlePurchase: google billing unavailable.");
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }

            return;
        }

        landenexLog.d("GooglePay, handlePurchase, " + purchase.toString() + ", start SdkServerApi.verify");
        String orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        String token = purchase.getPurchaseToken();
        String productId = purchase.getProducts().get(0);

        SdkServerApi.verifyPurchase(activity, orderId, token, productId, new HttpRequestCallBack() {
            @Override
            protected void onError(int code, String msg) {
                landenexLog.e("GooglePay, SdkServerApi.verify failed: " + code + " . " + msg);
                super.onError(code, msg);

                // Code 1029 still goes on to consume, with isConsumed true, so onConsumeResult
                // reports no success to the caller. Any other code ends the payment and reports
                // the failure for a non-query purchase.
                if (code == 1029) {
                    consumePurchase(purchase, isQuery, true);

                } else {
                    paying = false;
                    if (!isQuery && purchaseCallback != null) {
                        purchaseCallback.onFailed(code, msg);
                    }
                }
            }

            @Override
            protected void onResponse(JsonObject jsonObject) {
                landenexLog.d("GooglePay, SdkServerApi.verify succeed");
                consumePurchase(purchase, isQuery, false);
            }
        });
    }

    /**
     * isConsumed carries the 1029 case from handlePurchase into onConsumeResult. Query purchases,
     * and flow purchases with no stored callback, return here without consuming, and paying keeps
     * its current value.
     */
    private void consumePurchase(Purchase purchase, boolean isQuery, boolean isConsumed) {


        if (isQuery) {
            landenexLog.d("GooglePay, consumePurchase, isQuery and queryPurchasesCallback is null");
            return;
        } else if (purchaseCallback == null) {
            landenexLog.d("GooglePay, consumePurchase, not isQuery and purchaseCallback is null");
            return;
        }

        landenexLog.d("GooglePay, consumePurchase: " + purchase.toString() + ", start consumeAsync");

        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        ConsumeParams params = builder.build();

        billingClient.consumeAsync(params,
                (billingResult, purchaseToken) -> onConsumeResult(isQuery, purchase, isConsumed, billingResult, purchaseToken));
    }

    private void onConsumeResult(boolean isQuery, Purchase purchase, boolean isConsumed, BillingResult billingResult, String purchaseToken) {
        if (!isQuery) {
            paying = false;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            landenexLog.d("GooglePay, consumeAsync success. json: " + purchase.getOriginalJson());
            String orderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();

            if (!isQuery && !isConsumed) {
                if (purchaseCallback != null) {
                    purchaseCallback.onSuccess(orderId);
                }
            }

            trackPurchaseEvent(purchase);
        } else {
            landenexLog.e("GooglePay, consumeAsync failed. code: " + billingResult.getResponseCode() + ". msg: " + billingResult.getDebugMessage());
            if (!isQuery && purchaseCallback != null) {
                purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Reconnects by itself: a failed setup retries after 3000 ms and a disconnect retries at once.
     * Each retry is posted through a new Handler bound to the thread that runs the callback.
     */
    private void startConnect() {

        if (billingClient == null) {
            landenexLog.e("GooglePay, startConnect, billingClient is null!");
            return;
        }

        landenexLog.d("GooglePay, startConnect");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final String logStr;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logStr = "GooglePay, Google Billing Client Connection success!";

                } else {
                    logStr = "GooglePay, Google Billing Client Connection failed! code: " +
                            billingResult.getResponseCode() + " ,msg: " + billingResult.getDebugMessage();
                    new Handler().postDelayed(() -> startConnect(), 3000);
                }
                landenexLog.i(logStr);
            }

            @Override
            public void onBillingServiceDisconnected() {
                landenexLog.e("GooglePay, Google Billing Client Disconnected ");
                new Handler().post(() -> startConnect());
            }

        });
    }

    private void startQueryTimer() {
        landenexLog.d("GooglePay, startQueryPurchases");
        // Delay 0 and a period of 30 * 1000 ms mean a first run at once, then one every 30
        // seconds. A TimerTask can be scheduled only once, so this may run only once per helper.
        queryTimer.schedule(queryTask, 0, 30 * 1000);
    }

    /**
     * Stores callback as purchaseCallback before anything else, so a later purchase replaces an
     * earlier caller's callback for every result that arrives afterwards. json must hold the
     * string fields productId, accessToken and payLoad; if one is missing, getAsString throws a
     * NullPointerException to the caller.
     */
    protected void purchase(String json, IPurchaseCallback callback) {

        landenexLog.d("GooglePay, purchase, " + json);

        purchaseCallback = callback;

        JsonObject object = landenexGsonUtil.fromJson(json, JsonObject.class);
        String productId = object.get("productId").getAsString();
        String accessToken = object.get("accessToken").getAsString();
        String payLoad = object.get("payLoad").getAsString();

        landenexLog.d("GooglePay, purchase, " + productId);

        // This failure reaches the caller directly through the callback parameter, not through the
        // stored field.
        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, purchase, google billing unavailable.");
            if (callback != null) {
                callback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }
            return;
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams
                .newBuilder();

        QueryProductDetailsParams.Product.Builder productBuilder =
                QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId(productId);
        productBuilder.setProductType(BillingClient.ProductType.INAPP);

        builder.setProductList(ImmutableList.of(productBuilder.build()));
        QueryProductDetailsParams params = builder.build();

        billingClient.queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> resultList) {
                        // check billingResult
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            landenexLog.d("GooglePay, onProductDetailsResponse, billingResult is ok");

                            if (resultList.size() > 0) {
                                ProductDetails productDetails = resultList.get(0);

                                // Expects a one-time purchase offer; requireNonNull throws if the
                                // product has none.
                                long priceAmountMicros = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getPriceAmountMicros();

                                // The price in micros becomes a two-decimal string in the default
                                // locale, and any comma is then swapped for a dot. For example,
                                // 4990000 micros gives 4.99, and a locale that writes 4,99 also
                                // ends up as 4.99.
                                String priceInfo = String.format(Locale.getDefault(),
                                        "%.2f", (float) priceAmountMicros / 1000000).replace(',', '.');

                                landenexLog.d("GooglePay, onProductDetailsResponse, begin call sdk server order, " + productId + "," + priceInfo);

                                // The server order call sends the formatted price, the offer's
                                // currency code, the caller's access token and the payload. Its
                                // reply decides whether the Google flow starts.
                                SdkServerApi.createOrder(activity, productId, priceInfo,
                                        productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                                        accessToken, payLoad, new HttpRequestCallBack() {
                                            @Override
                                            protected void onError(int code, String msg) {
                                                super.onError(code, msg);
                                                landenexLog.e("GooglePay, SdkServerApi.order onError, " + code + "," + msg);

                                                if (callback != null) {
                                                    callback.onFailed(code, "server error: " + msg);
                                                }
                                            }

                                            @Override
                                            protected void onResponse(JsonObject jsonObject) {
                                                landenexLog.d("GooglePay, SdkServerApi.order onResponse, " + jsonObject.toString());
                                                // A reply without order_id leaves orderId empty.
                                                // can_pay must be present; when it is false, success
                                                // is reported with that order id and no flow is
                                                // launched.
                                                String orderId = "";
                                                JsonElement orderIdElement = jsonObject.get("order_id");
                                                if (orderIdElement != null) {
                                                    orderId = orderIdElement.getAsString();
                                                }

                                                boolean canPay = jsonObject.get("can_pay").getAsBoolean();
                                                if (!canPay) {
                                                    landenexLog.w("GooglePay, SdkServerApi.order onResponse, cant pay");
                                                    callback.onSuccess(orderId);
                                                    return;
                                                }
                                                startPay(productDetails, orderId);
                                            }
                                        });

                            } else {
                                landenexLog.e("GooglePay, onProductDetailsResponse resultList is empty. ");
                                callback.onFailed(billingResult.getResponseCode(), "onProductDetailsResponse resultList is empty.");
                            }
                        } else {
                            landenexLog.e("GooglePay, onProductDetailsResponse Failed. code: " +
                                    billingResult.getResponseCode() + ",msg: " + billingResult.getDebugMessage());

                            callback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                });
    }

    private void startPay(ProductDetails productDetails, String orderId) {

        landenexLog.d("GooglePay, start pay, " + orderId);
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        builder.setProductDetails(productDetails);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(builder.build());

        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
        flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
        flowParamsBuilder.setObfuscatedAccountId(orderId);
        flowParamsBuilder.setObfuscatedProfileId(orderId);
        BillingFlowParams billingFlowParams = flowParamsBuilder.build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            landenexLog.d("GooglePay, startPay success");
            paying = true;
        } else {
            final String logStr = "GooglePay, startPay Failed. code: " +
                    billingResult.getResponseCode() + ",msg: " + billingResult.getDebugMessage();
            landenexLog.e(logStr);
            purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }


    /**
     * Results of flows launched by startPay arrive here. Each non-pending purchase in an OK result
     * is verified and consumed as a flow purchase. An OK code with a null list, like any other
     * result, clears paying and reports either user cancel or the library's message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            landenexLog.d("GooglePay, onPurchasesUpdated, succeed");
            for (Purchase item : purchases) {
                if (item.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                    handlePurchase(item, false);
                }
            }
        } else {

            int errorCode = billingResult.getResponseCode();
            paying = false;

            if (errorCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                landenexLog.e("GooglePay, onPurchasesUpdated failed. code: " +
                        billingResult.getResponseCode() + ". msg: " + billingResult.getDebugMessage());

                if (purchaseCallback != null) {
                    purchaseCallback.onFailed(errorCode, "user cancel.");
                }

            } else {
                landenexLog.e("GooglePay, onPurchasesUpdated failed. code: " +
                        billingResult.getResponseCode() + ". msg: " + billingResult.getDebugMessage());

                if (purchaseCallback != null) {
                    purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        }
    }


}
