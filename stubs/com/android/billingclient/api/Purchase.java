/** Stand-in for Google Play Billing's Purchase (stubs/): a plain record; JSON built from its fields. */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;

    public Purchase(List<String> products, String purchaseToken, int purchaseState,
                    String obfuscatedAccountId, String obfuscatedProfileId) {
        this.products = List.copyOf(products);
        this.purchaseToken = Objects.requireNonNull(purchaseToken);
        this.purchaseState = purchaseState;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId);
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    /**
     * Holds only the fields kept here, so unlike the JSON the real store returns it has no order
     * id or purchase time.
     */
    public String getOriginalJson() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("products", products);
        fields.put("purchaseToken", purchaseToken);
        fields.put("purchaseState", purchaseState);
        fields.put("obfuscatedAccountId", accountIdentifiers.getObfuscatedAccountId());
        fields.put("obfuscatedProfileId", accountIdentifiers.getObfuscatedProfileId());
        return new JSONObject(fields).toString();
    }

    @Override
    public String toString() {
        return "Purchase " + getOriginalJson();
    }
}
