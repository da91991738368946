/*
 * Static helpers for the host activity: manifest meta-data, screen brightness, asset text, toasts
 * by resource name, and saving images. The two gallery methods each build a Bitmap, one decoded
 * from base64 and one drawn from the window's view tree. Both pass it to ImageSaver with a
 * callback that shows a success or failure toast.
 */
package com.landenex.android.share.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public abstract class landenexTools {

    public static String getApplicationMetaValue(Context context, String name) {
        try {
            // GET_META_DATA is required; without it, metaData is not filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            // A missing key, or no meta-data at all, yields null. Only an unknown package yields "".
            return appInfo.metaData == null ? null : appInfo.metaData.getString(name);
        }
        catch (PackageManager.NameNotFoundException e) {
            landenexLog.exception(e);
        }
        return "";
    }

    public static int getSystemScreenBrightness(Activity activity) {
        // 255 is returned when activity is null or the setting cannot be found.
        int screenBrightness = 255;
        if (activity != null) {
            try {
                // Reads the system-wide setting, not the per-window value set by
                // setScreenBrightness.
                screenBrightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            }
            catch (Settings.SettingNotFoundException e) {
                landenexLog.exception(e);
            }
        }
        return screenBrightness;
    }

    public static String readAssetsTextFile(Context context, String name) {
        try {
            InputStream input = context.getAssets().open(name);
            // The buffer is sized from available() and filled by a single read; if fewer bytes
            // arrive, the mismatch is logged and the whole buffer is still decoded.
            int available = input.available();
            byte[] buffer = new byte[available];
            int read = input.read(buffer);
            if (read != available) {
                landenexLog.e("read file length illegal, " + name);
            }
            input.close();
            return new String(buffer, "UTF-8");
        }
        catch (IOException e) {
            landenexLog.exception(e);
        }
        return null;
    }

    public static void saveImageDataToGallery(final Activity activity, String imageData, String imageName, boolean autoFlipVertical) {
        if (activity != null) {
            // The millisecond timestamp gives repeated saves distinct names, as in "shot" plus the
            // current millis.
            String fileName = imageName + System.currentTimeMillis();
            landenexLog.i("landenexLib, saveImageDataToGallery with flip, " + fileName);
            // Malformed base64 throws here; only bytes that decode but are not an image reach the
            // null check below.
            final byte[] dataArr = Base64.decode(imageData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(dataArr, 0, dataArr.length);

            if (bitmap == null) {
                landenexLog.e("landenexLib, BitmapFactory.decodeByteArray result failed");
                landenexTools.showToast(activity, "landenex_save_screen_failed");
                return;
            }

            if (autoFlipVertical) {
                Matrix matrix = new Matrix();
                // A scale of (1, -1) mirrors rows top to bottom; createBitmap applies it and keeps
                // the same width and height.
                matrix.postScale(1, -1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }

            ImageSaver imageSaver = new ImageSaver(activity);
            imageSaver.saveBitmapToGallery(bitmap, fileName, (succeed, uri) -> landenexTools.showToast(activity, succeed ? "landenex_save_image_success" : "landenex_save_image_failed"));

        }
    }

    public static void saveScreenToGallery(Activity activity) {
        if (activity != null) {
            String fileName = "landenex-screen-" + System.currentTimeMillis();
            landenexLog.i("landenexLib, saveScreenToGallery," + fileName);
            View rootView = activity.getWindow().getDecorView();
            // The decor view must already be laid out, because createBitmap rejects a zero width
            // or height.
            Bitmap screenShot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenShot);
            // Draws this window's view hierarchy into the bitmap.
            rootView.draw(canvas);

            ImageSaver imageSaver = new ImageSaver(activity);
            imageSaver.saveBitmapToGallery(screenShot, fileName, (succeed, uri) -> landenexTools.showToast(activity, succeed ? "landenex_save_screen_success" : "landenex_save_screen_failed"));
        }
    }

    /**
     * activity – 窗口/屏幕亮度 (0-255)
     *
     * @param activity         activity
     * @param screenBrightness screenBrightness
     */
    public static void setScreenBrightness(Activity activity, int screenBrightness) {
        if (activity != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Maps 0 to 255 onto 0.0 to 1.0: 128 gives about 0.502, and -1 gives a negative value,
            // which tells the window to follow the system brightness.
            layoutParams.screenBrightness = screenBrightness / 255.0f;
            window.setAttributes(layoutParams);
        }
    }

    public static void showToast(Context context, String name) {
        int id = landenexResourceTools.getStringId(context, name);
        if (id != 0) {
            // Passes the resource id straight to Toast; otherwise the raw name is shown as the
            // text.
            Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
        }
    }
}
