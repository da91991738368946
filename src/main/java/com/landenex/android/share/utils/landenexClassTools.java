/*
 * Detects at runtime whether the optional Facebook and Google sign-in libraries are present,
 * through hasClass, which tries to load one known class of each.
 */
package com.landenex.android.share.utils;

public abstract class landenexClassTools {

    public static boolean isSupportFB() {
        return hasClass("com.facebook.login.LoginManager");
    }

    public static boolean isSupportGoogleLogin() {
        return hasClass("com.google.android.gms.auth.api.signin.GoogleSignIn");
    }

    private static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
