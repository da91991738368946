/*
 * Wraps android.util.Log under fixed tags; every public method funnels into log with a level
 * number. Error-level messages are split into chunks whose size depends on the tag length, so long
 * text is written over several lines.
 */
package com.landenex.android.share.utils;

import android.util.Log;

import java.util.Locale;

public abstract class landenexLog {

    // level: 1 verbose, 2 debug, 3 info, 4 warn, 5 error (split into chunks), 6 error
    private static void log(String tag, Object obj, int level) {
        if (obj == null) {
            // Null is logged as the literal text "null" instead of failing on toString.
            obj = "null";
        }

        // A level outside 1 to 6 matches no case, so nothing is logged.
        switch (level) {
            case 2:
                Log.d(tag, obj.toString());
                break;
            case 3:
                Log.i(tag, obj.toString());
                break;
            case 5: {
                String s = obj.toString();
                // With tag "LANDENEX" (5 chars), the chunk size is 1996. A 5000-char message logs as
                // chunks of 1996, 1996 and 1008.
                int maxSize = 2001 - tag.length();
                while (s.length() > maxSize) {
                    String substring = s.substring(0, maxSize);
                    // Each pass logs one full chunk and keeps the rest, and the loop stops once
                    // the remainder fits.
                    s = s.substring(maxSize);
                    Log.e(tag, substring);
                }
                // The final piece is at most maxSize long and is logged even when it is empty.
                Log.e(tag, s);
            }
            break;
            case 4:
                Log.w(tag, obj.toString());
                break;
            case 1:
                Log.v(tag, obj.toString());
                break;
            case 6:
                Log.e(tag, obj.toString());
                break;
        }
    }

    public static void d(Object msg) {
        landenexLog.log("LANDENEX", msg, 2);
    }

    public static void e(Object msg) {
        landenexLog.log("LANDENEX", msg, 5);
    }

    public static void exception(Exception e) {
        // getLocalizedMessage may return null, which log prints as "null".
        landenexLog.log("LANDENEX Exception:", e.getLocalizedMessage(), 5);
        StackTraceElement[] elements = e.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            // Each stack frame is a separate error line prefixed with its index, as in "0:", "1:".
            landenexLog.log("LANDENEX stack", String.format(Locale.getDefault(), "%d:", i) +
                elements[i].toString(), 5);
        }
    }

    public static void i(Object msg) {
        landenexLog.log("LANDENEX", msg, 3);
    }

    public static void net(Object msg) {
        // Network messages use their own tag at warn level, so they can be filtered apart.
        landenexLog.log("LANDENEX-HTTP", msg, 4);
    }

    public static void v(Object msg) {
        landenexLog.log("LANDENEX", msg, 1);
    }

    public static void w(Object msg) {
        landenexLog.log("LANDENEX", msg, 4);
    }

}
