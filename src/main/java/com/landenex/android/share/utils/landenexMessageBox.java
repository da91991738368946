/*
 * Builds a dialog from the landenex_messagebox layout with a message, an OK button and an optional
 * Cancel button; alert and confirm differ only in whether Cancel is shown. Both hand the creation
 * to runOnUiThread, so they can be called from any thread.
 */
package com.landenex.android.share.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landenex.android.share.R;
import com.landenex.android.share.callback.MessageBoxCallback;

public abstract class landenexMessageBox {

    public static void alert(Activity activity, String title, String message, MessageBoxCallback callback) {
        // runOnUiThread runs the lambda at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread(() -> create(activity, title, message, false, callback).show());
    }

    public static void confirm(Activity activity, String title, String message, MessageBoxCallback callback) {
        activity.runOnUiThread(() -> create(activity, title, message, true, callback).show());
    }

    static Dialog create(Context context, String title, String message, boolean showCancel, MessageBoxCallback callback) {
        Dialog dialog = new Dialog(context);
        // Inflated with no parent, and then set as the dialog's whole content.
        View view = LayoutInflater.from(context).inflate(R.layout.landenex_messagebox, null);
        ((TextView) view.findViewById(R.id.tv_message)).setText(message);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setText(landenexResourceTools.getString(context, "messeageBoxButtonTitleOk"));
        // The dialog is dismissed before the callback runs, and only OK calls the callback; Cancel
        // just closes the dialog.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) {
                callback.confirm();
            }
        });

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        if (showCancel) {
            btnCancel.setText(landenexResourceTools.getString(context, "messeageBoxButtonTitleCancel"));
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        } else {
            // INVISIBLE keeps the button's space, so the OK button stays where it is.
            btnCancel.setVisibility(View.INVISIBLE);
        }

        dialog.setContentView(view);

        Window window = dialog.getWindow();
        if(window!=null){
            // The transparent window background lets the layout's own shape show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

}
