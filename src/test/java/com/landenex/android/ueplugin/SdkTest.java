package com.landenex.android.ueplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.share.LoadingDialog;
import com.landenex.example.GameActivity;
import com.landenex.example.UeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/**
 * Starts the SDK as the program does (application start, then the game activity that inits it) and
 * plays the engine's receiver (UeReceiver). Statics that outlive one test are put back here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UeReceiver.class)
public abstract class SdkTest {

    protected GameActivity game;
    private final BillingClient.Store unpaidStore = BillingClient.store;

    @Before
    public void resetSdk() {
        landenexUePlugin.sLandenexLib = null;
        landenexUePlugin.sActivity = null;
        UeReceiver.received.clear();
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    @After
    public void restoreStore() {
        BillingClient.store = unpaidStore;
        LoadingDialog.dismissDialog();
    }

    /** The application start, then the game activity, which inits the SDK. */
    protected GameActivity startGame(boolean agreed) {
        Application app = RuntimeEnvironment.getApplication();
        landenexUePlugin.onApplicationAttachBaseContext(app, app);
        landenexUePlugin.onApplicationCreate(app);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        landenexAgreementActivity.saveConfirm(game, agreed);
        idle();
        return game;
    }

    /** The lib that the application start created. */
    protected static com.landenex.android.share.IsnsdkLib lib() {
        return landenexUePlugin.sLandenexLib;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the game has got a message of this type (requests run on threads). */
    protected static String awaitMessage(String type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            String json = lastMessage(type);
            if (json != null) {
                return json;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game got no " + type);
    }

    /** The JSON of the last message of this type that the game got, or null. */
    protected static String lastMessage(String type) {
        String json = null;
        for (String[] message : UeReceiver.received) {
            if (message[0].equals(type)) {
                json = message[1];
            }
        }
        return json;
    }

    /** The script that a page dialog's WebView ran last (the WebView runs no page here). */
    protected static String lastScript(android.app.Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastEvaluatedJavascript();
    }

    /** A page's request to load a URL, as the WebView hands it to its client. */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    protected static android.app.Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
