/*
 * Drives one full start of the SDK under Robolectric and prints each milestone instead of
 * asserting it. The application callbacks reach landenexUePlugin first. The launcher is then built
 * and its dialog fetched, and the page's WebView callbacks are replayed in the order the page
 * sends them. The main looper is advanced 200 ms before the launcher's started intent is read.
 * That intent builds GameActivity, whose onCreate inits the SDK, and UeReceiver, installed as the
 * shadow of landenexUePlugin, counts what reached the game.
 */
package com.landenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.agreement.landenexAgreementDialog;
import com.landenex.android.ueplugin.landenexUePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Example: starts the program under Robolectric as Android and an engine would. The application
 * start, the launcher (the agreement gate), the page's answers played for its WebView, agree, the
 * game activity, init; UeReceiver prints what the game gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UeReceiver.class)
public class StartGame {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        landenexUePlugin.onApplicationAttachBaseContext(app, app);
        landenexUePlugin.onApplicationCreate(app);

        landenexAgreementActivity launcher = Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
        landenexAgreementDialog page = (landenexAgreementDialog) ShadowDialog.getLatestDialog();
        System.out.println("agreement page shown: " + (page != null && page.isShowing()));

        // The page's messages in its own order: mounted, an init answer with no earlier agreement,
        // then agree.
        page.onWebBrowserCB("appMounted", "");
        page.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        page.onWebBrowserCB("agreeAgreement", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher started: " + next.getComponent().getClassName());
        Robolectric.buildActivity(GameActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("messages the game got: " + UeReceiver.received.size());
    }
}
