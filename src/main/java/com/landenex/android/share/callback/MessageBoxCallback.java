/*
 * A single-method hook for confirming a message box, with no cancel counterpart.
 */
package com.landenex.android.share.callback;

public interface MessageBoxCallback {
    void confirm();
}
