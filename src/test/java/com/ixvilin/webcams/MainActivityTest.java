/*
 * Drives MainActivity under Robolectric against the test camera API and checks the camera table it
 * fills from /cameras/cameras.php: row text, paging on scroll, rows deduplicated by id, reloads
 * after filter changes, the drawer, back and menu actions, and the error dialog. setUp starts a
 * fresh API for each test, and TestSupport.launch builds the activity. Helpers wait on the table's
 * child count and the activity's loading flag rather than sleeping for fixed times. Filters live
 * in static fields on SearchActivity and AppConfig. Tests set them before launching or before a
 * pause and resume, and the resume makes MainActivity reload only when they changed.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cameraapi.CameraApiServer;

import com.sun.net.httpserver.HttpServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The running API server; its requests list holds each request path with its query and is used
     * to count list loads.
     */
    private CameraApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.startApi();
    }

    /**
     * Waits for at least one row and a finished load. It then clears the recorded started
     * activities so later assertions see only intents caused by the test's own actions.
     */
    private MainActivity launchAndWait() {
        MainActivity main = TestSupport.launch().get();
        waitForRows(main, 1);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static ViewGroup table(MainActivity main) {
        return main.findViewById(R.id.camera_table);
    }

    /**
     * Both conditions are needed because rows can already be present while the next page is still
     * loading.
     */
    private static void waitForRows(MainActivity main, int count) {
        TestSupport.waitUntil(() -> table(main).getChildCount() >= count && !main.loading);
    }

    /**
     * Path and query of the latest list request as TestSupport recorded it; tests read paging and
     * filter parameters from it.
     */
    private static String lastListQuery() {
        return TestSupport.lastRequest("/cameras/cameras.php");
    }

    /**
     * Counts every list request so far, which lets a test prove that a pause and resume issued no
     * new load.
     */
    private long listLoads() {
        return api.requests.stream().filter(r -> r.startsWith("/cameras/cameras.php")).count();
    }

    /**
     * Puts the table's last pixels at the bottom of the scroll view; the tests use this position
     * to make MainActivity request the next page.
     */
    private static void scrollToBottom(MainActivity main) {
        ScrollView scroll = main.findViewById(R.id.vertical_scroll);
        scroll.scrollTo(0, table(main).getHeight() - scroll.getHeight());
    }

    @Test
    public void firstPageShowsNameLikesLocationAndThumbnails() {
        SearchActivity.topLocal = true; // top local: most liked first
        MainActivity main = launchAndWait();

        List<String> rows = TestSupport.rows(main);
        assertEquals(50, rows.size());
        // Row text is the name, the likes count as formatCount renders it, then country and city.
        assertEquals("Berlin Harbor 29 | 22.7k likes | Germany, Berlin", rows.get(0));
        assertTrue(lastListQuery().contains("pos=0&len=50"));

        View first = table(main).getChildAt(0);
        ImageView thumbnail = first.findViewById(R.id.imgThumbnail);
        // Thumbnails load asynchronously, so the test waits for a drawable before checking that
        // the row's progress bar gave way to the image.
        TestSupport.waitUntil(() -> thumbnail.getDrawable() != null);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aCityAloneIsTheRowsLocation() throws Exception {
        // A separate fake server answers with one camera that has a city but no country, so the
        // location is the city alone. It is stopped in finally so that no later test is answered
        // by it.
        HttpServer fake = TestSupport.answering("{\"items\":[{\"id\":1,\"name\":\"Harbour\",\"last_snapshot\":\"\",\"thumbnail\":\"\",\"likes\":5,\"city\":\"Oslo\"}]}");
        try {
            assertEquals(List.of("Harbour | 5 likes | Oslo"), TestSupport.rows(launchAndWait()));
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPage() {
        SearchActivity.topLocal = true;
        MainActivity main = launchAndWait();

        scrollToBottom(main);
        // The second page adds 27 rows, 77 in all. The first row is unchanged because the page is
        // appended to the table rather than replacing it.
        waitForRows(main, 77);

        assertTrue(lastListQuery().contains("pos=50&len=50"));
        assertEquals(77, table(main).getChildCount());
        assertEquals("Berlin Harbor 29 | 22.7k likes | Germany, Berlin", TestSupport.rows(main).get(0));
    }

    @Test
    public void filtersChangedWhileAPageLoadsAreLoadedAfterIt() {
        MainActivity main = launchAndWait();
        scrollToBottom(main);
        // scrollToBottom has started the next page, so the filter change below happens while a
        // load is running.
        assertTrue(main.loading);
        SearchActivity.queryText = "oslo";
        // The pause and resume during that load must not be lost. The test waits for a new pos=0
        // query that carries the new search, then checks that every row matches it.
        main.onPause();
        main.onResume();
        TestSupport.waitUntil(() -> lastListQuery().contains("pos=0&len=50") && lastListQuery().contains("search=oslo") && !main.loading);
        assertTrue(TestSupport.rows(main).stream().allMatch(row -> row.contains("Oslo")));
    }

    /**
     * Copies the activity's current configuration and changes only the orientation, so
     * configurationChange sees a pure rotation.
     */
    private static Configuration turned(Activity activity, int orientation) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        return config;
    }

    @Test
    public void turningThePhoneKeepsTheRowsAndTheCameraBannerShowsOnlyInPortrait() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        waitForRows(main, 50);
        controller.configurationChange(turned(main, Configuration.ORIENTATION_LANDSCAPE));
        // assertSame shows MainActivity handles the rotation itself rather than being recreated,
        // which is why its 50 rows are still there.
        assertSame(main, controller.get());
        assertEquals(50, table(main).getChildCount());

        // CameraActivity is opened directly with a camera id. Its ad_container must hide in
        // landscape and show again in portrait, and the same banner view is checked after both
        // changes.
        Intent open = new Intent(main, CameraActivity.class).putExtra("camera_id", 1);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, open).setup();
        View banner = camera.get().findViewById(R.id.ad_container);
        camera.configurationChange(turned(camera.get(), Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(View.GONE, banner.getVisibility());
        camera.configurationChange(turned(camera.get(), Configuration.ORIENTATION_PORTRAIT));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void aRepeatedIdDoesNotAddARow() {
        MainActivity main = launchAndWait(); // random order: the next page repeats cameras
        scrollToBottom(main);
        // Waits for exactly one pos=50 request and the end of loading, so the table reflects both
        // pages.
        TestSupport.waitUntil(() -> api.requests.stream().filter(r -> r.contains("pos=50")).count() == 1 && !main.loading);

        Set<Integer> ids = new HashSet<>();
        // Each row's view id is its camera id, the same value a tap sends as camera_id. A failed
        // ids.add would mean a duplicate row.
        for (int i = 0; i < table(main).getChildCount(); i++)
            assertTrue(ids.add(table(main).getChildAt(i).getId()));
        // The table matches MainActivity.cameras one to one. Fewer than 100 rows proves some of
        // the second page's 50 cameras were dropped as repeats.
        assertEquals(MainActivity.cameras.size(), ids.size());
        assertTrue(ids.size() < 100);
    }

    @Test
    public void aFailedRequestShowsTheProblemDialogWhoseOkFinishes() {
        // With the API stopped and TestSupport.server cleared, the first list request fails and
        // must raise a dialog titled Problem whose neutral button finishes the activity.
        api.stop();
        TestSupport.server = null;
        MainActivity main = TestSupport.launch().get();
        TestSupport.waitUntil(() -> TestSupport.dialog("Problem") != null);

        TestSupport.dialog("Problem").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.waitUntil(main::isFinishing);
    }

    @Test
    public void tappingARowOpensTheCameraUnlessAPageIsLoading() {
        MainActivity main = launchAndWait();
        View row = table(main).getChildAt(3);

        TestSupport.tap(row);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the tapped row's view id as camera_id.
        assertEquals(row.getId(), started.getIntExtra("camera_id", -1));

        scrollToBottom(main); // the next page is loading: taps are ignored
        TestSupport.tap(row);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerItemsResetSearchOpenRandomAndAskToExit() {
        SearchActivity.queryText = "oslo";
        MainActivity main = launchAndWait();
        assertTrue(lastListQuery().contains("&search=oslo"));

        // Home clears SearchActivity.queryText and reloads without a search parameter.
        main.findViewById(R.id.nav_home).performClick();
        waitForRows(main, 50);
        assertFalse(lastListQuery().contains("search="));
        assertEquals("", SearchActivity.queryText);

        main.findViewById(R.id.nav_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Random sends the device id as device_uid, so an id is set before the tap.
        AppConfig.deviceId = "device-42";
        main.findViewById(R.id.nav_random).performClick();
        TestSupport.waitUntil(() -> lastListQuery().contains("device_uid=device-42") && !main.loading);
        assertTrue(table(main).getChildCount() > 0);

        // Exit asks for confirmation in an AlertDialog. Its negative button closes the dialog and
        // leaves the activity running.
        main.findViewById(R.id.nav_exit).performClick();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> !exit.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerElseAsksToExit() {
        MainActivity main = launchAndWait();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        android.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);

        // The toolbar's navigation button opens the drawer, and a full down and up pair of back
        // key events closes it again.
        TestSupport.navigationButton(toolbar).performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer closed, back shows the exit question instead of finishing.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", shadowOf(exit).getMessage().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void shareAndSearchMenuItems() {
        MainActivity main = launchAndWait();
        Menu menu = TestSupport.menu(main);
        // The search item is hidden with no filters set. It appears only after a country is chosen
        // and the activity resumes.
        assertFalse(menu.findItem(R.id.menu_search).isVisible());

        // Share goes through a chooser that wraps a text intent carrying the store link.
        menu.performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.ixvilin.webcams", share.getStringExtra(Intent.EXTRA_TEXT));

        SearchActivity.countrySelected = 3;
        main.onPause();
        main.onResume();
        // The item's visibility changes only after the resume, hence the wait.
        TestSupport.waitUntil(() -> TestSupport.menu(main).findItem(R.id.menu_search).isVisible());
        TestSupport.menu(main).performIdentifierAction(R.id.menu_search, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListQueryFollowsTheFiltersAndReloadsOnlyWhenTheyChange() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        waitForRows(main, 1);
        String query = lastListQuery();
        // Default query: random order, the mjpeg and mpeg protocols, and none of the filter
        // parameters.
        assertTrue(query.contains("&random&protocol=mjpeg%2Cmpeg"));
        assertFalse(query.matches(".*(search|country_id|category_id|top_local|device_uid).*"));

        SearchActivity.topLocal = true;
        SearchActivity.excludeMjpeg = true;
        SearchActivity.queryText = "rome";
        SearchActivity.countrySelected = 2;
        SearchActivity.categorySelected = 5;
        // With every filter set, top_local replaces random and excludeMjpeg leaves only mpeg.
        // Search, country and category then follow in that order.
        controller.pause().resume();
        TestSupport.waitUntil(() -> lastListQuery() != query && !main.loading);
        assertTrue(lastListQuery().endsWith("&top_local&protocol=mpeg&search=rome&country_id=2&category_id=5"));

        // In device-only mode with an id, the query carries device_uid, and search, country and
        // category no longer follow the protocol.
        SearchActivity.deviceCamerasOnly = true;
        AppConfig.deviceId = "abc";
        controller.pause().resume();
        TestSupport.waitUntil(() -> lastListQuery().contains("device_uid") && !main.loading);
        assertTrue(lastListQuery().endsWith("&device_uid=abc&protocol=mpeg"));

        long loads = listLoads();
        // With unchanged filters, a pause and resume must not add a list request.
        controller.pause().resume();
        TestSupport.waitUntil(() -> !main.loading);
        assertEquals(loads, listLoads());

        AppConfig.deviceId = null; // device mode without an id: random, then no reload
        controller.pause().resume();
        TestSupport.waitUntil(() -> !main.loading);
        assertTrue(lastListQuery().endsWith("&random&protocol=mpeg"));
        // The second resume, with the same null id, issues no load, so loads + 1 counts only the
        // random reload.
        controller.pause().resume();
        assertEquals(loads + 1, listLoads());
    }

    @Test
    public void formatCount() {
        // Counts below 1000 print unchanged. From 1000 on they print in thousands with one
        // decimal, dropped when it is zero: 12045 gives 12.0, shown as 12k, and 12345 gives 12.3k.
        MainActivity main = TestSupport.launch().get();
        assertEquals("999", main.formatCount(999));
        assertEquals("12k", main.formatCount(12045));
        assertEquals("12.3k", main.formatCount(12345));
    }
}
