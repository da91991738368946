/*
 * A full-screen, transparent, undimmed dialog showing a spinning view and an optional title. The
 * static show and dismissDialog calls manage a single shared instance held in waitDialog. The
 * instance show override re-applies immersive flags and starts the spin, and hide stops it. A
 * cancel from the user also clears the shared instance.
 */
package com.landenex.android.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexWindow;

public class LoadingDialog extends Dialog {
    private final View loadingView;
    private final Animation animation;
    private final TextView titleView;
    /**
     * Static, so only one loading dialog exists across all contexts, and it keeps its context
     * referenced until it is cleared.
     */
    private static LoadingDialog waitDialog;

    public LoadingDialog(Context context) {
        // The theme is looked up by name at runtime. If the style is missing, getIdentifier
        // returns 0 and the dialog falls back to the context's default dialog theme.
        super(context, context.getResources().getIdentifier("landenex_dialog_style", "style", context.getPackageName()));
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        setContentView(R.layout.landenex_loading_dialog);

        loadingView = findViewById(R.id.landenex_loading_view);
        titleView = findViewById(R.id.landenex_title);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // Pivots at the view's centre and turns 0 to 360 degrees once every 1000 ms, restarting
        // forever until hide clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animation = rotateAnimation;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // 去掉 Dialog 背后的阴影
    }

    public static void show(Context context) {
        show(context, "", false);
    }

    public static void show(Context context, String title, boolean enableCancel) {
        // Only dismissDialog, or the user cancelling, clears waitDialog. Until then, further show
        // calls do nothing, even with a different title or cancel setting.
        if (waitDialog != null) {
            return;
        }

        waitDialog = new LoadingDialog(context);
        waitDialog.setCancelable(enableCancel);
        // dismiss does not fire this listener, so dismissDialog clears the field itself.
        waitDialog.setOnCancelListener(dialog -> waitDialog = null);
        waitDialog.show();

        if (!TextUtils.isEmpty(title)) {
            try {
                // The title is a string resource name, not display text. An unknown name gives id
                // 0, getString then throws, and the catch only logs, so the title view keeps its
                // layout visibility.
                int id = context.getResources().getIdentifier(title, "string", context.getPackageName());
                waitDialog.setTitle(context.getResources().getString(id));
            } catch (Exception ex) {
                landenexLog.e("get title string failed, " + title);
                landenexLog.e(ex);
            }
        } else {
            waitDialog.hideTitle();
        }
    }

    public static void dismissDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void fullScreenImmersive(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            view.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void show() {
        // The window is added without focus so the immersive flags can be set before focus
        // arrives. The flag is then cleared so the dialog can take input again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();

        fullScreenImmersive(getWindow().getDecorView());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        landenexWindow.hideSystemUI(getWindow());

        loadingView.startAnimation(animation);
    }

    @Override
    public void hide() {
        // This leaves waitDialog set, so later static show calls still do nothing until
        // dismissDialog runs.
        super.hide();
        loadingView.clearAnimation();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The window title is also mirrored into the layout's own text view, and that view is made
        // visible.
        super.setTitle(title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    private void hideTitle() {
        titleView.setVisibility(View.GONE);
    }
}
