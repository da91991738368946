/*
 * Reports a SKU details lookup as a list or an error code.
 */
package com.landenex.android.share.callback;

import java.util.List;

public interface ISkuDetailsResponseCallback {

    void onSuccess(List skuDetailsList);

    void onFailed(int responseCode, String debugMessage);

}
