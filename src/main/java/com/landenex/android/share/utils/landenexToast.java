/*
 * Shows short toasts whose text is a string resource found by name, or the name itself; show2
 * appends extra text after a space.
 */
package com.landenex.android.share.utils;

import android.content.Context;
import android.widget.Toast;

public abstract class landenexToast {

    /**
     * Same fallback as landenexResourceTools.getString. Failures are logged, not thrown.
     */
    public static void show(Context context, String name) {
        try {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            String msg = (id != 0) ? context.getResources().getString(id) : name;
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            landenexLog.e("landenexToast.show, failed");
            // Passing the exception logs only its toString, not its stack trace.
            landenexLog.e(e);
        }
    }

    public static void show2(Context context, String name, String text) {
        try {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            String msg = (id != 0) ? context.getResources().getString(id) : name;
            // A resource reading "Saved" with text "a.png" shows "Saved a.png".
            Toast.makeText(context, msg + " " + text, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            landenexLog.e("landenexToast.show, failed");
            landenexLog.e(e);
        }
    }
}
