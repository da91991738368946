/*
 * Saves a Bitmap as a PNG in the shared Pictures collection and reports the resulting Uri. From
 * API 29 on it inserts through MediaStore with no permission check. Below API 29 it needs
 * WRITE_EXTERNAL_STORAGE: the bitmap, name and callback wait in fields while landenexPermission
 * asks for it. The write itself runs on a new thread, and the callback is posted back to the main
 * thread. Failure on either path gives success false with a null Uri.
 */
package com.landenex.android.share.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.landenex.android.share.permission.landenexPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageSaver {

    private final Activity context;

    public ImageSaver(Activity context) {
        this.context = context;
    }

    public interface SaveCallback {
        void onResult(boolean success, Uri uri);
    }

    /**
     * Only one deferred save per instance: these fields hold the arguments while a permission
     * request is outstanding, and a later call overwrites them.
     */
    private Bitmap pendingBitmap;
    private String pendingDisplayName;
    private SaveCallback pendingSaveCallback;

    public void saveBitmapToGallery(Bitmap bitmap, String displayName, SaveCallback callback) {
        if (hasStoragePermission()) {
            executeSave(bitmap, displayName, callback);
        } else {
            this.pendingBitmap = bitmap;
            this.pendingDisplayName = displayName;
            this.pendingSaveCallback = callback;
            // This runs only if the host forwards permission results to landenexPermission; otherwise
            // the callback is never called.
            landenexPermission.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "requestSaveImageToGallery", isAuthorized -> {
                if(isAuthorized) {
                    // Reads the pending fields rather than the original arguments.
                    executeSave(pendingBitmap, pendingDisplayName, pendingSaveCallback);
                } else {
                    if (pendingSaveCallback != null) {
                        pendingSaveCallback.onResult(false, null);
                    }
                    landenexTools.showToast(context, "deniedSaveImageToGallery");
                }
                // Safe to clear right away, because executeSave has already captured the values as
                // its parameters.
                clearPendingSaveData();
            });
        }
    }

    private boolean hasStoragePermission()
    {
        // API 29 and above take the MediaStore path, for which this class requests no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void executeSave(Bitmap bitmap, String displayName, SaveCallback callback) {
        // Compression and I/O run off the calling thread, on one new thread per save.
        new Thread(() -> {
            Uri savedUri = saveImageToGalleryInternal(bitmap, displayName);
            boolean success = savedUri != null;
            // Posted to the main looper so that callbacks such as showToast run on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onResult(success, savedUri);
                }
            });
        }).start();
    }

    private void clearPendingSaveData() {
        pendingBitmap = null;
        pendingDisplayName = null;
        pendingSaveCallback = null;
    }

    private Uri saveImageToGalleryInternal(Bitmap bitmap, String displayName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveImageUsingMediaStore(bitmap, displayName);
        } else {
            return saveImageToPublicDirectory(bitmap, displayName);
        }
    }

    private Uri saveImageUsingMediaStore(Bitmap bitmap, String displayName) {
        ContentValues values = new ContentValues();
        // The extension is appended here, so callers pass a bare name; "landenex-screen-42" is
        // stored as "landenex-screen-42.png".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The relative path puts the file in the Pictures folder of shared storage.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream stream = context.getContentResolver().openOutputStream(uri);
                if (stream != null) {
                    // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    stream.close();
                }
                // Scanning makes the new entry show up in gallery apps.
                notifyMediaScanner(uri);
                return uri;
            }
        }
        catch (Exception e) {
            landenexLog.exception(e);
        }
        return null;
    }

    private Uri saveImageToPublicDirectory(Bitmap bitmap, String displayName) {
        try {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!picturesDir.exists()) {
                boolean success = picturesDir.mkdirs();
                if (!success) {
                    // Thrown into the catch below, so a failed mkdirs is logged and the method
                    // returns null.
                    throw new Exception("mkdir failed," + picturesDir);
                }
            }

            // FileOutputStream truncates any existing file that has the same name.
            File imageFile = new File(picturesDir, displayName + ".png");
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            Uri uri = Uri.fromFile(imageFile);
            notifyMediaScanner(uri);

            return uri;
        }
        catch (Exception e) {
            landenexLog.exception(e);
        }
        return null;
    }

    private void notifyMediaScanner(Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(mediaScanIntent);
    }

}
