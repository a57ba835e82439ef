/*
 * Checks and requests the app's runtime permissions for microphone, camera, notifications and
 * storage on behalf of an Activity. Storage is considered only up to API 28 (P) and notifications
 * only from API 33 (TIRAMISU), so every check and the request follow the running API level.
 */
package com.tortetor.utils;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {

    /**
     * Uses shouldShowRequestPermissionRationale, not grant checks. It returns true when no
     * rationale would be shown for any listed permission, which holds for granted permissions but
     * also for ones never requested or denied with don't-ask-again.
     */
    public static boolean hasCoreMediaPermissions(Activity context) {
        boolean hasAllPermissions;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            hasAllPermissions = !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            hasAllPermissions = !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA);
        }
        return hasAllPermissions;
    }
    /**
     * Uses real grant checks; storage counts only on API 28 and below, and notifications never
     * count.
     */
    public static boolean hasAllPermissions(Activity context) {
        boolean hasAllPermissions;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            hasAllPermissions = hasStoragePermission(context) &&
                    hasMicrophonePermission(context) &&
                    hasCameraPermission(context);
        } else {
            hasAllPermissions = hasMicrophonePermission(context) &&
                    hasCameraPermission(context);
        }
        return hasAllPermissions;
    }

    public static boolean hasCameraPermission(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Alias of hasMicrophonePermission.
     */
    public static boolean hasAudioPermission(Activity context) { return hasMicrophonePermission(context); }
    public static boolean hasMicrophonePermission(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

    }
    public static boolean hasNotificationPermission(Activity context) {
        // Below API 33 notifications need no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static boolean hasStoragePermission(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system app-details screen for this package, where the user can still grant
     * permissions after don't-ask-again.
     */
    public static void openAppSettings(Activity context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
    /**
     * Alias of requestMissingPermissions.
     */
    public static void requestPermissions(Activity context) { requestMissingPermissions(context); }
    /**
     * Asks only for permissions not yet granted, all in one system request; if every one is
     * granted, no request is made.
     */
    public static void requestMissingPermissions(Activity context) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The API check keeps POST_NOTIFICATIONS out of the request on versions that do not
            // define it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            permissions.toArray(array);
            // The outcome arrives in the activity's onRequestPermissionsResult with request code
            // 9222.
            ActivityCompat.requestPermissions(context, array, 9222);
        }
    }
}
