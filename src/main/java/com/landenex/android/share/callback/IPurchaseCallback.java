package com.landenex.android.share.callback;

/**
 * Purchase outcome. onSuccess carries the order id of the purchase.
 */
public interface IPurchaseCallback {
    void onSuccess(String orderId);

    void onFailed(int code, String errorMsg);
}
