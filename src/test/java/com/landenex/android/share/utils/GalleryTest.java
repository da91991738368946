/*
 * Saves images through landenexUePlugin's gallery calls and reads back what lands in the
 * MediaStore. nextInsertAt fixes the id of the next insert and captures the bytes written to that
 * item. awaitToast waits for the toast that the save posts from its own thread, and inserts and
 * galleryToldOf check the insert and the media-scanner broadcast. The tests cover base64 image
 * data saved plain and flipped, a capture of the screen, and two failures: data that isn't an
 * image and a write the gallery refuses.
 */
package com.landenex.android.share.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.landenex.android.share.R;
import com.landenex.android.ueplugin.SdkTest;
import com.landenex.android.ueplugin.landenexUePlugin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Native graphics, so that bytes which are no image decode to null as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends SdkTest {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /** A 1x2 PNG, top pixel over bottom pixel, as the engine hands it over (base64). */
    private static String png(int top, int bottom) {
        // One pixel wide and two high, so a vertical flip swaps exactly the two pixels and shows
        // in topAndBottom.
        Bitmap bitmap = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, top);
        bitmap.setPixel(0, 1, bottom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the saved colors can be compared exactly with Color.RED and
        // Color.BLUE.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** The next MediaStore insert gets this id; what the saver writes to its uri lands in the returned stream. */
    private ByteArrayOutputStream nextInsertAt(int id) {
        // The shadow gives the next insert one more than the value set here, so nextInsertAt(1)
        // sets 0 and the new item's uri ends in /1.
        shadowOf(game.getContentResolver()).setNextDatabaseIdForInserts(id - 1);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(game.getContentResolver()).registerOutputStream(Uri.withAppendedPath(IMAGES, String.valueOf(id)), stored);
        return stored;
    }

    /** The save runs on its own thread and posts its toast to the main looper. */
    private static String awaitToast() throws InterruptedException {
        // Callers reset ShadowToast between saves, so a toast left over from an earlier save can't
        // end this wait early; it returns null if none comes within about 5 seconds.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    private boolean galleryToldOf(Uri uri) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The broadcast must be a media-scanner scan of the inserted item's own uri, not just
            // any broadcast.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && uri.equals(intent.getData())) {
                return true;
            }
        }
        return false;
    }

    private static int[] topAndBottom(ByteArrayOutputStream stored) {
        byte[] bytes = stored.toByteArray();
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The last row is read as height minus one, so this works for any saved height.
        return new int[]{saved.getPixel(0, 0), saved.getPixel(0, saved.getHeight() - 1)};
    }

    @Test
    public void imageDataIsSavedToTheGalleryAndFlippedWhenAsked() throws Exception {
        startGame(false);
        ByteArrayOutputStream plain = nextInsertAt(1);
        landenexUePlugin.saveImageDataToGallery(png(Color.RED, Color.BLUE), "photo", false);
        assertEquals(game.getString(R.string.landenex_save_image_success), awaitToast());
        ContentValues values = inserts().get(0).getContentValues();
        // The name is the given prefix followed by thirteen digits and ".png".
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("photo\\d{13}\\.png"));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(galleryToldOf(Uri.withAppendedPath(IMAGES, "1")));
        assertEquals(Color.RED, topAndBottom(plain)[0]);
        assertEquals(Color.BLUE, topAndBottom(plain)[1]);

        // Without this reset, awaitToast would return the first save's toast at once.
        ShadowToast.reset();
        ByteArrayOutputStream flipped = nextInsertAt(2);
        landenexUePlugin.saveImageDataToGallery(png(Color.RED, Color.BLUE), "photo", true);
        assertEquals(game.getString(R.string.landenex_save_image_success), awaitToast());
        assertEquals(2, inserts().size());
        // With the flip asked for, the bottom pixel becomes the top one.
        assertEquals(Color.BLUE, topAndBottom(flipped)[0]);
        assertEquals(Color.RED, topAndBottom(flipped)[1]);
    }

    @Test
    public void theScreenIsSavedFromTheGamesDecorView() throws Exception {
        startGame(false);
        ByteArrayOutputStream stored = nextInsertAt(1);
        landenexUePlugin.saveScreenToGallery();
        assertEquals(game.getString(R.string.landenex_save_screen_success), awaitToast());
        assertTrue(inserts().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME)
                .matches("landenex-screen-\\d{13}\\.png"));
        byte[] bytes = stored.toByteArray();
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The saved bitmap has the size of the game window's decor view, so the whole window was
        // captured.
        assertEquals(game.getWindow().getDecorView().getWidth(), saved.getWidth());
        assertEquals(game.getWindow().getDecorView().getHeight(), saved.getHeight());
    }

    @Test
    public void failuresToastTheFailureAndBadDataSavesNothing() throws Exception {
        startGame(false);
        String notAnImage = Base64.encodeToString("not an image".getBytes("UTF-8"), Base64.DEFAULT);
        // Under native graphics these bytes decode to null, so the saver must stop before it
        // inserts anything.
        landenexUePlugin.saveImageDataToGallery(notAnImage, "photo", true);
        idle();
        // A single idle is enough here, and the toast text is the screen-failure string, not the
        // image one.
        assertEquals(game.getString(R.string.landenex_save_screen_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(inserts().isEmpty());

        // the gallery refuses the write: the saver's error path answers with the image failure
        ShadowToast.reset();
        shadowOf(game.getContentResolver()).setNextDatabaseIdForInserts(0);
        // Opening the output stream for item 1 throws, so the insert succeeds but the write fails.
        shadowOf(game.getContentResolver()).registerOutputStreamSupplier(Uri.withAppendedPath(IMAGES, "1"), () -> {
            throw new IllegalStateException("storage unavailable");
        });
        landenexUePlugin.saveImageDataToGallery(png(Color.RED, Color.BLUE), "photo", false);
        assertEquals(game.getString(R.string.landenex_save_image_failed), awaitToast());
    }
}
