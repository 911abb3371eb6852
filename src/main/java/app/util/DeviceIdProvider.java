/*
 * Supplies a device identifier string. It prefers the telephony id and falls back to the
 * Settings.Secure Android id, with an empty string as the last resort, so callers can concatenate
 * the result into a query without a null check.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The ids that device mode sends as device_uid. Neither method returns null.
 */
public abstract class DeviceIdProvider {

    /** The Settings.Secure Android id, or "" where there is none. */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from Settings becomes "", so a query built from it carries an empty value rather
        // than the text null.
        return id == null ? "" : id;
    }

    /** The telephony device id where the platform gives it, else the Android id. */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service is handled the same way as a missing id.
            String id = telephony == null ? null : telephony.getDeviceId();
            // An empty id is rejected as well as null, and both fall through to the Android id.
            if (id != null && id.length() > 0) {
                return id;
            }
        } catch (SecurityException e) {
            // Without the phone-state permission the call throws. The failure is logged and the
            // Android id is used instead.
            Log.e("___DeviceIdProvider", "getDeviceId", e);
        }
        return getAndroidId(context);
    }
}
