/*
 * Checks a runtime permission and opens this app's system settings page so the user can grant a
 * permission that was denied.
 */
package com.bravitec.savetools.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * 权限检查，以及跳转到应用设置页去授权
 */
public class PermissionUtil {

    public static boolean havePermission(Context context, String permission) {
        // True only when the permission is granted; a denied permission and one never asked for
        // both give false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void goToAppDetailSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // The new-task flag lets a context that is not an Activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
