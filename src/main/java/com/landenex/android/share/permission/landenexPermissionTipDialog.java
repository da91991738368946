/*
 * Shows a permission hint in a dialog pinned to the top centre of the screen and keeps it in one
 * static field, so that dismissDialog can close it from the permission result handler without
 * holding a reference.
 */
package com.landenex.android.share.permission;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landenex.android.share.R;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexResourceTools;

/**
 * Only the most recently shown dialog is kept in tipDialog; showing a new one dismisses the last.
 */
public class landenexPermissionTipDialog extends Dialog {

    public landenexPermissionTipDialog(@NonNull Context context) {
        super(context);
        // Neither an outside touch nor the back key closes it; only dismissDialog does.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.setContentView(R.layout.landenex_permission_tip_dialog);
    }

    private static landenexPermissionTipDialog tipDialog = null;

    public static void dismissDialog()
    {
        if(tipDialog != null)
        {
            tipDialog.dismiss();
            // Cleared so that a second dismissDialog call does nothing.
            tipDialog = null;
        }

        landenexLog.i("landenexPermissionTipDialog.dismissDialog");
    }

    public static void showDialog(Context context, String message)
    {
        // Callers pass text that has already been resolved; text that matches no resource name
        // comes back unchanged.
        String text = landenexResourceTools.getString(context, message);
        // Closes any earlier tip first, so at most one tip is on screen.
        dismissDialog();
        tipDialog = new landenexPermissionTipDialog(context);
        ((TextView)tipDialog.findViewById(R.id.landenex_content)).setText(text);

        Window window = tipDialog.getWindow();
        if (window != null)
        {
            final WindowManager.LayoutParams params = window.getAttributes();
            // Top gravity with zero offsets puts the dialog at the top edge, centred horizontally
            // and sized to its content.
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.x = 0;
            params.y = 0;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            // A transparent window background leaves only the layout's own background visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        tipDialog.show();

        landenexLog.i("landenexPermissionTipDialog.showDialog," + message);
    }
}
