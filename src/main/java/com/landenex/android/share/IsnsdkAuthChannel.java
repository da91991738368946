package com.landenex.android.share;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Login provider, created by reflection through its no-arg constructor.
 */
public interface IsnsdkAuthChannel {

    void init(Activity act, String data);

    void login(IAuthCallback authCallback) throws IOException;

    void logout(IAuthCallback authCallback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * loginWay is comma-separated and names are not trimmed, so "a, b" looks up " b". A duplicate
     * name keeps the last instance. Absent classes are skipped, and so are classes that cannot be
     * made or cast, which are logged. A null loginWay returns an empty map.
     */
    public static Map<String, IsnsdkAuthChannel> gatherChannels(String loginWay){

        Map<String, IsnsdkAuthChannel> channels = new HashMap<>();

        try {
            String[] channelList = loginWay.split(",");
            for (String channelName: channelList) {
                String className = "com.landenex.android.channel." + channelName + ".landenexAuthChannel";
                // "google" lives in the googleauth package, not google.
                if(channelName.equals("google"))
                    className = "com.landenex.android.channel.googleauth.landenexAuthChannel";
                try {
                    Class<?> cls = Class.forName(className);
                    IsnsdkAuthChannel channel = (IsnsdkAuthChannel) cls.getDeclaredConstructor().newInstance();
                    channels.put(channelName, channel);
                    landenexLog.i("gatherChannels, loginWay:" + channelName);
                } catch(ClassNotFoundException e) {
                    // channel not bundled, skip it
                } catch(Exception e) {
                    // bundled but unusable: log it and go on with the next one
                    landenexLog.exception(e);
                }
            }
        } catch (Exception e) {
            landenexLog.exception(e);
        }
        return channels;
    }

}
