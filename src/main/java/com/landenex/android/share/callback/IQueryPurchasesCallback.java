/*
 * Declares no methods, so it serves only as a marker type.
 */
package com.landenex.android.share.callback;

public interface IQueryPurchasesCallback {
}
