/*
 * Checks the SDK's start-up through the same steps the app takes: application start creates
 * landenexLib and logs the Adjust init, and an app with no metadata logs nothing. It also checks
 * that init answers the game and sets up both server APIs, that ad events map to Adjust tokens,
 * and that brightness is read from the system and set on the game window. Adjust's output is
 * checked through the lines logged under its tag.
 */
package com.landenex.android.ueplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.landenex.android.lib.landenexLib;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class StartupTest extends SdkTest {

    private static List<String> adjustLog() {
        // These are the messages logged under the "Adjust" tag, in the order they were logged.
        return ShadowLog.getLogsForTag("Adjust").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void applicationStartCreatesTheLibAndRegistersAdjust() {
        startGame(false);
        assertTrue(landenexUePlugin.sLandenexLib instanceof landenexLib);
        assertTrue(adjustLog().contains("init app token=YOUR_ADJUST_APP_TOKEN_1 environment=sandbox"));
    }

    @Test
    public void anAppWithNoMetaDataStartsWithoutAdSdks() {
        Application app = RuntimeEnvironment.getApplication();
        // This runs only the application start, without startGame, after clearing the package
        // metadata so that no Adjust settings can be read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        landenexUePlugin.onApplicationAttachBaseContext(app, app);
        landenexUePlugin.onApplicationCreate(app);
        assertTrue(adjustLog().isEmpty());
    }

    @Test
    public void initAnswersTheGameAndConfiguresTheServer() throws Exception {
        startGame(false);
        // The answer to init comes off the main thread, so it is awaited rather than read at once.
        assertTrue(awaitMessage("init").contains("\"code\": 1000"));
        assertEquals("http://127.0.0.1:8765/", com.landenex.android.channel.SdkServerApi.baseUrl);
        assertEquals("http://127.0.0.1:8765/", com.landenex.android.qrscanner.SdkServerApi.baseUrl);
        // Both server APIs get the same base URL, and the channel one also gets the device id.
        assertEquals("device-0001", com.landenex.android.channel.SdkServerApi.deviceId);

        landenexUePlugin.init(game, "not json");
        // Bad JSON gets an answer of its own with code -1, which becomes the last init message.
        assertTrue(lastMessage("init").contains("\"code\": -1"));
    }

    @Test
    public void adEventsGoToAdjustWithTheirTokenAndRevenue() {
        startGame(false);
        landenexUePlugin.trackAdEvent("Purchase", "{\"PRICE\":4.99,\"currency\":\"USD\"}");
        landenexUePlugin.trackAdEvent("Login", "{}");
        landenexUePlugin.trackAdEvent("NoSuchEvent", "{}");
        List<String> log = adjustLog();
        assertTrue(log.contains("event token=r2xaof revenue=4.99 currency=USD"));
        assertTrue(log.contains("event token=qpbruz"));
        // An event name with no token is logged as not sent instead of reaching Adjust.
        assertTrue(log.contains("event not sent: missing event token"));
    }

    @Test
    public void screenBrightnessIsReadAndSetOnTheGameWindow() {
        // Before the game starts, and with no brightness set, 255 is returned.
        assertEquals(255, landenexUePlugin.getSystemScreenBrightness());
        startGame(false);
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        assertEquals(77, landenexUePlugin.getSystemScreenBrightness());
        landenexUePlugin.setScreenBrightness(51);
        // A value of 51 becomes 51 / 255 = 0.2 on the window's brightness scale of 0 to 1.
        assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
