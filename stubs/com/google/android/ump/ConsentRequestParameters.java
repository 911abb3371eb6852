package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters: the stand-in's answers do
 * not depend on them.
 */
public class ConsentRequestParameters {

    public static class Builder {
        /**
         * Ignored here; the real builder keeps the debug settings.
         */
        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
