/*
 * Robolectric tests of the user-center page and the in-app browser it opens, driven through
 * landenexUePlugin as the game would call it. Each test takes the page from landenexLib's
 * userCenterDialog field and replays the page's WebView callbacks, first mounted and then init. It
 * checks the scripts sent back, the messages the game receives, and the results of the Google and
 * Facebook sign-in activities started for a result. Game calls made before the page has mounted
 * and answered init reach it afterwards, work added later runs at once, and closing the page
 * clears the field.
 */
package com.landenex.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.landenex.android.share.R;
import com.landenex.android.ueplugin.SdkTest;
import com.landenex.android.ueplugin.landenexUePlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class UserCenterTest extends SdkTest {

    /** The user-center page after it has mounted and answered init, as usercenter.html does. */
    private landenexUserCenterDialog mountedPage() {
        // The field in which the SDK keeps the open page.
        landenexUserCenterDialog page = ((landenexLib) lib()).userCenterDialog;
        page.onWebBrowserCB("appMounted", "");
        // The page answers init with empty JSON, after which queued calls such as login reach it
        // as scripts.
        page.onWebBrowserCB("init", "{}");
        idle();
        return page;
    }

    /** Answers the activity that the SDK started for a result, as that activity would. */
    private void answer(int resultCode, Intent data) {
        // Takes the next activity the game started for a result and feeds its result back through
        // the game's onActivityResult, which GameActivity forwards to landenexUePlugin.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(started, resultCode, data);
    }

    @Test
    public void loginWaitsForTheAgreementThenSignsInWithGoogle() {
        // Without a stored agreement, login only shows a toast and no page is created.
        startGame(false);
        landenexUePlugin.login();
        assertEquals("Please agree to the user agreement first.", ShadowToast.getTextOfLatestToast());
        assertNull(((landenexLib) lib()).userCenterDialog);

        startGame(true);
        // With the agreement stored, login opens the page, and after mount and init the page gets
        // the login handler.
        landenexUePlugin.login();
        landenexUserCenterDialog page = mountedPage();
        assertEquals("handleUEMessage(`{\"handlerName\": \"login\"}`)", lastScript(page));

        // otherLogin with google starts the sign-in activity for a result; its ID token goes back
        // to the page in an otherLoginResult script with message succeed.
        page.onWebBrowserCB("otherLogin", "google");
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(game).peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"));
        assertEquals("handleUEMessage(`{\"handlerName\":\"otherLoginResult\",\"loginType\":\"google\","
                + "\"message\":\"succeed\",\"data\":{\"accessToken\":\"g-token\"}}`)", lastScript(page));

        page.onWebBrowserCB("login", "{\"code\":1000,\"loginType\":\"google\"}");
        // The page's login callback reaches the game unchanged.
        assertEquals("{\"code\":1000,\"loginType\":\"google\"}", lastMessage("login"));
    }

    @Test
    public void socialLoginFailuresReachThePageWithTheirCodes() {
        startGame(true);
        landenexUePlugin.login();
        landenexUserCenterDialog page = mountedPage();

        page.onWebBrowserCB("otherLogin", "google");
        answer(Activity.RESULT_CANCELED, null);
        // A canceled result becomes the message google_login_cancel.
        assertTrue(lastScript(page).contains("\"loginType\":\"google\",\"message\":\"google_login_cancel\"}"));

        page.onWebBrowserCB("otherLogin", "facebook");
        assertEquals(LoginManager.ACTION_LOGIN, shadowOf(game).peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(lastScript(page).contains("\"message\":\"facebook_login_cancel\""));

        page.onWebBrowserCB("otherLogin", "facebook");
        answer(Activity.RESULT_OK, new Intent());
        // An OK result without an access token counts as facebook_login_error; only a token gives
        // succeed.
        assertTrue(lastScript(page).contains("\"message\":\"facebook_login_error\""));

        page.onWebBrowserCB("otherLogin", "facebook");
        answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"));
        assertTrue(lastScript(page).contains("\"loginType\":\"facebook\",\"message\":\"succeed\",\"data\":{\"accessToken\":\"fb-token\"}"));
    }

    @Test
    public void logoutTellsThePageWhichSignsOut() {
        startGame(true);
        landenexUePlugin.login();
        landenexUserCenterDialog page = mountedPage();
        page.onWebBrowserCB("otherLogin", "google");
        answer(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"));
        page.onWebBrowserCB("otherLogin", "facebook");
        answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"));
        assertNotNull(GoogleSignIn.getLastSignedInAccount(game));
        assertNotNull(AccessToken.getCurrentAccessToken());

        // The game's logout only tells the page, and each otherLogout from the page then signs out
        // its own kind.
        landenexUePlugin.logout();
        assertEquals("handleUEMessage(`{\"handlerName\": \"logout\"}`)", lastScript(page));
        page.onWebBrowserCB("otherLogout", "google");
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
        page.onWebBrowserCB("otherLogout", "facebook");
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void purchaseWithoutAChannelGoesToThePage() {
        Application app = RuntimeEnvironment.getApplication();
        landenexUePlugin.onApplicationCreate(app);
        // Built without setup, so onCreate never runs; init is called by hand, with web as the
        // only pay way.
        game = Robolectric.buildActivity(com.landenex.example.GameActivity.class).get();
        landenexUePlugin.init(game, "{\"appId\":\"1001\",\"deviceId\":\"d1\",\"payWayList\":\"web\"}");
        // With no channel for web, purchase goes to the page as a script whose JSON is the game's
        // info plus handlerName purchase.
        landenexUePlugin.purchase("{\"productId\":\"gem_pack_small\",\"payLoad\":\"{\\\"roleUid\\\":\\\"r1\\\"}\"}");
        landenexUserCenterDialog page = mountedPage();
        assertTrue(page.isShowing());
        // Inside the template literal each backslash of the JSON is doubled, so the payload's
        // escaped quotes reach JSON.parse unchanged.
        assertEquals("handleUEMessage(`{\"productId\":\"gem_pack_small\",\"payLoad\":\"{\\\\\"roleUid\\\\\":"
                + "\\\\\"r1\\\\\"}\",\"handlerName\":\"purchase\"}`)", lastScript(page));
        // the template literal keeps the JSON's escapes, so a line break stays an escape for JSON.parse
        landenexUePlugin.purchase("{\"productId\":\"gem_pack_small\",\"payLoad\":\"line1\\nline2\"}");
        assertTrue(lastScript(page).contains("\"payLoad\":\"line1\\\\nline2\""));
    }

    @Test
    public void theInAppBrowserOpensAndALocalhostLinkReturnsToThePage() {
        startGame(true);
        landenexUePlugin.showUserCenter(true);
        landenexUserCenterDialog page = mountedPage();
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // A non-localhost link in the page is claimed by the client and opened in
        // landenexWebActivity for a result, with the URL as the url extra.
        assertTrue(shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, request("https://shop.test/item")));
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("https://shop.test/item", started.getStringExtra("url"));

        // The browser loads that URL, shows the page title, and keeps its progress bar visible
        // until the progress reaches 100.
        landenexWebActivity browser = Robolectric.buildActivity(landenexWebActivity.class, started).setup().get();
        WebView webView = browser.findViewById(R.id.landenex_web_activity_web_view);
        assertEquals("https://shop.test/item", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Shop");
        assertEquals("Shop", ((TextView) browser.findViewById(R.id.landenex_web_activity_text_title)).getText().toString());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, browser.progressBar.getVisibility());

        // Ordinary links load inside the browser itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://shop.test/next")));
        assertFalse(browser.isFinishing());
        // a page whose query names a localhost redirect is not the localhost link
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://auth.test/authorize?redirect_uri=http://localhost/cb/done"));
        assertFalse(browser.isFinishing());
        // A localhost link finishes the browser with RESULT_OK; fed back to the game, payFinished
        // from the link's path reaches the page as the handler name, without the order query.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("http://localhost/cb/payFinished?order=7"));
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(game).receiveResult(started, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals("handleUEMessage(`{\"handlerName\":\"payFinished\"}`)", lastScript(page));

        landenexWebActivity closed = Robolectric.buildActivity(landenexWebActivity.class, started).setup().get();
        // The close button finishes the browser with RESULT_CANCELED; the back button finishes it
        // too, with the result left unchecked.
        closed.findViewById(R.id.landenex_web_activity_img_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        landenexWebActivity back = Robolectric.buildActivity(landenexWebActivity.class, started).setup().get();
        back.findViewById(R.id.landenex_web_activity_img_back).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void theGameControlsTheUserCenterAndThePageReportsBack() {
        startGame(true);
        landenexUePlugin.setLanguage("cn");
        landenexUePlugin.showUserCenter(true);
        landenexUserCenterDialog page = ((landenexLib) lib()).userCenterDialog;
        page.onWebBrowserCB("appMounted", "");
        idle();
        // A language set before the page mounts is sent right after appMounted, before init.
        assertEquals("handleUEMessage(`{\"handlerName\":\"setupLanguage\",\"language\":\"cn\"}`)", lastScript(page));
        page.onWebBrowserCB("init", "{}");
        idle();
        assertTrue(page.isShowing());
        // work queued once the page has answered init runs at once
        boolean[] ran = {false};
        page.addInitializeCallback(() -> ran[0] = true);
        assertTrue(ran[0]);

        // executeJavaScript passes the script through unchanged, while anti and exitGame each send
        // a handler-only message.
        landenexUePlugin.executeJavaScript("refresh()");
        assertEquals("refresh()", lastScript(page));
        landenexUePlugin.anti();
        assertEquals("handleUEMessage(`{\"handlerName\": \"anti\"}`)", lastScript(page));
        landenexUePlugin.exitGame();
        assertEquals("handleUEMessage(`{\"handlerName\": \"exitGame\"}`)", lastScript(page));

        // pause hides the page and resume shows it again.
        landenexUePlugin.pause();
        assertFalse(page.isShowing());
        landenexUePlugin.resume();
        assertTrue(page.isShowing());

        // trackAdEvent from the page logs an ad event for the name Login; bindAccount results
        // reach the game unchanged.
        page.onWebBrowserCB("trackAdEvent", "Login");
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.msg.equals("event token=qpbruz")));
        page.onWebBrowserCB("bindAccount", "{\"code\":1000}");
        assertEquals("{\"code\":1000}", lastMessage("bindAccount"));

        // close dismisses the page and clears landenexLib's field, and a later showUserCenter sets
        // it again.
        page.onWebBrowserCB("close", "");
        assertFalse(page.isShowing());
        assertNull(((landenexLib) lib()).userCenterDialog);

        landenexUePlugin.showUserCenter(true);
        page = mountedPage();
        // shut hides the page.
        landenexUePlugin.shut();
        assertFalse(page.isShowing());
    }
}
