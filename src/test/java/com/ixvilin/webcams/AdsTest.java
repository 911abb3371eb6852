/*
 * Robolectric tests of the ad flow against a local camera API server started before each test.
 * They cover consent and ads initialisation, the banners on the list and camera screens, the promo
 * banner, interstitial and Unity timing by resume count, the app-open ad and the privacy menu.
 * Background work is awaited with TestSupport.waitUntil, and statistics are checked by searching
 * the queries the server recorded. The helpers field and set reach private members through
 * reflection.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cameraapi.CameraApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private CameraApiServer api;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test gives each one its own stats list to search.
        api = TestSupport.startApi();
    }

    /** The full screen "Ad" dialogs shown so far. */
    private static long adsShown() {
        // Counts the dialogs that are not AlertDialogs and whose content view's first child is a
        // TextView, which leaves out the consent and privacy alerts. Earlier dialogs stay in the
        // shown list, so tests compare counts before and after an action.
        return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof android.app.AlertDialog)
                && d.findViewById(android.R.id.content) != null
                && ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof TextView).count();
    }

    private boolean statSent(String fragment) {
        // Matches a substring of any recorded stats query, so a fragment can match anywhere in the
        // URL, including the app parameters.
        return api.stats.stream().anyMatch(s -> s.contains(fragment));
    }

    @Test
    public void consentThenAdsInitThenBannerOnTheList() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        View promo = main.findViewById(R.id.promoBanner);
        ViewGroup banner = main.findViewById(R.id.admobBanner);
        // The promo banner is visible from launch, before any ad is ready.
        assertEquals(View.VISIBLE, promo.getVisibility());

        TestSupport.waitUntil(() -> TestSupport.dialog("Consent") != null);
        // Ads are not initialised while the consent dialog is still open.
        assertNull(AppConfig.mobileAdsReady);
        TestSupport.dialog("Consent").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> Boolean.TRUE.equals(AppConfig.mobileAdsReady));

        // A pause and resume is what makes the list build the AdMob banner once ads are ready.
        controller.pause().resume();
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The promo banner is hidden only later and asynchronously, hence the wait.
        TestSupport.waitUntil(() -> promo.getVisibility() == View.GONE);

        banner.getChildAt(0).performClick();
        // The content is the URL-encoded banner unit id, with '<' and '>' sent as %3C and %3E, and
        // the network is the lowercased enum name.
        TestSupport.waitUntil(() -> statSent("event=click&network=admob&content=%3CADMOB_BANNER_AD_UNIT_ID%3E"));
    }

    @Test
    public void thePromoBannerOpensTheStoreAndSendsTheManualClick() {
        MainActivity main = TestSupport.launch().get();
        // Clears the activities started during launch, so the next one read is the store intent.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.promoBanner).performClick();

        Intent store = shadowOf(main).getNextStartedActivity();
        // The click opens a market URI pinned to the store package and, separately, reports a
        // click for the manual network.
        assertEquals("market://launch?id=video.downloader.all.freedownload", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        TestSupport.waitUntil(() -> statSent("event=click&network=manual&content=video_downloader"));
    }

    @Test
    public void interstitialsLoadOnTheSixthAndSixteenthResumeAndShowOnTheNext() {
        // Ads are marked ready before launch, so this test needs no consent click.
        AppConfig.mobileAdsReady = true;
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        TestSupport.waitUntil(() -> AppConfig.unityAdsInitialized); // Unity Ads initialized
        // The launch is resume 1, and this loop performs resumes 2 to 6 with no interstitial yet.
        // The one requested on the sixth arrives asynchronously.
        for (int resume = 2; resume <= 6; resume++) {
            assertNull(main.interstitialAd);
            controller.pause().resume();
        }
        TestSupport.waitUntil(() -> main.interstitialAd != null);

        long shown = adsShown();
        // Resume 7 shows the loaded interstitial as exactly one new dialog, after which the
        // reference is cleared.
        controller.pause().resume();
        assertEquals(shown + 1, adsShown());
        TestSupport.waitUntil(() -> main.interstitialAd == null);

        // Resumes 8 to 16 leave the Unity ad not ready. It becomes ready after the sixteenth, and
        // the seventeenth resume shows it and clears the flag.
        for (int resume = 8; resume <= 16; resume++) {
            assertFalse(MainActivity.unityAdReady);
            controller.pause().resume();
        }
        TestSupport.waitUntil(() -> MainActivity.unityAdReady);
        controller.pause().resume();
        assertFalse(MainActivity.unityAdReady);
    }

    @Test
    public void theCameraScreenShowsItsBannerWithTheControls() {
        AppConfig.mobileAdsReady = true;
        MainActivity main = TestSupport.launch().get();
        Intent open = new Intent(main, CameraActivity.class).putExtra("camera_id", 2);
        // Camera 2 is opened the way a list tap does, with its id in the camera_id extra.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        ViewGroup ads = camera.findViewById(R.id.ad_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ads.getVisibility());

        camera.findViewById(R.id.hideControlsButton).performClick();
        // The banner container hides and shows together with the controls.
        assertEquals(View.GONE, ads.getVisibility());
        camera.showControls();
        assertEquals(View.VISIBLE, ads.getVisibility());

        ads.getChildAt(0).performClick();
        // A camera-screen click sends the encoded unit id, where '/' becomes %2F. Only the network
        // and content parts are matched.
        TestSupport.waitUntil(() -> statSent("network=admob&content=ca-app-pub-XXXXXXXXXXXXXXXX%2FXXXXXXXXXX"));
    }

    @Test
    public void theAppOpenAdShowsWhenTheAppComesBackToTheForeground() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // MainActivity is built from the intent the splash screen started, and then the splash is
        // destroyed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.pause().stop().destroy();
        TestSupport.waitUntil(() -> true); // the first ad loads

        long shown = adsShown();
        // Stopping and restarting the activity counts as leaving and returning to the foreground.
        // It must show exactly one app-open ad synchronously, with no wait.
        main.pause().stop();
        main.restart().start().resume();
        assertEquals(shown + 1, adsShown());
    }

    @Test
    public void thePrivacyItemShowsWhilePrivacyOptionsAreRequiredAndOpensTheForm() {
        MainActivity main = TestSupport.launch().get();
        TestSupport.waitUntil(() -> TestSupport.dialog("Consent") != null);
        TestSupport.dialog("Consent").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The privacy item becomes visible only after consent has been given.
        TestSupport.waitUntil(() -> TestSupport.menu(main).findItem(R.id.menu_privacy).isVisible());

        TestSupport.menu(main).performIdentifierAction(R.id.menu_privacy, 0);
        // Choosing the item opens a dialog titled Privacy options.
        assertNotNull(TestSupport.dialog("Privacy options"));
    }

    @Test
    public void updateAdsReadyNeedsOneReadyAdapter() throws Exception {
        // updateAdsReady is not public and is static, hence the reflection and the null receiver.
        Method update = MainActivity.class.getDeclaredMethod("updateAdsReady", InitializationStatus.class);
        update.setAccessible(true);
        Map<String, AdapterStatus> adapters = new LinkedHashMap<>();
        adapters.put("a", () -> AdapterStatus.State.NOT_READY);
        // The lambda returns the same live map, so the adapter added later is seen by the second
        // call.
        update.invoke(null, (InitializationStatus) () -> adapters);
        // A single adapter that is not ready leaves the flag false. Once one adapter is READY the
        // flag becomes true, whatever the others report.
        assertEquals(false, AppConfig.mobileAdsReady);
        adapters.put("b", () -> AdapterStatus.State.READY);
        update.invoke(null, (InitializationStatus) () -> adapters);
        assertEquals(true, AppConfig.mobileAdsReady);
    }

    @Test
    public void updateAdsWithAdsEnabledHidesTheContainerAndBuildsNoBanner() {
        // With adsEnabled also true, the list shows no banner at all: the container is gone and
        // has no children.
        AppConfig.mobileAdsReady = true;
        AppConfig.adsEnabled = true;
        MainActivity main = TestSupport.launch().get();
        ViewGroup banner = main.findViewById(R.id.admobBanner);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    /**
     * Finds only fields declared on the object's own class. An inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Has the same lookup rule as field, and writes the value into the field.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void theAppOpenAdManagerShowsOnlyAFreshAdOneAtATime() throws Exception {
        MainActivity main = TestSupport.launch().get();
        TestSupport.waitUntil(() -> true);
        // The app-open manager is held in the application's adManager field, and its private
        // members are driven directly.
        Object manager = field(RuntimeEnvironment.getApplication(), "adManager");
        Method hasFreshAd = manager.getClass().getDeclaredMethod("hasFreshAd");
        hasFreshAd.setAccessible(true);
        Method show = manager.getClass().getDeclaredMethod("show", android.app.Activity.class, MainApplication.OnFinishedListener.class);
        show.setAccessible(true);
        Object ad = field(manager, "ad");
        assertNotNull(ad);

        set(manager, "loadTime", System.currentTimeMillis() - 3 * 3600000L);
        // An ad loaded three hours ago counts as fresh and one loaded five hours ago as stale, so
        // the limit lies between the two.
        assertEquals(true, hasFreshAd.invoke(manager));
        set(manager, "loadTime", System.currentTimeMillis() - 5 * 3600000L);
        assertEquals(false, hasFreshAd.invoke(manager));
        set(manager, "ad", null);
        set(manager, "loadTime", System.currentTimeMillis());
        // A recent load time is not enough without an ad.
        assertEquals(false, hasFreshAd.invoke(manager));

        set(manager, "ad", ad);
        long shown = adsShown();
        int[] finished = {0};
        MainApplication.OnFinishedListener listener = () -> finished[0]++;
        // The listener counts completions. Although show is called twice, only one dialog may
        // appear.
        show.invoke(manager, main, listener);
        show.invoke(manager, main, listener); // one is showing: nothing happens
        assertEquals(shown + 1, adsShown());
        // The listener runs for the ad that did show.
        TestSupport.waitUntil(() -> finished[0] == 1);
    }
}
