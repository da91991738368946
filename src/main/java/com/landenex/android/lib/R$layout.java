package com.landenex.android.lib;

/**
 * This field is not final, so the layout id is read at run time, not inlined.
 */
public abstract class R$layout {
    public static int landenex_web_activity = 2131427431;
}
