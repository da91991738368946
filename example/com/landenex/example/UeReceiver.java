package com.landenex.example;

import com.landenex.android.ueplugin.landenexUePlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: the engine's side of the native landenexUePlugin.sendMessageToUe, as a Robolectric shadow.
 * It prints each type and JSON that the game gets, and keeps them in order.
 */
@Implements(landenexUePlugin.class)
public class UeReceiver {

    public static final List<String[]> received = new ArrayList<>();

    @Implementation
    protected static void sendMessageToUe(String type, String msgJson) {
        System.out.println("game got: " + type + " " + msgJson);
        received.add(new String[]{type, msgJson});
    }
}
