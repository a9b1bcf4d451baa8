/*
 * Every check reduces to hasPermission on single permissions, combined by arePermissionsGranted;
 * the other checks and aliases only pick which array to test. The message getters only read string
 * resources and do not depend on the grant state.
 */
package com.miraria.globalmessenger.android_permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;

/**
 * The runtime permissions the app asks for, grouped by feature, with checks and the texts that
 * explain each group before it is requested.
 */
public final class PermissionUtils {

    /** Needed before the app starts: reading and writing shared files. */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** Voice call: the microphone. */
    public static final String[] CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    /** Video call: microphone and camera. */
    public static final String[] AV_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /** What the start asks for: the messenger service runs only once all of these are granted. */
    public static final String[] START_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /** Calls placed from a contact: microphone and phone. */
    public static final String[] ADV_PERMISSION = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE};

    private PermissionUtils() {
    }

    /**
     * A null context counts as not granted instead of failing; any result other than
     * PERMISSION_GRANTED, such as a denial, gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same result as hasPermission.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    /**
     * Same result as arePermissionsGranted.
     */
    public static boolean isPermissionGranted(Context context, String[] permissions) {
        return arePermissionsGranted(context, permissions);
    }

    /**
     * Stops at the first permission not granted; an empty array yields true, and a null array
     * throws NullPointerException. With RECORD_AUDIO granted and CAMERA denied, AV_PERMISSIONS
     * gives false after two checks.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) return false;
        }
        return true;
    }

    public static boolean hasRequiredPermissions(Context context) {
        return arePermissionsGranted(context, REQUIRED_PERMISSIONS);
    }

    /**
     * Ready means only that the storage pair is granted; the call and camera permissions are not
     * needed for this.
     */
    public static boolean isAppReady(Context context) {
        return hasRequiredPermissions(context);
    }

    public static boolean hasAllPermissionsGranted(Context context) {
        // REQUIRED_PERMISSIONS plus AV_PERMISSIONS cover the same four permissions as
        // START_PERMISSIONS, so this answers whether the start request was fully granted.
        return hasRequiredPermissions(context) && arePermissionsGranted(context, AV_PERMISSIONS);
    }

    public static boolean hasSipPermissions(Context context) {
        // Only the microphone is checked, matching CALL_PERMISSIONS.
        return arePermissionsGranted(context, CALL_PERMISSIONS);
    }

    /** Opens the app's page in the system settings, where denied permissions can be granted. */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // NEW_TASK is added so the settings screen opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static String getCameraPermissionMessage(Context context) {
        // Each getter resolves its string in the context's current locale.
        return context.getString(R.string.permission_message_camera);
    }

    public static String getCallPhonePermissionMessage(Context context) {
        return context.getString(R.string.permission_message_call_phone);
    }

    public static String getCallPermissionMessage(Context context) {
        return context.getString(R.string.permission_message_call);
    }

    public static String getAudioCallPermissionMessage(Context context) {
        // Returns the same text as getCallPermissionMessage; voice calls share the call message.
        return context.getString(R.string.permission_message_call);
    }

    public static String getVideoCallPermissionMessage(Context context) {
        return context.getString(R.string.permission_message_video_call);
    }
}
