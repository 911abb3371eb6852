package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for the User Messaging Platform's ConsentDebugSettings: the stand-in always answers as
 * for the EEA, so the settings are not kept.
 */
public class ConsentDebugSettings {

    public static class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The argument is dropped; the real builder keeps it for debug requests.
         */
        public Builder setDebugGeography(int geography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String id) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
