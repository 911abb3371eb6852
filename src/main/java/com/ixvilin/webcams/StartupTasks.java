/*
 * Runs launch-time work for an activity: first the rate dialog check, then a request for
 * READ_PHONE_STATE if it is not yet granted. The request does not block, so run returns at once.
 * Until the permission is given, DeviceIdProvider's SecurityException path falls back to the
 * Android id.
 */
package com.ixvilin.webcams;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Work done once when the list screen is created: the rate dialog when it is due, and the
 * phone-state permission that the device id needs. The permission's answer reaches
 * MainActivity.onRequestPermissionsResult with request code 18.
 */
public abstract class StartupTasks {

    public static void run(Activity activity) {
        AppRateHelper.showRateDialogIfNeeded(activity);

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Asks only when the permission is not granted, so a later run after a grant shows no
            // prompt.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 18);
        }
    }
}
