package com.ixvilin.webcams;

import com.google.android.ump.ConsentInformation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide settings held in static fields. The class is abstract and has no instances.
 */
public abstract class AppConfig {

    public static String deviceId = null;
    public static Long lastUpdateTime = 0L;
    public static boolean adsEnabled = false;
    public static boolean debugMode = false;
    /**
     * null means premium status is unknown, which is different from false.
     */
    public static Boolean premium = null;
    public static String referrer = null;
    public static String versionName;
    public static String packageName;
    static final AtomicBoolean initialized = new AtomicBoolean(false);
    static boolean loggingEnabled = false;
    public static String userId = null;
    public static String sessionId = null;
    public static String authToken = null;
    public static String storeName = "google_play";

    static ConsentInformation billingClient = null;
}
