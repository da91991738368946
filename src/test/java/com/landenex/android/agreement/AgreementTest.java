/*
 * Robolectric tests of the agreement gate: the launcher activity that shows the agreement page or
 * skips it, and the agreement calls the game makes through landenexUePlugin. Each test builds the
 * launcher and plays the messages the page's WebView would pass to
 * landenexAgreementDialog.onWebBrowserCB. It then checks the flag stored in the landenexAgreement
 * preferences, the activity the launcher started, any toasts, and the scripts sent back to the
 * page. Agreeing stores true and starts GameActivity, while disagreeing or a failed init finishes
 * the launcher without starting it.
 */
package com.landenex.android.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.landenex.android.ueplugin.SdkTest;
import com.landenex.android.ueplugin.landenexUePlugin;
import com.landenex.example.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AgreementTest extends SdkTest {

    private landenexAgreementActivity launcher;

    /**
     * Builds and sets up a fresh launcher and keeps it for startedActivity; returns null when the
     * latest dialog is not the agreement page, as when an earlier agreement or bad settings skip
     * the page.
     */
    private landenexAgreementDialog launch() {
        launcher = Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
        return landenexAgreementDialog.class.isInstance(latestDialog()) ? (landenexAgreementDialog) latestDialog() : null;
    }

    /**
     * The stored agreement flag, read as false when nothing has been stored yet.
     */
    private static boolean stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE)
                .getBoolean("agreementConfirmed", false);
    }

    /**
     * Robolectric pops the intent it returns, so each started activity is seen only once; null
     * when the launcher started none.
     */
    private String startedActivity() {
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherShowsThePageAndAgreeStartsTheGame() {
        landenexAgreementDialog page = launch();
        assertTrue(page.isShowing());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The page is loaded from in-memory HTML with a localhost base URL, and that HTML carries
        // the agree handler.
        assertEquals("http://localhost", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("agreeAgreement"));

        page.onWebBrowserCB("appMounted", "");
        // Mounting makes the native side send its settings, including the app JSON URL taken from
        // the manifest meta-data.
        assertTrue(lastScript(page).contains("\"appJsonUrl\":\"http://127.0.0.1:8765/app.json\""));
        page.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        // An init answer without an earlier agreement makes the page ask for confirmation.
        assertTrue(lastScript(page).contains("confirmAgreement"));
        page.onWebBrowserCB("agreeAgreement", "{}");
        idleFor(200);
        assertTrue(stored());
        assertEquals(GameActivity.class.getName(), startedActivity());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void quotesInTheSettingsReachThePageAndAnUnhandledLinkIsDropped() {
        Context app = RuntimeEnvironment.getApplication();
        // Puts double quotes and an apostrophe into the app version meta-data, to check how the
        // settings are escaped on their way into the script.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.landenex.android.AppVersion", "2.0 \"Ninja's\"");
        landenexAgreementDialog page = launch();
        page.onWebBrowserCB("appMounted", "");
        assertTrue(lastScript(page).startsWith("handleUEMessage('{"));
        // The settings reach the page as a single-quoted JS string holding JSON: the backslash of
        // JSON's escaped quote is doubled and the apostrophe gets one, so the value 2.0 "Ninja's"
        // survives both the JS and the JSON parse.
        assertTrue(lastScript(page).contains("\"appVersion\":\"2.0 \\\\\"Ninja\\'s\\\\\"\""));

        // With activity checking on, starting an activity no app resolves throws; the client still
        // claims the link, and the page stays open.
        shadowOf((Application) app).checkActivities(true);
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("nosuchapp://open")));
        assertTrue(page.isShowing());
    }

    @Test
    public void disagreeStoresFalseAndLeaves() {
        landenexAgreementDialog page = launch();
        page.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        page.onWebBrowserCB("disagreeAgreement", "{}");
        idleFor(200);
        // Disagreeing leaves the flag false, starts nothing, and closes both the page and the
        // launcher.
        assertFalse(stored());
        assertNull(startedActivity());
        assertTrue(launcher.isFinishing());
        assertFalse(page.isShowing());
    }

    @Test
    public void anEarlierAgreementGoesStraightOn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE)
                .edit().putBoolean("agreementConfirmed", true).commit();
        // A stored true makes the launcher skip the page and start the game directly.
        assertNull(launch());
        assertEquals(GameActivity.class.getName(), startedActivity());

        // the page's own record of an earlier agreement goes on as well
        RuntimeEnvironment.getApplication().getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE)
                .edit().putBoolean("agreementConfirmed", false).commit();
        landenexAgreementDialog page = launch();
        page.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":true}}");
        idleFor(200);
        // The flag is stored true here, so a later launch would skip the page.
        assertTrue(stored());
        assertEquals(GameActivity.class.getName(), startedActivity());
    }

    @Test
    public void aFailedPageInitToastsAndLeaves() {
        landenexAgreementDialog page = launch();
        // A failing code: its msg is shown as a toast, and the launcher has not finished after 200
        // ms but has after a further 1000 ms, with no game started.
        page.onWebBrowserCB("init", "{\"code\":2001,\"msg\":\"config unavailable\"}");
        idleFor(200);
        assertEquals("config unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());
        idleFor(1000);
        assertTrue(launcher.isFinishing());
        assertNull(startedActivity());
    }

    @Test
    public void emptyAppJsonUrlStopsWithAToast() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.landenex.android.AppJsonUrl", "");
        // An empty app JSON URL stops the launcher before any page appears: no dialog, a toast,
        // and no game start.
        assertNull(launch());
        assertEquals("初始化参数错误", ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity());
    }

    @Test
    public void theGameAsksForTheStoredFlagTheConfirmationAndADocument() throws Exception {
        // false gives a game with no stored agreement, as the first initAgreement reply shows.
        startGame(false);
        String params = "{\"appJsonUrl\":\"http://127.0.0.1:8765/app.json\",\"channel\":\"google\","
                + "\"appVersion\":\"1.0.0\",\"language\":\"en\"}";
        landenexUePlugin.initAgreement(game, params);
        // The game's reply to initAgreement has a space after each colon and comma, carries code
        // 1000, and reports the stored flag.
        assertTrue(lastMessage("initAgreement").contains("\"code\": 1000, \"data\": {\"agreementConfirmed\": false}"));
        landenexUePlugin.initAgreement(game, "{\"channel\":\"google\"}");
        // Without appJsonUrl the reply carries code -1.
        assertTrue(lastMessage("initAgreement").contains("\"code\": -1"));

        // confirmAgreement opens the same page for the game; agreeing sends {} to the game under
        // agreeAgreement, closes the page, and makes later initAgreement replies report true.
        landenexUePlugin.confirmAgreement(game);
        landenexAgreementDialog page = (landenexAgreementDialog) latestDialog();
        page.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        assertTrue(lastScript(page).contains("confirmAgreement"));
        page.onWebBrowserCB("agreeAgreement", "{}");
        idle();
        assertEquals("{}", lastMessage("agreeAgreement"));
        assertFalse(page.isShowing());
        landenexUePlugin.initAgreement(game, params);
        assertTrue(lastMessage("initAgreement").contains("\"agreementConfirmed\": true"));

        landenexUePlugin.confirmAgreement(game);
        page = (landenexAgreementDialog) latestDialog();
        page.onWebBrowserCB("disagreeAgreement", "{}");
        idle();
        assertEquals("{}", lastMessage("disagreeAgreement"));
        // Disagreeing from the game sends {} under disagreeAgreement and stores false again, which
        // undoes the earlier agreement.
        assertFalse(stored());

        // showAgreement only shows a document: its number reaches the page as the string tid with
        // handler showAgreement, and close dismisses the page.
        landenexUePlugin.showAgreement(game, 2);
        page = (landenexAgreementDialog) latestDialog();
        page.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        assertTrue(lastScript(page).contains("\"handlerName\":\"showAgreement\",\"tid\":\"2\""));
        page.onWebBrowserCB("close", "");
        idle();
        assertFalse(page.isShowing());
    }
}
