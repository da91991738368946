/*
 * Drives landenexPermission.requestPermissions for the camera through Robolectric's permission
 * flow, collecting each boolean the SDK passes back in results. request() starts a request and
 * reads back the request code the system was asked with. answer() feeds the system's reply in
 * through the activity-result dispatch and idles the looper, and shown() splits the dialogs shown
 * so far into tip dialogs and boxes with a confirm button. The tests cover the first request, two
 * overlapping requests, a denial the system won't explain (which offers the settings), and a
 * denial the system would explain, together with answers carrying the wrong request code.
 */
package com.landenex.android.share.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.landenex.android.share.R;
import com.landenex.android.ueplugin.SdkTest;
import com.landenex.android.ueplugin.landenexUePlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionTest extends SdkTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * There is one entry per callback, in order, so comparing with a list pins both how many
     * callbacks ran and what each said.
     */
    private final List<Boolean> results = new ArrayList<>();

    /** Asks for the camera as the SDK does; returns the request code the system was asked with. */
    private int request() {
        // The tests expect the tip and the settings box to show the string resource of the same
        // name as this third argument.
        landenexPermission.requestPermissions(game, CAMERA, "requestSaveImageToGallery", results::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        return asked.requestCode;
    }

    /**
     * The system's answer, as Android hands it to the game activity (which clears its pending request
     * and forwards to landenexUePlugin.onRequestPermissionsResult). No grant results: interrupted.
     */
    private void answer(int requestCode, int... grantResults) {
        // With no grant results the data is null, and the SDK must treat that as an interrupted
        // request; otherwise the extras carry the names and results arrays that a permission
        // result holds.
        Intent data = grantResults.length == 0 ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        // The "@android:requestPermissions:" who routes this result to the activity's permission
        // callback rather than to onActivityResult.
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        idle();
    }

    private static List<Dialog> shown(boolean tips) {
        List<Dialog> found = new ArrayList<>();
        // getShownDialogs also keeps dialogs that were dismissed later, so callers check isShowing
        // themselves.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (tips ? dialog instanceof landenexPermissionTipDialog : dialog.findViewById(R.id.btn_confirm) != null) {
                found.add(dialog);
            }
        }
        return found;
    }

    private String rationale() {
        return game.getString(R.string.requestSaveImageToGallery);
    }

    @Test
    public void theFirstRequestShowsTheTipAndAGrantAnswersTrue() {
        startGame(false);
        int code = request();
        Dialog tip = shown(true).get(0);
        assertTrue(tip.isShowing());
        assertEquals(rationale(), ((TextView) tip.findViewById(R.id.landenex_content)).getText().toString());

        answer(code, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(true), results);
        assertFalse(tip.isShowing());
        // A granted permission must not open the settings box.
        assertTrue(shown(false).isEmpty());
    }

    @Test
    public void twoRequestsInARowLeaveNoTipBehind() {
        startGame(false);
        int first = request();
        // Android answers a second request at once, as interrupted, while the first is open
        request();
        answer(first, PackageManager.PERMISSION_GRANTED);
        // The interrupted second request answers false first; the first request's grant follows
        // with true.
        assertEquals(Arrays.asList(false, true), results);
        // Each request made its own tip, and both answers closed them.
        assertEquals(2, shown(true).size());
        assertTrue(shown(true).stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void dontAskAgainOffersTheSettingsAndTheNextRequestShowsNoTip() {
        startGame(false);
        int code = request();
        // Robolectric's rationale flag is false by default, so this denial looks like a "don't ask
        // again" denial.
        answer(code, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(false), results);
        Dialog box = shown(false).get(0);
        assertTrue(box.isShowing());
        assertEquals(rationale(), ((TextView) box.findViewById(R.id.tv_message)).getText().toString());
        // The confirm button closes the box and opens this app's details page in the system
        // settings.
        box.findViewById(R.id.btn_confirm).performClick();
        assertFalse(box.isShowing());
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + game.getPackageName()), settings.getData());

        // asked before and the system gives no rationale: no tip, but the system is still asked
        int again = request();
        // The count is still one, so this request made no new tip.
        assertEquals(1, shown(true).size());
        // Each request gets a new code, so an answer to an older request cannot be taken for this
        // one.
        assertTrue(again != code);
        // an interrupted request (no results) counts as a denial and offers nothing
        answer(again);
        assertEquals(Arrays.asList(false, false), results);
        // The count is still one, so an interrupted answer opened no new settings box.
        assertEquals(1, shown(false).size());
    }

    @Test
    public void aDenialTheSystemWillExplainOffersNoBoxAndStrayAnswersCallNothing() {
        startGame(false);
        // With the rationale flag set, a denial is one the system will explain, so the SDK offers
        // no settings box.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        int code = request();
        answer(code, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(false), results);
        assertTrue(shown(false).isEmpty());

        // asked before, but the system would explain: the tip shows again
        int again = request();
        assertEquals(2, shown(true).size());
        // Neither the code after the open request's nor the code of the one already answered
        // reaches the callback.
        answer(again + 1, PackageManager.PERMISSION_GRANTED);
        answer(code, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(false), results);
        answer(again, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(false, true), results);
    }
}
