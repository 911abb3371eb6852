/*
 * Holds app-wide settings as public or package-level static fields on an abstract class, so
 * callers read and write them directly without an instance; only the initialized flag is atomic.
 */
package com.ixvilin.webcams;

import com.google.android.ump.ConsentInformation;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppConfig {

    public static String deviceId = null;
    public static Long versionCode = 0L;
    public static boolean adsEnabled = false;
    public static boolean debugMode = false;
    /**
     * Whether MobileAds has an adapter ready; null until its initialization is complete, which is
     * different from false.
     */
    public static Boolean mobileAdsReady = null;
    public static String adMobAppId = null;
    public static String versionName;
    public static String packageName;
    /**
     * Atomic so that a compare-and-set can let exactly one caller claim a one-time setup.
     */
    static final AtomicBoolean initialized = new AtomicBoolean(false);
    static boolean unityAdsInitialized = false;
    public static String userId = null;
    public static String sdkVersion = null;
    public static String osVersion = null;
    public static String storeName = "google_play";

    static ConsentInformation consentInformation = null;
}
