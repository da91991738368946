package com.landenex.android.lib;

/**
 * These fields are not final, so callers read the ids at run time instead of inlining them.
 */
public abstract class R$id {
    public static int landenex_web_activity_img_back = 2131231114;
    public static int landenex_web_activity_img_close = 2131231115;
    public static int landenex_web_activity_progress_bar = 2131231116;
    public static int landenex_web_activity_text_title = 2131231117;
    public static int landenex_web_activity_web_view = 2131231118;
}
