/*
 * Runs one runtime permission request at a time and routes its result back to the caller.
 * requestPermissions takes a code from a counter, stores the callback and rationale key in a
 * static map under that code, shows a tip dialog when needed, and then asks the system. The host
 * must pass its own onRequestPermissionsResult to the static method here, which closes the tip and
 * records in SharedPreferences that the permission was asked. If the code is still pending, it
 * then runs the callback and removes the entry. After a denial with no rationale it offers a
 * dialog that opens the app's settings page.
 */
package com.landenex.android.share.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class landenexPermission {

    /**
     * Receives true only when the first grant result was PERMISSION_GRANTED.
     */
    public interface PermissionCallback {
        void onResult(boolean isAuthorized);
    }

    /**
     * Holds what the result handler needs for one request code, from request until result.
     */
    private static class PermissionRequest {
        PermissionCallback callback;
        String permission;
        String rationale;

        PermissionRequest(PermissionCallback callback, String permission, String rationale)
        {
            this.callback = callback;
            this.permission = permission;
            this.rationale = rationale;
        }
    }

    /**
     * Entries are added in requestPermissions and removed only when a matching result arrives, so
     * a request whose result is never forwarded stays here.
     */
    private static final Map<Integer, PermissionRequest> pendingPermissionRequests = new HashMap<>();

    /**
     * incrementAndGet runs before each use, so the first code issued is 1001.
     */
    private static final AtomicInteger requestCodeGenerator = new AtomicInteger(1000);

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        landenexLog.i("landenexPermission.onRequestPermissionsResult, requestCode:" + requestCode);
        //隐藏弹框
        landenexPermissionTipDialog.dismissDialog();
        //保存记录，避免误判用户选择'不再询问'的情况。
        if(permissions.length > 0)
        {
            // Recorded before the pending lookup, so even an unknown request code marks the
            // permission as asked; only the first name is saved because each request asks for one
            // permission.
            savePermissionRequested(activity, permissions[0]);
        }

        PermissionRequest request = pendingPermissionRequests.get(requestCode);
        if(request == null)
        {
            landenexLog.i("landenexPermission.onRequestPermissionsResult, not found request");
            return;
        }

        // An empty grantResults array counts as denied.
        boolean isAuthorized = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if(request.callback != null)
        {
            request.callback.onResult(isAuthorized);
        }

        // After a denial, shouldShowRequestPermissionRationale returning false means the system
        // will not prompt again, so the only way left is the settings screen.
        if(!isAuthorized && permissions.length > 0) {
            //用户选择了'不再询问'
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                landenexLog.i("landenexPermission.onRequestPermissionsResult, show confirm dialog");
                // The rationale key is resolved to text here; if no string resource has that name,
                // the key itself is shown.
                landenexMessageBox.confirm(activity, "", landenexResourceTools.getString(activity, request.rationale), new MessageBoxCallback() {
                    @Override
                    public void confirm() {
                        // A "package:" Uri makes ACTION_APPLICATION_DETAILS_SETTINGS open this
                        // app's own details page.
                        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        activity.startActivity(intent);
                    }
                });
            }
        }

        // Removed only after the callback has run; a new request started inside the callback gets
        // a fresh code, so it does not collide with this one.
        pendingPermissionRequests.remove(requestCode);

    }

    /**
     *
     * @param activity  Activity
     * @param permission permission
     * @param rationale the key of string in strings.xml
     * @param callback callback, may be null
     */
    public static void requestPermissions(Activity activity, String permission, String rationale, PermissionCallback callback)
    {
        int requestCode = requestCodeGenerator.incrementAndGet();
        pendingPermissionRequests.put(requestCode, new PermissionRequest(callback, permission, rationale));
        // Checked before the system prompt is shown, because the SharedPreferences flag is written
        // only once a result arrives.
        boolean needShowRationale = shouldShowRationale(activity,permission);
        landenexLog.i("landenexPermission.requestPermissions," + permission + ",requestCode:" + requestCode + ",needShowRationale:" + needShowRationale + ",requestCode:" + requestCode);
        //提示弹框
        if(needShowRationale)
        {
            // The tip stays on screen above the system prompt until onRequestPermissionsResult
            // dismisses it.
            landenexPermissionTipDialog.showDialog(activity, landenexResourceTools.getString(activity,rationale));
        }
        //请求
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

    }

    //保存已请求的权限记录
    public static void savePermissionRequested(Activity activity, String permission)
    {
        landenexLog.i("landenexPermission.savePermissionRequested," + permission);
        // One private preferences file, with one boolean per permission name, shared with
        // shouldShowRationale.
        SharedPreferences sp = activity.getSharedPreferences("landenexPermission",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(permission, true);
        editor.apply();
    }

    //判断是否需要显示提示
    public static boolean shouldShowRationale(Activity activity, String permission)
    {
        //返回true：用户之前拒绝过授权，但是未选择'不再询问'。
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return true;
        }

        //第一次申请权限时需要提示；用户之前拒绝过授权且选择了'不再询问'时，弹框没什么意义
        SharedPreferences sp = activity.getSharedPreferences("landenexPermission",Context.MODE_PRIVATE);
        // First request: rationale is false and there is no flag yet, so this returns true and the
        // tip is shown. After "don't ask again": rationale is false and the flag is true, so it
        // returns false.
        return !sp.getBoolean(permission,false);
    }

}
