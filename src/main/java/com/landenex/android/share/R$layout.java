package com.landenex.android.share;

/**
 * Fixed layout ids that must match the packaged resource table.
 */
public abstract class R$layout {
    public static int landenex_loading_dialog = 2131427427;
    public static int landenex_messagebox = 2131427428;
    public static int landenex_permission_tip_dialog = 2131427429;
}
