/** Stand-in for Google Play Billing's BillingClient (stubs/): answers unpaid; only the store seam can buy. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** What a billing flow ends in: the purchases made, or none when the user closes the sheet. */
    public interface Store {
        List<Purchase> launch(Activity activity, BillingFlowParams params);
    }

    /** The default store buys nothing; only tests replace it. */
    public static Store store = (activity, params) -> Collections.emptyList();

    private static final BillingResult RESULT_OK = new BillingResult(BillingResponseCode.OK, "");

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept only in this instance's memory, keyed by purchase token.
     */
    private final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    private PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the real build, this checks neither that a listener was set nor that pending
         * purchases were enabled.
         */
        public BillingClient build() {
            return client;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK on the main thread; the real client can fail to connect.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(RESULT_OK);
        });
    }

    /** Answers from catalog.properties: productId=priceAmountMicros,currencyCode. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        Properties catalog = new Properties();
        // Read from a resource beside this class on each query, not from the Play Store; a missing
        // resource yields no products.
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.properties")) {
            if (in != null) {
                catalog.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read catalog.properties", e);
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String entry = catalog.getProperty(product.productId);
            if (entry != null && ProductType.INAPP.equals(product.productType)) {
                String[] price = entry.split(",");
                found.add(new ProductDetails(product.productId, new ProductDetails.OneTimePurchaseOfferDetails(
                        Long.parseLong(price[0].trim()), price[1].trim())));
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(RESULT_OK, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = ProductType.INAPP.equals(params.productType)
                ? new ArrayList<>(owned.values()) : new ArrayList<>();
        main.post(() -> responseListener.onQueryPurchasesResponse(RESULT_OK, list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Runs on the caller's thread; any non-empty result counts as owned whatever its state,
        // and an empty or null one is reported as USER_CANCELED.
        List<Purchase> bought = store.launch(activity, params);
        List<Purchase> list = bought == null ? new ArrayList<>() : new ArrayList<>(bought);
        main.post(() -> {
            if (list.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "billing flow closed"), null);
                return;
            }
            for (Purchase purchase : list) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
            listener.onPurchasesUpdated(RESULT_OK, list);
        });
        return RESULT_OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.purchaseToken;
        BillingResult result = token != null && owned.remove(token) != null ? RESULT_OK
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "purchase token not owned");
        main.post(() -> responseListener.onConsumeResponse(result, token));
    }
}
