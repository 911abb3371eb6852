/*
 * Shared helpers for the Robolectric tests. startApi starts the local camera API server once per
 * run, points the app at it through the webcams.api system property and resets the app's static
 * state. answering points that property at a throwaway server instead, so the next startApi must
 * set it back. launch goes through the splash screen to the list screen and records each list, so
 * that the next startApi can let its pending loads finish first. waitUntil drives the paused main
 * looper while background work runs, and the other helpers read rows, dialogs, toolbars and text
 * out of the view trees.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cameraapi.CameraApiServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The camera API stand-in, the app's static state reset, and waiting on the main looper. */
final class TestSupport {

    /**
     * Null until the first startApi, then shared by every test in the run.
     */
    static CameraApiServer server;
    /**
     * List screens launched since the last startApi; drained and cleared there.
     */
    private static final List<MainActivity> launched = new ArrayList<>();

    private TestSupport() {
    }

    /** Starts the stand-in once, points the app at it and resets the app's static state. */
    static CameraApiServer startApi() throws Exception {
        // Pages that the last test's lists still load land now, before its filters are reset.
        long end = System.currentTimeMillis() + 3000;
        // One three-second budget covers all recorded screens, and screens that are finishing are
        // skipped. Each round advances the looper 20 ms and sleeps 20 ms of real time, so fetches
        // on other threads can finish and post back.
        for (MainActivity main : launched)
            while (main.loading && !main.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        launched.clear();
        if (server == null)
            server = CameraApiServer.start(0, "stubs/cameraapi/cameras.tsv");
        // Emptied rather than restarted, so lastRequest and the tests see only this test's
        // traffic.
        server.requests.clear();
        server.stats.clear();
        // Set on every call because answering() points the property elsewhere.
        System.setProperty("webcams.api", server.baseUrl());
        AppConfig.deviceId = null;
        AppConfig.mobileAdsReady = null;
        AppConfig.adsEnabled = false;
        AppConfig.initialized.set(false);
        AppConfig.unityAdsInitialized = false;
        AppConfig.packageName = null;
        SearchActivity.queryText = "";
        SearchActivity.countrySelected = 0;
        SearchActivity.countryLabel = null;
        SearchActivity.categorySelected = 0;
        SearchActivity.categoryLabel = null;
        SearchActivity.excludeMjpeg = false;
        SearchActivity.topLocal = false;
        SearchActivity.deviceCamerasOnly = false;
        SearchActivity.lastSearchKey = "";
        MainActivity.unityAdReady = false;
        // The weather tests show that empty units make the settings screen check Fahrenheit and
        // mph.
        WeatherActivity.temperatureUnit = "";
        WeatherActivity.windSpeedUnit = "";
        return server;
    }

    /** Points the app at a server that answers every request with this body, encrypted as the API's are. */
    static HttpServer answering(String body) throws Exception {
        return answering(query -> body);
    }

    /** The same, with the body for each request's query; requests are answered side by side. */
    static HttpServer answering(Function<String, String> body) throws Exception {
        // Listens on loopback only, on any free port; a backlog of 0 leaves the queue length to
        // the system default.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool answers requests side by side, so one slow body does not hold up the
        // others.
        fake.setExecutor(Executors.newCachedThreadPool());
        fake.createContext("/", exchange -> {
            // For a request without a query, String.valueOf passes the text "null" to the
            // function.
            byte[] bytes = CameraApiServer.encrypt(body.apply(String.valueOf(exchange.getRequestURI().getQuery())).getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        System.setProperty("webcams.api", "http://localhost:" + fake.getAddress().getPort());
        // The caller stops this server; startApi points the app away from it but never stops it.
        return fake;
    }

    /** The newest request to the stand-in whose path starts so. */
    static String lastRequest(String path) {
        String last = null;
        // Every match replaces the last one, so the latest logged match wins; null when no request
        // starts with the path.
        for (String request : server.requests)
            if (request.startsWith(path))
                last = request;
        return last;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        // The condition is checked only after a 20 ms looper advance, so even a condition that
        // already holds costs one step.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            // Fails with "timed out" once ten seconds have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from its launcher intent and returns the list screen it hands over to. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixvilin.webcams");
        // The splash gets the real launcher intent, and the intent it starts next is the one the
        // list screen is built from.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Recorded so that the next startApi waits for this screen's loads.
        launched.add(main.get());
        return main;
    }

    /** The list's rows as "name | likes | location". */
    static List<String> rows(MainActivity activity) {
        ViewGroup table = activity.findViewById(R.id.camera_table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            rows.add(text(row, R.id.txtCam) + " | " + text(row, R.id.txtLiked) + " | " + text(row, R.id.txtLocation));
        }
        return rows;
    }

    /** A shown dialog with this title, or null. */
    static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                return (AlertDialog) dialog;
        return null;
    }

    /** A finger put down and lifted on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at (5, 5), 50 ms apart, well inside the long-press timeout, so the view
        // treats it as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The options menu that the activity's toolbar or action bar shows. */
    static Menu menu(Activity activity) {
        // Throws NullPointerException when the window holds no Toolbar.
        return findToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Searches depth first in child order and returns the first framework Toolbar found; the
     * androidx.appcompat Toolbar here counts, since it extends that class.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The toolbar's navigation button. */
    static View navigationButton(Toolbar toolbar) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the views whose content description is the navigation description; get(0) throws
        // when none match.
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    static String text(View root, int id) {
        // Throws when the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
