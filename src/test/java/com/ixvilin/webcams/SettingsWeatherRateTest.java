/*
 * Tests how the settings screen's unit choice reaches the weather rows, how the weather screen is
 * built from the opened camera's forecast, when the rate-app dialog appears from the counters in
 * the "RateApp" preferences, and how the phone-state permission picks the device id that random
 * lists send. They run under Robolectric against the local camera API server, which setUp resets
 * before each test. The helpers work as a chain: openFirstCamera launches the list and opens its
 * first row, forecast fetches that camera's answer again to build the expected text, and weather()
 * opens a screen whose content comes from the camera left open, so openFirstCamera must run first.
 * The app's static fields carry state from step to step within a test, and startApi clears them
 * between tests.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.util.NetworkUtils;
import cameraapi.CameraApiServer;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsWeatherRateTest {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86400000, used to back-date the rate counter's
     * start.
     */
    private static final long DAY = 86400000L;
    /**
     * startApi hands back the same shared server each time with its request log emptied, so its
     * requests hold only what the current test sent.
     */
    private CameraApiServer api;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that static filters, units and ids left by an earlier test
        // cannot leak in.
        api = TestSupport.startApi();
    }

    /** Opens the list's first camera, most liked first, as a tap on its row does, and waits for its info. */
    private static CameraActivity openFirstCamera() {
        // Set before the launch so the list's first load already uses it; startApi sets it back to
        // false.
        SearchActivity.topLocal = true;
        MainActivity main = TestSupport.launch().get();
        ViewGroup table = main.findViewById(R.id.camera_table);
        // A tap before the rows exist and loading ends could hit an empty table or a row about to
        // be replaced.
        TestSupport.waitUntil(() -> table.getChildCount() > 0 && !main.loading);
        // Drops the intents started during the launch, so the next started activity read below is
        // the one the tap started.
        shadowOf(main).clearNextStartedActivities();
        TestSupport.tap(table.getChildAt(0));
        // Built from the intent the tap started, so it carries the camera_id extra that forecast()
        // reads.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> camera.infoLoaded);
        return camera;
    }

    /**
     * Built with no intent, it shows the camera opened last; with CameraActivity.cameraData null
     * it shows no rows, as the weather test checks.
     */
    private static WeatherActivity weather() {
        return Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    /** The forecast days of the stand-in's camera.php answer for the camera. */
    private static JSONArray forecast(CameraActivity camera) throws Exception {
        // A missing camera_id extra gives id 0. The fetch goes through the app's own NetworkUtils
        // with AES decoding, so the expected values come from the same decrypted answer that the
        // screen parses.
        String url = "https://api.camera-service.example/cameras/camera.php?id=" + camera.getIntent().getIntExtra("camera_id", 0);
        return new JSONObject(NetworkUtils.fetchContent(camera, url, NetworkUtils.ResponseFormat.AES)).getJSONArray("weather");
    }

    private static String dayAndDate(JSONObject day) throws Exception {
        // The pattern gives the full weekday, then the day number, the full month name and the
        // year in the default locale, joined by " | " exactly as row() joins the day and date text
        // views.
        return LocalDate.parse(day.getString("date")).format(DateTimeFormatter.ofPattern("EEEE | d MMMM yyyy", Locale.getDefault()));
    }

    private static String row(WeatherActivity weather, int i) {
        View row = ((ViewGroup) weather.findViewById(R.id.tableLayout)).getChildAt(i);
        // The " | " joins match the strings the tests build, so one assertEquals compares all five
        // cells.
        return TestSupport.text(row, R.id.dayOfWeekTextView) + " | " + TestSupport.text(row, R.id.dateTextView) + " | "
                + TestSupport.text(row, R.id.minTempTextView) + " | " + TestSupport.text(row, R.id.maxTempTextView) + " | "
                + TestSupport.text(row, R.id.windSpeedTextView);
    }

    @Test
    public void settingsChooseTheUnitsThatTheWeatherShows() throws Exception {
        MainActivity main = TestSupport.launch().get();
        main.findViewById(R.id.nav_settings).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Other activities started during the launch are skipped; if SettingsActivity never
        // started, the queue runs dry, getNextStartedActivity returns null and the loop throws
        // NullPointerException, failing the test.
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(SettingsActivity.class.getName()))
            started = shadowOf(main).getNextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // startApi set both units to empty strings, and with those the screen checks Fahrenheit
        // and mph.
        assertTrue(((RadioButton) settings.findViewById(R.id.fahrenheit)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.mph)).isChecked());
        ((RadioButton) settings.findViewById(R.id.celsius)).performClick();
        ((RadioButton) settings.findViewById(R.id.kmh)).performClick();
        // The clicks alone set the static units; no save step or closing of the screen is needed.
        assertEquals("c", WeatherActivity.temperatureUnit);
        assertEquals("kmh", WeatherActivity.windSpeedUnit);

        CameraActivity camera = openFirstCamera();
        JSONObject day = forecast(camera).getJSONObject(0);
        // Celsius and km/h show the answer's numbers unchanged, so the API gives its values in
        // those units.
        assertEquals(dayAndDate(day) + " | " + day.getInt("min_temp") + " °C | " + day.getInt("max_temp") + " °C | "
                + day.getInt("wind_speed") + " km/h", row(weather(), 0));

        // A fresh settings screen with no intent shows Celsius checked, so the choice outlives the
        // screen that made it.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.id.celsius, ((RadioGroup) again.findViewById(R.id.temperatureUnit)).getCheckedRadioButtonId());
    }

    @Test
    public void weatherShowsTheOpenedCamerasPlaceAndForecast() throws Exception {
        CameraActivity camera = openFirstCamera();
        camera.likeButton.performClick(); // the like's reply is read by the same loader
        // The button is enabled again once the like's reply has been handled.
        TestSupport.waitUntil(camera.likeButton::isEnabled);
        WeatherActivity weather = weather();
        JSONArray days = forecast(camera);
        // The first camera in the server's data, most liked first, is the one in Berlin.
        assertEquals("Berlin, Germany", weather.getTitle().toString());
        assertEquals(days.length(), ((ViewGroup) weather.findViewById(R.id.tableLayout)).getChildCount());
        JSONObject day = days.getJSONObject(0);
        // These are the default units: temperatures go through celsiusToFahrenheit, and wind is
        // divided by 1.609344 km per mile and cut off by the int cast, so 20 km/h becomes 12.43
        // and shows as 12 mph.
        assertEquals(dayAndDate(day) + " | " + WeatherActivity.celsiusToFahrenheit(day.getInt("min_temp")) + " °F | "
                + WeatherActivity.celsiusToFahrenheit(day.getInt("max_temp")) + " °F | "
                + (int) (day.getInt("wind_speed") / 1.609344) + " mph", row(weather, 0));

        View first = ((ViewGroup) weather.findViewById(R.id.tableLayout)).getChildAt(0);
        Animation arrow = first.findViewById(R.id.windDirectionImageView).getAnimation();
        // A 24 × 24 view and parent let the rotation's pivot resolve; the asserted points show
        // that it turns about the centre (12, 12).
        arrow.initialize(24, 24, 24, 24);
        Transformation turned = new Transformation();
        // Read one millisecond after the start, so the check passes only if the arrow is already
        // at its full angle by then.
        arrow.getTransformation(arrow.getStartTime() + 1, turned);
        // The top centre of the arrow; turned clockwise by θ about (12, 12) it lands at (12 + 12
        // sin θ, 12 − 12 cos θ), so at 90° it moves to (24, 12), the right edge.
        float[] point = {12, 0};
        turned.getMatrix().mapPoints(point); // the top of the arrow turns clockwise by the direction
        double direction = Math.toRadians(day.getInt("wind_direction"));
        assertEquals(12 + 12 * Math.sin(direction), point[0], 0.01);
        assertEquals(12 - 12 * Math.cos(direction), point[1], 0.01);

        ImageView icon = first.findViewById(R.id.imageView);
        // The icon's drawable arrives after the rows do, so the test waits for it.
        TestSupport.waitUntil(() -> icon.getDrawable() != null);
        assertEquals(View.VISIBLE, icon.getVisibility());

        weather.findViewById(R.id.linkTextView).performClick();
        // The attribution text starts a view intent for the weather provider's site.
        assertEquals("https://www.worldweatheronline.com/", shadowOf(weather).getNextStartedActivity().getDataString());

        Camera opened = CameraActivity.cameraData;
        CameraActivity.cameraData = null; // a new process brought back to the weather screen
        // The finally block puts the camera back even when building the screen throws.
        try {
            weather = Robolectric.buildActivity(WeatherActivity.class).create().start().resume().get();
        } finally {
            CameraActivity.cameraData = opened; // for the streams still running
        }
        // With no camera data the screen shows an empty table instead of failing.
        assertEquals(0, ((ViewGroup) weather.findViewById(R.id.tableLayout)).getChildCount());
    }

    @Test
    public void celsiusToFahrenheitRoundsToTheNearestDegree() {
        // 21.5 × 9 / 5 + 32 = 70.7, which rounds to 71 where cutting off would give 70; −40 is
        // where both scales meet, so it maps to itself.
        assertEquals(71, WeatherActivity.celsiusToFahrenheit(21.5f));
        assertEquals(-40, WeatherActivity.celsiusToFahrenheit(-40f));
    }

    private static SharedPreferences rate() {
        // The file that holds the rate dialog's counters: Launches, startTimestamp and isRated.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RateApp", Context.MODE_PRIVATE);
    }

    private static AlertDialog rateDialog() {
        // Null when no shown dialog has this title.
        return TestSupport.dialog("Rate this app");
    }

    /** The 10th launch: the earlier nine are counted, the first of them the given days ago. */
    private static MainActivity tenthLaunch(long daysAgo) {
        long now = System.currentTimeMillis();
        // Nine launches are stored, so the launch below counts as the tenth; a daysAgo of 8 puts
        // the start 8 × 86400000 = 691200000 ms back. commit writes at once, so the launch sees
        // the values.
        rate().edit().putLong("Launches", 9).putLong("startTimestamp", now - daysAgo * DAY).commit();
        return TestSupport.launch().get();
    }

    @Test
    public void theRateDialogShowsFromTheTenthLaunchAWeekAfterTheFirst() {
        // A first launch with empty preferences stores Launches = 1 and shows nothing.
        TestSupport.launch();
        assertEquals(1, rate().getLong("Launches", 0));
        assertNull(rateDialog());

        // Eight are stored, so the next launch is the ninth, still below the threshold.
        rate().edit().putLong("Launches", 8).commit();
        TestSupport.launch();
        assertNull(rateDialog()); // the 9th launch

        // Ten launches, but only six days since the first: still no dialog.
        tenthLaunch(6);
        assertNull(rateDialog());

        // Ten launches and eight days: the dialog shows.
        MainActivity main = tenthLaunch(8);
        AlertDialog dialog = rateDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the click's write, since it may land after the click returns.
        TestSupport.waitUntil(() -> rate().getBoolean("isRated", false));
        assertEquals("market://details?id=com.ixvilin.webcams", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Clears Robolectric's list of shown dialogs, so rateDialog cannot find the one already
        // answered.
        ShadowDialog.reset();
        tenthLaunch(30);
        assertNull(rateDialog()); // rated: never again
    }

    @Test
    public void laterResetsTheCountersAndNoStopsTheDialog() {
        tenthLaunch(8);
        // Later removes both counters, so the counting starts over.
        rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.waitUntil(() -> !rate().contains("Launches"));
        assertFalse(rate().contains("startTimestamp"));

        ShadowDialog.reset();
        tenthLaunch(8);
        // No marks the app as rated, which stops the dialog just as rating does.
        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> rate().getBoolean("isRated", false));
    }

    @Test
    public void thePhoneStatePermissionChoosesTheDeviceIdThatRandomSends() throws Exception {
        // Distinct values for ANDROID_ID and the telephony id show which of the two the app
        // picked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        MainActivity main = TestSupport.launch().get();
        // The launch itself asks for READ_PHONE_STATE alone, with request code 18.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(18, request.requestCode);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), List.of(request.requestedPermissions));

        // On denial the id falls back to ANDROID_ID.
        main.onRequestPermissionsResult(18, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("android-7", AppConfig.deviceId);

        // The grant goes into the shadow before the result is reported, so the telephony read that
        // follows is permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(18, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("356938035643809", AppConfig.deviceId);

        TestSupport.waitUntil(() -> !main.loading);
        main.findViewById(R.id.nav_random).performClick();
        // The & on each side makes device_uid match as a whole parameter, not as the start of a
        // longer value.
        TestSupport.waitUntil(() -> api.requests.stream().anyMatch(r -> r.contains("&device_uid=356938035643809&")) && !main.loading);
        assertTrue(((ViewGroup) main.findViewById(R.id.camera_table)).getChildCount() > 0);

        // a later start, in a fresh process, with the permission granted before: nothing is asked
        api = TestSupport.startApi();
        // startApi cleared AppConfig.deviceId, but the grant made above stays, so this launch asks
        // nothing.
        MainActivity later = TestSupport.launch().get();
        assertNull(shadowOf(later).getLastRequestedPermission());
        TestSupport.waitUntil(() -> !later.loading);
        later.findViewById(R.id.nav_random).performClick();
        // With no request made at this launch, the random list sends the ANDROID_ID value set
        // above.
        TestSupport.waitUntil(() -> api.requests.stream().anyMatch(r -> r.contains("&device_uid=android-7&")));
    }
}
