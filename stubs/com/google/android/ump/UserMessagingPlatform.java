package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform (no consent service here). It answers as for a user
 * in the EEA: the consent information update succeeds, after which ads may be requested and
 * privacy options are required. The consent form and the privacy options form are plain dialogs
 * whose dismissal reports back. The state is kept in the app's preferences, as the real one does.
 */
public class UserMessagingPlatform {

    private static final String PREFERENCES = "ump_stand_in";

    public static ConsentInformation getConsentInformation(Context context) {
        SharedPreferences prefs = preferences(context);
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                // Always succeeds and never calls onFailure; the real update asks the consent
                // service and can fail.
                new Handler(Looper.getMainLooper()).post(() -> {
                    prefs.edit().putBoolean("updated", true).apply();
                    onSuccess.onConsentInfoUpdateSuccess();
                });
            }

            @Override
            public boolean canRequestAds() {
                // True after any update, whatever the user chose; the real answer depends on the
                // consent given.
                return prefs.getBoolean("updated", false);
            }

            @Override
            public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
                return canRequestAds() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
            }
        };
    }

    /** Shows the consent form once; later calls report back at once. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = preferences(activity);
        // Shown once per install; the real form shows whenever consent is still required.
        if (prefs.getBoolean("consent_shown", false)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
            return;
        }
        prefs.edit().putBoolean("consent_shown", true).apply();
        showForm(activity, "Consent", "This app asks for your consent to use your data for ads.", listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(activity, "Privacy options", "Manage your consent choices for ads.", listener);
    }

    private static void showForm(Activity activity, String title, String message, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
