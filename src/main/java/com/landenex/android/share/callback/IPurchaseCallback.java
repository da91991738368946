package com.landenex.android.share.callback;

/**
 * Purchase outcome. onSuccess carries the product id that was bought.
 */
public interface IPurchaseCallback {
    void onSuccess(String productId);

    void onFailed(int code, String errorMsg);
}
