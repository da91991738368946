package com.landenex.android.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.landenex.android.share.R;
import com.landenex.android.ueplugin.SdkTest;
import com.landenex.android.ueplugin.landenexUePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/** QR-code login, from the game's qrCodeValidate through the scanner's answer to the server. */
public class QrCodeTest extends SdkTest {

    private SdkServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkServer.start(0, SdkServer.DEFAULT_SECRET);
        System.setProperty("landenex.srvUrl", "http://127.0.0.1:" + server.port() + "/");
        startGame(true);
    }

    @After
    public void stopServer() {
        System.clearProperty("landenex.srvUrl");
        server.stop();
    }

    /** The game asks for a scan; the scanner answers as the engine's activity would pass it on. */
    private void scan(String token, int resultCode, Intent answer) {
        landenexUePlugin.qrCodeValidate(token);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(5652, started.requestCode);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.getComponent().getClassName());
        shadowOf(game).receiveResult(started.intent, resultCode, answer);
    }

    private static Intent scanned(String code) {
        return new Intent().putExtra("SCAN_RESULT", code);
    }

    /** Runs the main looper until a message box with this text is the latest dialog. */
    private Dialog awaitBox(int stringId) throws InterruptedException {
        return awaitBox(stringId, null);
    }

    private Dialog awaitBox(int stringId, Dialog notThis) throws InterruptedException {
        String text = game.getString(stringId);
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = latestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_message);
            if (message != null && text.contentEquals(message.getText()) && dialog.isShowing() && dialog != notThis) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message box: " + text);
    }

    /** How many times the HTTP layer logged a request to this path (twice per finished request). */
    private static long requests(String path) {
        return ShadowLog.getLogsForTag("LANDENEX-HTTP").stream().filter(item -> item.msg.endsWith(path)).count();
    }

    private static void click(Dialog box, int id) {
        box.findViewById(id).performClick();
    }

    @Test
    public void aScannedCodeIsConfirmedAndLogsInTheOtherDevice() throws Exception {
        scan("bearer-q", Activity.RESULT_OK, scanned("qr-123"));
        Dialog confirm = awaitBox(R.string.landenex_qrcode_scan_succeed);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.btn_cancel).getVisibility());

        // the server logs in only a code it has seen scanned, so the alert shows both requests carried it
        click(confirm, R.id.btn_confirm);
        assertFalse(confirm.isShowing());
        Dialog alert = awaitBox(R.string.landenex_qrcode_login_succeed);
        assertEquals(View.INVISIBLE, alert.findViewById(R.id.btn_cancel).getVisibility());
        click(alert, R.id.btn_confirm);
        assertFalse(alert.isShowing());
    }

    @Test
    public void cancelledRefusedAndStaleScansEndWithoutALogin() throws Exception {
        // the user backs out of the scanner, or the camera permission is missing: nothing is sent
        scan("bearer-q", Activity.RESULT_CANCELED, null);
        scan("bearer-q", Activity.RESULT_OK, scanned("qr-1").putExtra("MISSING_CAMERA_PERMISSION", true));

        // the server refuses an empty code: the scan is cancelled there and the user is told
        scan("bearer-q", Activity.RESULT_OK, scanned(""));
        Dialog failed = awaitBox(R.string.landenex_qrcode_scan_failed);
        for (int i = 0; i < 500 && requests("api/v1/qrCode/cancel") < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, requests("api/v1/qrCode/cancel"));
        assertEquals(2, requests("api/v1/qrCode/scan"));
        click(failed, R.id.btn_confirm);

        // cancel only closes the confirm box: no login is sent
        scan("bearer-q", Activity.RESULT_OK, scanned("qr-7"));
        click(awaitBox(R.string.landenex_qrcode_scan_succeed), R.id.btn_cancel);
        idle();
        Thread.sleep(200);
        idle();
        assertEquals(0, requests("api/v1/qrCode/login"));

        // two boxes for one code: the first login uses it up, the second one fails
        scan("bearer-q", Activity.RESULT_OK, scanned("qr-8"));
        Dialog first = awaitBox(R.string.landenex_qrcode_scan_succeed);
        scan("bearer-q", Activity.RESULT_OK, scanned("qr-8"));
        Dialog second = awaitBox(R.string.landenex_qrcode_scan_succeed, first);
        click(first, R.id.btn_confirm);
        awaitBox(R.string.landenex_qrcode_login_succeed);
        click(second, R.id.btn_confirm);
        awaitBox(R.string.landenex_qrcode_login_failed);
    }
}
