/*
 * Makes a random nonce for each call and the MD5 hex digest of a string; neither method keeps
 * state.
 */
package com.landenex.android.share.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class landenexMD5 {

    /**
     * A fresh random value for each request.
     */
    public static String getNonce() {
        // A random UUID's 32 hex digits with its four dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff gives 0 to 255, so each byte becomes exactly two digits; a
                // byte of -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            landenexLog.exception(e);
            return "";
        }
    }
}
