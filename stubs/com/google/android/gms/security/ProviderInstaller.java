package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Stand-in for Google Play services' ProviderInstaller: the JVM's security providers are current,
 * so there is nothing to install here.
 */
public class ProviderInstaller {
    /**
     * Does nothing and never throws; the real one updates the security provider.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
