package com.landenex.android.share;

/**
 * Fixed view ids that must match the ids in the packaged resource table.
 */
public abstract class R$id {
    public static int btn_cancel = 2131230829;
    public static int btn_confirm = 2131230830;
    public static int frame = 2131230939;
    public static int landenex_content = 2131231111;
    public static int landenex_loading_view = 2131231112;
    public static int landenex_title = 2131231113;
    public static int tv_message = 2131231190;
}
