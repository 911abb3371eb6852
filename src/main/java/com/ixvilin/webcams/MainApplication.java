/*
 * Sets up process-wide services at startup (security provider and TLS context, analytics, the app
 * set id and Unity Ads) and runs app-open ads. It registers itself for activity callbacks, used
 * only to remember the last started activity, and as an observer of the process lifecycle. When
 * the process lifecycle reaches ON_START, it asks AppOpenAdManager to show an ad in that activity.
 * The manager's ad, loading, isShowing and loadTime fields are shared by its request, show and
 * ad-callback paths. A show with no fresh ad starts a load, so a later return to the foreground
 * can use that ad.
 */
package com.ixvilin.webcams;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.net.ssl.SSLContext;

/**
 * Tracks the last started activity and, when the whole process returns to the foreground, shows an
 * app-open ad in it if a fresh one is loaded.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private FirebaseAnalytics analytics;

    /**
     * Runs from the AppSet success listener, so AppConfig.userId is only set once that
     * asynchronous lookup succeeds.
     */
    private static void applyConfig(AppSetIdInfo data) {
        AppConfig.userId = data.getId();
    }

    private AppOpenAdManager adManager;

    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Updates the security provider through Play services, then builds a TLS 1.2 context. Any
        // of the listed failures is only logged, and startup continues.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments make JSSE use the default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            Log.e("___MainApplication", "Exception ", e);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Asynchronous; a failed lookup has no listener and leaves userId as it was.
        AppSet.getClient(getApplicationContext())
            .getAppSetIdInfo()
            .addOnSuccessListener(data -> applyConfig(data));

        IUnityAdsInitializationListener initializationListener = new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // unityAdsInitialized follows the outcome of Unity Ads initialization.
                AppConfig.unityAdsInitialized = true;
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                AppConfig.unityAdsInitialized = false;
            }
        };

        UnityAds.setDebugMode(AppConfig.debugMode);
        // Unity Ads test mode follows AppConfig.debugMode.
        UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", AppConfig.debugMode, initializationListener);

        registerActivityLifecycleCallbacks(this);
        // Process lifecycle ON_START fires when the app as a whole comes to the foreground, not on
        // each activity start.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        adManager = new AppOpenAdManager();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            builder.detectFileUriExposure();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // remembers the started activity unless an ad is showing
        if (!adManager.isShowing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }



    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Uses the activity last recorded by onActivityStarted.
        showAdIfReady(currentActivity);
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    private void showAdIfReady(Activity activity) {
        // Nothing here waits for the ad flow to end, so the callback is empty.
        adManager.show(activity, new OnFinishedListener() {
            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Called when the ad flow ends: when no fresh ad exists, or after the ad is dismissed or fails
     * to show. It is not called when show returns early because an ad is already showing.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Holds at most one app-open ad. loading prevents parallel requests, and isShowing blocks a
     * second show.
     */
    private class AppOpenAdManager {

        private AppOpenAd ad = null;
        private boolean loading = false;
        private boolean isShowing = false;
        /**
         * Milliseconds since the epoch of the last successful load; 0 before any load.
         */
        private long loadTime = 0;

        /* Check if an ad exists and was loaded less than four hours ago. */
        private boolean hasFreshAd() {
            // With no ad held, the null check alone decides; otherwise the ad must be under four
            // hours old.
            return ad != null && isFresh(4);
        }

        /* Request an ad unless one is loading or a fresh one is held. */
        private void requestAd(Context context) {
            if (!loading && !hasFreshAd()) {
                // Set before the asynchronous load, so another call while it runs does nothing;
                // both load callbacks clear it.
                loading = true;

                AdRequest adRequest = new AdRequest.Builder().build();
                AppOpenAd.load(
                        context, "YOUR_AD_UNIT_ID", adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                loading = false;
                            }

                            @Override
                            public void onAdLoaded(AppOpenAd appOpenAd) {
                                ad = appOpenAd;
                                loading = false;
                                // Stamps the time that isFresh measures the ad's age from.
                                loadTime = (new Date()).getTime();
                            }

                        });
            }
        }

        /**
         * For example, numHours 4 gives a limit of 14,400,000 ms; an ad loaded 14,340,000 ms ago
         * is fresh, but one loaded exactly 4 h ago is not.
         */
        private boolean isFresh(long numHours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        /**
         * Shows the ad if one isn't already showing; otherwise reports being finished
         * and requests a new ad.
         */
        public void show(final Activity activity, final OnFinishedListener listener) {
            if (isShowing)
                return;

            // Nothing is shown this time. The listener runs first, then a load starts with the
            // activity as its context.
            if (!hasFreshAd()) {
                listener.onFinished();
                requestAd(activity);
                return;
            }

            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad makes hasFreshAd false, so the same ad is not shown twice,
                    // and requestAd loads the next one.
                    ad = null;
                    isShowing = false;
                    listener.onFinished();
                    requestAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    ad = null;
                    isShowing = false;
                    listener.onFinished();
                    requestAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {

                }

            });

            // Set before ad.show, so any show call before a callback clears it returns early, and
            // onActivityStarted stops recording activities meanwhile.
            isShowing = true;
            ad.show(activity);
        }

    }
}
