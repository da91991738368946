package com.landenex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.landenex.android.ueplugin.landenexUePlugin;

/**
 * Example: the game's activity, the manifest's nextActivity. It plays the engine's part: it forwards
 * its lifecycle, activity results and permission results to landenexUePlugin and inits the SDK.
 */
public class GameActivity extends Activity {

    /**
     * What the game hands to init. srvUrl points at the SDK server stand-in on this machine; the
     * system property landenex.srvUrl moves it.
     */
    public static String inits() {
        String srvUrl = System.getProperty("landenex.srvUrl", "http://127.0.0.1:8765/");
        return "{\"appId\":\"1001\",\"deviceId\":\"device-0001\",\"deviceName\":\"example-device\","
                + "\"region\":\"local\",\"srvUrl\":\"" + srvUrl + "\",\"payWayList\":\"google\"}";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landenexUePlugin.onActivityCreate(this, savedInstanceState);
        landenexUePlugin.init(this, inits());
    }

    @Override
    protected void onStart() {
        super.onStart();
        landenexUePlugin.onActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        landenexUePlugin.onActivityRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        landenexUePlugin.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        landenexUePlugin.onActivityPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        landenexUePlugin.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        landenexUePlugin.onActivityDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        landenexUePlugin.onActivityNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        landenexUePlugin.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        landenexUePlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
