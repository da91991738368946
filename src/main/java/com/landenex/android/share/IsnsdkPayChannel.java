package com.landenex.android.share;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment provider loaded by reflection. onDestroy and onActivityResult are optional no-ops.
 */
public interface IsnsdkPayChannel {

    void init(Activity act, String data);

    void purchase(String data, IPurchaseCallback purchaseCallback);

    void startQuery();

    default void onDestroy(){
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * payWay has the same comma-separated, untrimmed format as loginWay. Classes are looked up as
     * com.landenex.android.channel.<name>.landenexPayChannel with no special cases, and failures are
     * handled the same way.
     */
    public static Map<String, IsnsdkPayChannel> gatherChannels(String payWay){

        Map<String, IsnsdkPayChannel> channels = new HashMap<>();

        try {
            String[] channelList = payWay.split(",");
            for (String channelName: channelList) {
                String className = "com.landenex.android.channel." + channelName + ".landenexPayChannel";
                try {
                    Class<?> cls = Class.forName(className);
                    IsnsdkPayChannel channel = (IsnsdkPayChannel) cls.getDeclaredConstructor().newInstance();
                    channels.put(channelName, channel);
                    landenexLog.i("gatherChannels, payWay:" + channelName);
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
