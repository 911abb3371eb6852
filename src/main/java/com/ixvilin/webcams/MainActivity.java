/*
 * Shows a scrolling table of cameras fetched page by page from a web API, and manages consent, ads
 * and navigation around it. loadCameras builds a query from the static filters in SearchActivity
 * and downloads on a background thread. It fills the shared static cameras map under the lock from
 * getLock, then adds rows on the UI thread. Rows whose camera has not yet asked for a thumbnail
 * post a ThumbnailRequest to uiHandler, which fetches the image on another thread and puts it into
 * the row at the recorded index if that row still carries the camera's id. onResume and the drawer
 * call refreshIfSearchChanged, which restarts at offset 0 when the filters differ from the last
 * loaded set, and scrolling to the bottom requests the next page; ads start only once the consent
 * check allows them.
 */
package com.ixvilin.webcams;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import app.util.AdStatsTracker;
import app.util.DeviceIdProvider;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ScrollListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Number of cameras asked for per request; the first page and every further page use this
     * size.
     */
    int pageSize = 50;
    VIScrollView scrollView;
    ProgressBar progressBar;
    /**
     * Key of the last scroll event seen by onScrollChanged, used to drop repeated identical
     * events.
     */
    String lastScrollState = "";
    /**
     * Set while a page request is in flight so that loadCameras and refreshIfSearchChanged do
     * nothing; addCameras clears it on the UI thread.
     */
    boolean loading = false;
    /**
     * Carries a fetched thumbnail from the loader thread back to the UI thread, with the camera id
     * and row index it was requested for; id 0 and position -1 are the unassigned defaults.
     */
    public static class ThumbnailResult
    {
        public Drawable drawable = null;
        public int cameraId = 0;
        public int position = -1;
    }
    /**
     * Message payload sent to uiHandler: which camera needs a thumbnail and the row index in
     * cameraTable its row was added at.
     */
    public static class ThumbnailRequest {
        public int cameraId = 0;
        public int position = -1;
    }

    TableLayout cameraTable;
    /**
     * Cameras keyed by id in first-insertion order, and that order is what addCameras uses to map
     * entries to row indexes. It is written on the loader thread, so access from other threads
     * goes through getLock. Being static, it outlives this activity instance.
     */
    public static Map<Integer, Camera> cameras = new LinkedHashMap<>();
    private static final Object mutex = new Object(); // Mutex to protect cameras data.

    /**
     * The blocks in this class that read or change cameras from a worker thread, or from the UI
     * thread while workers may run, synchronize on this object.
     */
    static Object getLock() { return mutex; }

    private void initAds() {
        // getAndSet lets only the first caller through. onCreate and the consent callback can both
        // reach here, and because AppConfig.initialized is static, MobileAds.initialize runs at
        // most once per process.
        if (AppConfig.initialized.getAndSet(true))
            return;

        // In debug builds the listed hashed devices are registered as test devices before
        // initialization, so requests from them get test ads.
        if (AppConfig.debugMode) {
            List<String> testDeviceIds = new ArrayList<String>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add("5C71F0DFEA5F34C0529289F7A6CB3E3A");
            testDeviceIds.add("B6E611E39CE57E7C927BEED21E1BBA03");
            testDeviceIds.add("4A2385E6329E49575754B96A161D57CB");

            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        // The callback runs when initialization finishes and records whether any adapter is
        // usable; updateAds reads that flag.
        MobileAds.initialize(this, initializationStatus -> {
            updateAdsReady(initializationStatus);

        });
    }

    /**
     * mobileAdsReady ends up true if at least one adapter reports READY and false otherwise. For example,
     * one NOT_READY and one READY adapter gives true.
     */
    private static void updateAdsReady(InitializationStatus initializationStatus)
    {
        // Reset first so that an empty adapter map leaves the flag false instead of a stale value.
        AppConfig.mobileAdsReady = false;
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            AdapterStatus status = entry.getValue();
            switch (status.getInitializationState()) {
                case NOT_READY:
                    break;
                case READY:
                {
                    AppConfig.mobileAdsReady = true;
                    break;
                }
            }
        }
    }

    // <editor-fold>
    // LOAD CAMERAS
    private void requestConsent() {
        // Shows the consent form only when the platform says one is needed; the callback runs once
        // the form is done or was not needed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, (FormError e) -> { onConsentLoaded(e); });
    }

    private void onConsentLoaded(FormError e) {
        // Ads start here only if the gathered consent allows requests, and initAds ignores the
        // call if onCreate already started them. The privacy menu item is refreshed when privacy
        // options are required.
        if (AppConfig.consentInformation.canRequestAds())
            initAds();

        // Consent has been gathered.
        if (isConsentRequired())
            updateMenu();
    }

    private static void onConsentIgnored(FormError e)
    {
    }

    /**
     * Finishes the activity, then kills the process and exits the VM, so no static state such as
     * cameras, filters or ad flags carries into the next launch.
     */
    private void onExitConfirmed(DialogInterface dialog, int which)
    {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private static void onExitCancelled(DialogInterface dialog, int which)
    {
    }

    private static void onPrivacyFormDismissed(FormError e)
    {
    }

    /**
     * Loads len cameras starting at offset pos; pos 0 means a fresh list, so the table and map are
     * emptied first. A call made while a load is running is dropped, not queued. The UI stays
     * disabled until addCameras or restoreScroll re-enables it.
     */
    private void loadCameras(int pos, int len) {
        if (loading)
            return;
        loading = true;
        // Disabling the table also blocks taps, because onCameraTouch opens a camera only while
        // cameraTable is enabled.
        scrollView.setEnabled(false);
        cameraTable.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);

        if (pos == 0) {
            cameraTable.removeAllViews();
            // Emptying the map under the lock also makes running thumbnail threads skip their
            // fetch and drop their result, since both check for an empty map.
            synchronized(getLock()) {
                cameras.clear();
            }
        }

        String url =
                "https://api.cameras.example/cameras/cameras.php?pos=" + pos + "&len=" + len;

        url += "&" + NetworkUtils.buildAppParams(this);
        // One listing mode is added: device_uid when device-only mode has a device id, top_local
        // for the local top list, otherwise random. Device-only mode with a null device id falls
        // through to random.
        if (SearchActivity.deviceCamerasOnly && AppConfig.deviceId != null)
            url += "&device_uid=" + NetworkUtils.urlEncode(AppConfig.deviceId);
        else if (!SearchActivity.deviceCamerasOnly && SearchActivity.topLocal) {
            url += "&top_local";
        } else {
            url += "&random";
        }

        // excludeMjpeg narrows the protocol filter to mpeg alone; otherwise both protocols go as
        // one comma-joined, URL-encoded value.
        if (SearchActivity.excludeMjpeg)
            url += "&protocol=" + NetworkUtils.urlEncode("mpeg");
        else
            url += "&protocol=" + NetworkUtils.urlEncode("mjpeg,mpeg");

        // Text, country and category filters are left out in device-only mode; a country or
        // category id of 0 or less adds no filter.
        if (!SearchActivity.deviceCamerasOnly && !SearchActivity.queryText.isEmpty())
            url += "&search=" + NetworkUtils.urlEncode(SearchActivity.queryText);
        if (!SearchActivity.deviceCamerasOnly && SearchActivity.countrySelected > 0)
            url += "&country_id=" + SearchActivity.countrySelected;
        if (!SearchActivity.deviceCamerasOnly && SearchActivity.categorySelected > 0)
            url += "&category_id=" + SearchActivity.categorySelected;

        // Final copy of the finished URL so the anonymous thread below can capture it.
        final String requestUrl = url;
        new Thread() {
            public void run() {
                try {
                    // Runs off the UI thread; the response is requested in the AES format and
                    // returned as text.
                    String data = NetworkUtils.fetchContent(MainActivity.this, requestUrl, NetworkUtils.ResponseFormat.AES);

                    // A null or empty response is treated as fatal: the dialog's OK button
                    // finishes the activity.
                    if (data == null || data.length() == 0) {
                        runOnUiThread(() -> showExitDialog());
                        return;
                    }

                    synchronized (getLock()) {
                        // The map size before parsing is the index of the first new entry, which
                        // addCameras uses to skip cameras that already have rows. Example: with 50
                        // shown and 50 more returned, pos is 50 and the first 50 keys are skipped.
                        int pos = cameras.size();

                        try {
                            // An item whose id is already in the map replaces that entry in place
                            // and keeps its old position, so the map can grow by fewer entries
                            // than the page returned.
                            JSONObject jData = new JSONObject(data);
                            JSONArray jsonArray = jData.getJSONArray("items");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);

                                // id, name, last_snapshot, thumbnail and likes are required; a
                                // missing one throws and ends the loop, keeping the items parsed
                                // before it. city, country and category default to empty strings.
                                Camera camera = new Camera();
                                camera.id = jObj.getInt("id");
                                camera.name = jObj.getString("name");
                                camera.lastSnapshot = jObj.getString("last_snapshot");
                                camera.thumbnail = jObj.getString("thumbnail");

                                camera.likes = jObj.getInt("likes");

                                camera.city = "";
                                if (jObj.has("city"))
                                    camera.city = jObj.getString("city");

                                camera.country = "";
                                if (jObj.has("country"))
                                    camera.country = jObj.getString("country");

                                camera.category = "";
                                if (jObj.has("category"))
                                    camera.category = jObj.getString("category");

                                cameras.put(camera.id, camera);
                            }
                        } catch (Exception e) {
                            // Parse errors are only logged, and addCameras still runs, so cameras
                            // parsed before the error still get rows.
                            Log.e("___MainActivity", "Exception", e);
                        }

                        // Posted while the lock is held, but addCameras itself runs later on the
                        // UI thread, after the lock is released.
                        runOnUiThread(() -> addCameras(pos));
                    }
                } catch (Exception e) {
                    // Failures outside parsing, such as the fetch throwing, show the load error
                    // dialog, whose button finishes the activity.
                    runOnUiThread(() -> showLoadErrorDialog());

                    Log.e("___MainActivity", "Exception", e);
                }
            }

            private void exitOnOk(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }

            // Shown when the server returns nothing; OK finishes the activity through exitOnOk.
            private void showExitDialog() {
                // Show loading failure message and exiting application.

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                // Setting Dialog Title
                alertDialog.setTitle(R.string.problem_retrieving_cam_data_title);

                // Setting Dialog Message
                alertDialog.setMessage(R.string.problem_retrieving_cam_data_message);

                alertDialog.setNeutralButton(
                        R.string.ok, (dialog, which) -> { exitOnOk(dialog, which); });

                // Showing Alert Message
                alertDialog.show();
            }

            // Opens CameraActivity for the touched camera on finger up or outside touch, passing
            // its id as camera_id. Returning false leaves the touch unconsumed, so the row still
            // gets its normal press handling.
            private boolean onCameraTouch(Camera camera, View v, MotionEvent event)
            {
                int action = event.getAction() & MotionEvent.ACTION_MASK;

                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (cameraTable.isEnabled()) {
                            Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                            intent.putExtra("camera_id", camera.id);
                            startActivity(intent);
                        }
                        break;
                }
                return false;
            }
            // Nudges the scroll 20 pixels after a further page arrives so the view moves off the
            // bottom edge into the new rows, then hides the spinner and unlocks the UI.
            private void restoreScroll()
            {
                scrollView.smoothScrollBy(0, 20);
                progressBar.setVisibility(View.GONE);
                scrollView.setEnabled(true);
                cameraTable.setEnabled(true);
            }

            // Builds rows for cameras from map index pos onward. cnt starts at the current child
            // count, the index the next added row will get, and is stored in each thumbnail
            // request so the result can find its row later.
            private void addCameras(int pos)
            {
                int cnt = cameraTable.getChildCount();

                int i = 0;

                // Walks keys in insertion order and skips the first pos, which already have rows.
                for (Integer camera_id: cameras.keySet()) {
                    if (i < pos) {
                        i++;
                        continue;
                    }
                    i++;

                    Camera camera = cameras.get(camera_id);
                    // A null entry advances cnt without adding a row.
                    if (camera == null) {
                        cnt++;
                        continue;
                    }

                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ConstraintLayout row = (ConstraintLayout)inflater.inflate(R.layout.vi_camera, null);

                    row.setClickable(true);
                    row.setFocusable(true);
                    // The row id is the camera id; setThumbnail compares it to drop a thumbnail
                    // whose row index now holds a different camera.
                    row.setId(camera.id);
                    row.setOnTouchListener((View v, MotionEvent event) -> onCameraTouch(camera, v, event));

                    TextView nameText = row.findViewById(R.id.txtCam);
                    nameText.setText(camera.name);

                    TextView likesText = row.findViewById(R.id.txtLiked);
                    // Likes go through formatCount, so 2500 likes shows as "2.5k" followed by the
                    // localized likes word.
                    likesText.setText(formatCount(camera.likes) + " " + getResources().getString(R.string.likes));

                    TextView locationText = row.findViewById(R.id.txtLocation);
                    locationText.setText("");
                    // Location shows the country alone, country and city joined by a comma, or the
                    // city alone when the country is empty. Example: country "France" and city
                    // "Lyon" give "France, Lyon"; an empty country with city "Lyon" gives "Lyon".
                    if (camera.country != null) {
                        locationText.setText(camera.country);

                        if (camera.city != null && camera.city.length() > 0)
                            locationText.setText(camera.country.length() > 0 ? camera.country + ", " + camera.city : camera.city);
                    }

                    row.setBackgroundColor(Color.WHITE);

                    // The flag lives on the Camera object, so a camera asks for one thumbnail in
                    // its lifetime; a reload from offset 0 parses new Camera objects, which ask
                    // again.
                    if (!camera.thumbnailRequested) {
                        camera.thumbnailRequested = true;

                        // The request goes through uiHandler on the main looper, so handleMessage
                        // runs after this loop has added the row at index cnt.
                        final Message msg = Message.obtain();

                        ThumbnailRequest t = new ThumbnailRequest();
                        t.cameraId = camera.id;
                        t.position = cnt;

                        msg.obj = t;
                        msg.setTarget(uiHandler);
                        msg.sendToTarget();
                    }

                    cameraTable.addView(row);
                    cnt++;
                }

                // A later page that added cameras restores the scroll through a posted
                // restoreScroll; the first page, or a page that added nothing, unlocks the UI
                // directly. Example: pos 50 with size 100 nudges the scroll, while pos 50 with
                // size 50 does not.
                if (pos > 0 && pos < cameras.size()) {
                    scrollView.postDelayed(() -> restoreScroll(), 0);
                } else {
                    progressBar.setVisibility(View.GONE);
                    scrollView.setEnabled(true);
                    cameraTable.setEnabled(true);
                }

                // Cleared here on the success path, before the refresh posted below checks it.
                loading = false;
                // Filters changed while this page loaded are loaded now, after restoreScroll.
                scrollView.postDelayed(() -> refreshIfSearchChanged(), 0);
            }

            private void exitOnCancel(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }

            // Shown when the fetch throws; like showExitDialog, its single button finishes the
            // activity.
            private void showLoadErrorDialog() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                // Setting Dialog Title
                alertDialog.setTitle(R.string.problem_retrieving_cam_data_title);

                // Setting Dialog Message
                alertDialog.setMessage(R.string.problem_retrieving_cam_data_message);

                alertDialog.setNeutralButton(
                        R.string.ok, (dialog, which) -> { exitOnCancel(dialog, which); });

                // Showing Alert Message
                alertDialog.show();
            }
        }.start();
    }

    /**
     * The search parameters are joined into one key, and the list reloads from offset 0 only when
     * the key changes. In device mode without a device id the key is null. While a page is loading
     * the key is left as it is, and addCameras has this called again once the page is in.
     */
    private void refreshIfSearchChanged() {
        // Pipe-joined filter values; for example an empty query, country 3, category 0 and three
        // false flags give "|3|0|false|false|false".
        String searchKey = SearchActivity.queryText + "|" + SearchActivity.countrySelected + "|" + SearchActivity.categorySelected + "|" +
                SearchActivity.deviceCamerasOnly + "|" + SearchActivity.topLocal + "|" + SearchActivity.excludeMjpeg;

        // In device mode the device id is the search key.
        if (SearchActivity.deviceCamerasOnly)
            searchKey = AppConfig.deviceId;

        // Objects.equals lets either key be null without throwing; two null keys count as equal,
        // so no reload starts.
        if (!loading && !Objects.equals(SearchActivity.lastSearchKey, searchKey)) {
            SearchActivity.lastSearchKey = searchKey;
            loadCameras(0, pageSize);
        }

    }
    // </editor-fold>

    // <editor-fold>

    // Google Ads
    LinearLayout adContainer;
    /**
     * Fallback promotion shown when no banner is available; tapping it opens a store listing.
     */
    LinearLayout promoBanner;

    /**
     * Loaded AdMob interstitial waiting to be shown. The full-screen callbacks set it back to null
     * once it is shown, dismissed or fails to show, so a loaded ad is shown at most once.
     */
    public InterstitialAd interstitialAd;
    AdView bannerAd;

    private final String unityPlacementId = "Interstitial_Android";
    /**
     * Set by unityLoadListener once a Unity interstitial has loaded; onResume shows it and clears
     * the flag. Static, so it carries across activity instances.
     */
    static boolean unityAdReady = false;
    /**
     * Counts updateAds calls made after Unity Ads is initialized; a load starts when it equals 15.
     */
    int unityLoadCount = 0;

    private final String interstitialAdUnitId = "<ADMOB_INTERSTITIAL_AD_UNIT_ID>";
    /**
     * Counts updateAds calls made after the Mobile Ads SDK is ready; an interstitial load starts
     * when it equals 5.
     */
    int interstitialShowCount = 0;

    private final String bannerAdUnitId = "<ADMOB_BANNER_AD_UNIT_ID>";

    /**
     * Called from every onResume. When AppConfig.adsEnabled is true the ad container is hidden and
     * the method returns. Otherwise it resumes the banner, shows a waiting interstitial, may start
     * interstitial loads, and builds the banner once.
     */
    private void updateAds()
    {
        if (AppConfig.adsEnabled) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        adContainer.setVisibility(View.VISIBLE);

        if (bannerAd != null) {
            bannerAd.resume();
        }

        // Shows an interstitial loaded during an earlier resume; a load started further down in
        // this call can only be shown on a later resume.
        if (interstitialAd != null) {
            // Show a loaded interstitial ad.
            interstitialAd.show(this);
        }

        if (AppConfig.unityAdsInitialized) {
            // The counter starts at 0 and only grows, so the load starts once per activity
            // instance, on the 16th counted call.
            if (unityLoadCount == 15) {
                // Load Unity interstitial ad.
                UnityAds.load(unityPlacementId, unityLoadListener);
            }
            unityLoadCount++;
        }

        // mobileAdsReady is a nullable Boolean that stays null until initialization reports, so
        // the null check avoids unboxing null.
        if (AppConfig.mobileAdsReady != null && AppConfig.mobileAdsReady) {
            // As with Unity, this fires once per instance, on the 6th counted call, because the
            // counter increments after the check.
            if (interstitialShowCount == 5) {
                // Load AdMob interstitial ad.
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, interstitialAdUnitId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd ob) {
                                interstitialAd = ob;
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        interstitialAd = null;
                                    }
                                    @Override
                                    public void onAdClicked() {
                                        AdStatsTracker.sendStats(MainActivity.this.getApplicationContext(), "click", AdStatsTracker.AdNetwork.ADMOB, interstitialAdUnitId);
                                    }
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        interstitialAd = null;
                                    }


                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        interstitialAd = null;
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                interstitialAd = null;
                            }


                        }
                );
            }
            interstitialShowCount++;
        }

        // The banner is built once per activity and reused, and onDestroy releases it. If ads are
        // not ready and no banner exists yet, the promotion is shown instead.
        if (AppConfig.mobileAdsReady != null && AppConfig.mobileAdsReady && bannerAd == null) {
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(bannerAdUnitId);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // A failed banner load brings the promotion back; a successful load hides it.
                    promoBanner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded() {
                    promoBanner.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    AdStatsTracker.sendStats(MainActivity.this.getApplicationContext(), "click", AdStatsTracker.AdNetwork.ADMOB, bannerAdUnitId);
                }
            });

            adContainer.addView(bannerAd);

            // Hidden while the first banner request is pending.
            promoBanner.setVisibility(View.GONE);

            AdRequest adRequest = new AdRequest.Builder().build();
            // Anchored adaptive size for the current orientation, computed from the screen width.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, AdStatsTracker.getScreenWidth(this));
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(adRequest);

            // The ad height is in dp; multiplying by density and rounding up gives pixels.
            // Example: 50 dp at density 2.75 is 137.5, so the container gets 138 px.
            float scale = getResources().getDisplayMetrics().density;
            int adHeight = (int)Math.ceil(adSize.getHeight() * scale);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, adHeight);
            adContainer.setLayoutParams(layoutParams);
        } else if (bannerAd == null) {
            promoBanner.setVisibility(View.VISIBLE);
        }
    }

    private final IUnityAdsShowListener unityShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            // Clicks on the Unity ad are reported to the stats tracker with the placement id.
            AdStatsTracker.sendStats(MainActivity.this.getApplicationContext(), "click", AdStatsTracker.AdNetwork.UNITY, placementId);
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        }
    };
    /**
     * Load results only set the ready flag; the ad is shown from onResume.
     */
    private final IUnityAdsLoadListener unityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            unityAdReady = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            unityAdReady = false;
        }
    };
    // </editor-fold>

    Menu optionsMenu = null;

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Home resets every filter except excludeMjpeg and Random switches to device cameras; both
        // then call refreshIfSearchChanged, which reloads only if the key changed. Search turns
        // device mode off before opening SearchActivity. Every choice closes the drawer and
        // reports the item handled.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            SearchActivity.countrySelected = 0;
            SearchActivity.countryLabel = getResources().getString(R.string.any_location);
            SearchActivity.deviceCamerasOnly = false;
            SearchActivity.topLocal = false;
            SearchActivity.queryText = "";
            SearchActivity.categorySelected = 0;
            SearchActivity.categoryLabel = getResources().getString(R.string.any_category);
            refreshIfSearchChanged();
        } else if (id == R.id.nav_search) {
            SearchActivity.deviceCamerasOnly = false;
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_random) {
            SearchActivity.deviceCamerasOnly = true;
            refreshIfSearchChanged();
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            // Same exit confirmation as the back button: Yes finishes and kills the process, No
            // does nothing.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

            // Setting Dialog Title
            alertDialog.setTitle(R.string.exit_title);

            // Setting Dialog Message
            alertDialog.setMessage(R.string.exit_message);

            alertDialog.setPositiveButton(
                    R.string.yes, (dialog, which) -> { onExitConfirmed(dialog, which); });
            alertDialog.setNegativeButton(
                    R.string.no, (dialog, which) -> { onExitCancelled(dialog, which); });

            // Showing Alert Message
            alertDialog.show();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Shortens counts to thousands with a "k". Below 1000 the number is shown as is. When the
     * hundreds digit is 0 the thousands are floored, so 12040 becomes "12k"; otherwise one decimal
     * is kept, so 2500 becomes "2.5k".
     */
    String formatCount(long count)
    {
        if (count < 1000)
            return "" + count;
        else if ((count % 1000) < 100)
            return (long)Math.floor((float)count / 1000.0f) + "k";

        String formattedString = String.format(Locale.getDefault(), "%.1f", (float)count / 1000.0f);
        // Locales that format the decimal with a comma would give "2,5"; the replacement turns
        // that into "2.5".
        formattedString = formattedString.replace(",", ".");
        return formattedString + "k";
    }

    // <editor-fold>
    // Consent form

    public boolean isConsentRequired() {
        // True when the consent platform says a privacy options entry point must be offered;
        // updateMenu uses it to show the privacy menu item.
        return AppConfig.consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }
    // </editor-fold>

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles ThumbnailRequest messages on the main thread; each message starts its own worker
     * thread to download the image and posts the result back with runOnUiThread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            MainActivity.ThumbnailRequest request = (MainActivity.ThumbnailRequest)msg.obj;

            synchronized (getLock()) {
                final Camera camera = cameras.get(request.cameraId);
                // The camera may be gone if the list was reloaded after the request was sent.
                if (camera == null)
                    return;

                // Load the thumbnail in the background.
                new Thread() {
                    // Runs on the UI thread. The index saved at request time may now hold another
                    // camera or no row, so the result is applied only when the row there has the
                    // requested camera id. A null drawable still clears the image and hides the
                    // row spinner.
                    private void setThumbnail(MainActivity.ThumbnailResult res)
                    {
                        // Also make sure row is still valid.
                        synchronized (getLock()) {
                            // An empty map means a reload cleared the table, so the result is
                            // dropped.
                            if (cameras.size() == 0)
                                return;
                            ConstraintLayout row = (ConstraintLayout) cameraTable.getChildAt(res.position);
                            if (row != null) {
                                if (row.getId() == res.cameraId) {
                                    ImageView img = row.findViewById(R.id.imgThumbnail);
                                    img.setImageDrawable(res.drawable);
                                    img.setVisibility(View.VISIBLE);

                                    res.drawable = null;

                                    ProgressBar progressBarThumbnail = row.findViewById(R.id.progressBar);
                                    progressBarThumbnail.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    public void run() {
                        MainActivity.ThumbnailResult result = new MainActivity.ThumbnailResult();

                        try {
                            result.cameraId = camera.id;
                            result.position = request.position;

                            boolean valid = true;
                            // Skip loading when the camera list has been cleared.
                            synchronized (getLock()) {
                                // A cleared map means the list was reset; the fetch is skipped and
                                // the result carries id 0 and no drawable.
                                if (cameras.size() == 0) {
                                    result.cameraId = 0;
                                    result.drawable = null;
                                    valid = false;
                                }
                            }

                            if (valid)
                                result.drawable = NetworkUtils.fetchDrawable(camera.thumbnail);
                        } catch (Exception e) {
                            // Any failure leaves a null drawable, which still reaches
                            // setThumbnail.
                            result.drawable = null;
                        }
                        runOnUiThread(() -> setThumbnail(result));
                    }
                }.start();
            }
        }
    };

    // <editor-fold>
    // AndroidBase
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the window, back handling, app metadata in AppConfig, drawer, views, promotion
        // banner and consent check. The camera list is requested later by refreshIfSearchChanged
        // from onResume, when the filter key differs from the last loaded one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Back closes an open drawer first; otherwise it asks before quitting, and Yes ends the
        // process like the drawer's exit item.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            private void exitConfirmed(DialogInterface dialog, int which)
            {
                MainActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
            private static void exitCancelled(DialogInterface dialog, int which)
            {
            }
            @Override
            public void handleOnBackPressed() {
                // If the drawer is open, close it.
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    // Otherwise, ask the user what to do.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                    // Setting Dialog Title
                    alertDialog.setTitle(R.string.exit_title);

                    // Setting Dialog Message
                    alertDialog.setMessage(R.string.exit_message);

                    alertDialog.setPositiveButton(
                            R.string.yes, (dialog, which) -> { exitConfirmed(dialog, which); });
                    alertDialog.setNegativeButton(
                            R.string.no, (dialog, which) -> { exitCancelled(dialog, which); });

                    // Showing Alert Message
                    alertDialog.show();
                }
            }
        });

        // Filled only if unset, so the value set by an earlier activity instance is kept.
        if (AppConfig.packageName == null)
            AppConfig.packageName = getApplicationContext().getPackageName();

        // Set application version name and code.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConfig.versionName = packageInfo.versionName;
            // A null version name is stored as an empty string.
            if (AppConfig.versionName == null)
                AppConfig.versionName = "";
            // getLongVersionCode exists from API 28 (P); older devices read the int versionCode
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AppConfig.versionCode = packageInfo.getLongVersionCode();
            } else {
                AppConfig.versionCode = (long) packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("___MainActivity", "onCreate e " + e);
        }

        // Get device ID, falling back to the second source when the first one is unavailable.
        if (AppConfig.deviceId == null)  {
            // The Android ID is tried first, and DeviceIdProvider.getDeviceId only when that
            // returns null; onRequestPermissionsResult can replace the value later.
            AppConfig.deviceId = DeviceIdProvider.getAndroidId(this);
            if (AppConfig.deviceId == null) {
                AppConfig.deviceId = DeviceIdProvider.getDeviceId(this);
            }
        }

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data, which throws the
            // NullPointerException caught below and leaves adMobAppId unchanged.
            AppConfig.adMobAppId = ai.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("___MainActivity", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("___MainActivity", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        AppConfig.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

        AppConfig.osVersion = Build.VERSION.RELEASE;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        cameraTable = findViewById(R.id.camera_table);
        scrollView = findViewById(R.id.vertical_scroll);
        scrollView.setScrollViewListener(this);

        progressBar = findViewById(R.id.progressBar);

        StartupTasks.run(this);


        adContainer = findViewById(R.id.admobBanner);
        promoBanner = findViewById(R.id.promoBanner);
        promoBanner.setVisibility(View.GONE);
        // Tries the store app through a market link restricted to its package, and reports the
        // click only when that start succeeds. If starting it throws, for example when no store
        // app can handle it, the web listing opens instead.
        promoBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://launch").buildUpon()
                            .appendQueryParameter("id", "video.downloader.all.freedownload").build()
                    );
                    intent.setPackage("com.android.vending");
                    startActivity(intent);

                    String adContentURL = "video_downloader";
                    AdStatsTracker.sendStats(getApplicationContext(), "click", AdStatsTracker.AdNetwork.MANUAL, adContentURL);
                } catch (Exception e) {
                    Log.e("___MainActivity", "Exception", e);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=video.downloader.all.freedownload"));
                    startActivity(intent);
                }
            }
        });

// <editor-fold>
        {
            // Consent form

            // Create a ConsentRequestParameters object.

            ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();

            // In debug builds the consent check treats the device as located in the EEA and
            // registers test devices, so the form can be tried out.
            if (AppConfig.debugMode) {
                String deviceId = "5C71F0DFEA5F34C0529289F7A6CB3E3A";

                ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId(deviceId)
                        .addTestDeviceHashedId("B6E611E39CE57E7C927BEED21E1BBA03")
                        .addTestDeviceHashedId("4A2385E6329E49575754B96A161D57CB")
                        .build();

                builder.setConsentDebugSettings(debugSettings);
            }
            ConsentRequestParameters params = builder.build();

            AppConfig.consentInformation = UserMessagingPlatform.getConsentInformation(this);

            // The update runs asynchronously: success leads to requestConsent and the form,
            // failure is ignored. The canRequestAds check below uses consent stored from an
            // earlier session, so ads can start without waiting; initAds' guard stops a second
            // start from onConsentLoaded.
            AppConfig.consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> { requestConsent(); },
                (FormError formError) -> { onConsentIgnored(formError); });

            // Check if you can initialize the Mobile Ads SDK in parallel
            // while checking for updated consent.
            if (AppConfig.consentInformation.canRequestAds()) {
                // Consent has already been gathered.
                initAds();
            }
        }
// </editor-fold>
    }

    /**
     * Inflates the menu and keeps a reference for updateMenu. The search item is visible only when
     * some filter is set: a country or category, excluded MJPEG, the local top list, or query
     * text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cameras, menu);

        optionsMenu = menu;

        try {
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            searchItem.setVisible(
                    SearchActivity.countrySelected != 0 || SearchActivity.categorySelected != 0 || SearchActivity.excludeMjpeg || SearchActivity.topLocal || SearchActivity.queryText.length() != 0);
        } catch (Exception e) {
            Log.e("___MainActivity", "onCreateOptionsMenu", e);
        }

        updateMenu();

        return true;
    }

    @Override
    public void onDestroy() {
        // Destroy an AdView before the activity is destroyed.
        if (bannerAd != null) {
            // Removes the banner from the container before destroying it, and clears the field so
            // updateAds would build a new one.
            adContainer.removeView(bannerAd);
            bannerAd.destroy();
            bannerAd = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // For request code 18, a grant switches to DeviceIdProvider.getDeviceId and a denial
            // or empty result falls back to the Android ID.
            case 18:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AppConfig.deviceId = DeviceIdProvider.getDeviceId(this);
                } else {
                    AppConfig.deviceId = DeviceIdProvider.getAndroidId(this);
                }
                break;
        }
    }

    @Override
    public void onScrollChanged(VIScrollView scrollView, int l, int t, int oldl, int oldt) {
        // Events are keyed by old and new offsets, so the same event arriving twice triggers one
        // check.
        String scrollState = oldl + "|" + oldt + "|" + l + "|" + t;

        if (lastScrollState.equals(scrollState))
            return;

        lastScrollState = scrollState;

        // The bottom is reached when the offset equals table height minus view height, e.g. 5000
        // minus 1800 at t 3200. The next page starts at the map size, and loadCameras ignores the
        // call while a page is loading; an empty table never loads more from here.
        if (cameraTable.getHeight() - scrollView.getHeight() == t &&
            cameraTable.getChildCount() > 0) {
            loadCameras(cameras.size(), pageSize);
        }
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Order matters: the menu is rebuilt to reflect filters changed in SearchActivity, then
        // the filters are compared and maybe reloaded, then ads are updated.
        super.onResume();

        invalidateOptionsMenu();

        updateMenu();

        refreshIfSearchChanged();

        updateAds();

        // A Unity ad loaded earlier is shown on this resume, and the flag is cleared so it is
        // shown once.
        if (unityAdReady) {
            UnityAds.show(this, unityPlacementId, new UnityAdsShowOptions(), unityShowListener);
            unityAdReady = false;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_share) {
            // Shares a store link built from the package name through the system chooser.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            String subject = getResources().getString(R.string.share_subject);

            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + AppConfig.packageName);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_title)));
            return true;
        } else if (id == R.id.menu_search) {
            SearchActivity.deviceCamerasOnly = false;
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_privacy) {
            // Opens the consent platform's privacy options form; the dismissal result is ignored.
            UserMessagingPlatform.showPrivacyOptionsForm(this, (FormError formError) -> { onPrivacyFormDismissed(formError); });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the privacy item only when consent options are required; does nothing until
     * onCreateOptionsMenu has stored the menu.
     */
    void updateMenu()
    {
        try {
            if (optionsMenu != null) {
                    MenuItem privacyItem = optionsMenu.findItem(R.id.menu_privacy);
                    privacyItem.setVisible(isConsentRequired());
            }
        } catch (Exception e) {
            Log.e("___MainActivity", "updateMenu", e);
        }
    }
// </editor-fold>
}
