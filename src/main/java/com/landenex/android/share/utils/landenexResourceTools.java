/*
 * Looks up string resources by name in the app's package, falling back to the name itself.
 */
package com.landenex.android.share.utils;

import android.content.Context;

public abstract class landenexResourceTools {

    public static String getString(Context context, String name) {
        int id = landenexResourceTools.getStringId(context, name);
        if (id != 0) {
            return context.getResources().getString(id);
        }
        // For example, "requestSaveImageToGallery" with no matching resource returns that same
        // text.
        return name;
    }

    public static int getStringId(Context context, String name) {
        // getIdentifier returns 0 when no string has this name.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

}
