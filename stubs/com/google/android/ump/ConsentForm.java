package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentForm.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
