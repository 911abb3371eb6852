package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's AdapterStatus.
 */
public interface AdapterStatus {
    enum State { NOT_READY, READY }

    State getInitializationState();
}
