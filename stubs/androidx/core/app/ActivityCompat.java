package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for AndroidX Core's ActivityCompat: the platform's permission request.
 */
public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike AndroidX, this stub neither checks for null or empty permissions nor has a
        // fallback for old API levels.
        activity.requestPermissions(permissions, requestCode);
    }
}
