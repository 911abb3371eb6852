/*
 * Tests SearchActivity, CountryActivity and CategoryActivity against the test camera API.
 * SearchActivity edits static filter fields that MainActivity's next load uses. CountryActivity
 * and CategoryActivity list items with counts fetched for the current filters, and write the
 * tapped choice back to SearchActivity. Helpers treat an enabled item_list as the sign that a list
 * screen's rows are in. They deliver taps as real touch sequences through the window.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
    }

    /**
     * Each row reads as the name and the count text joined by a space, so an empty count leaves a
     * trailing space, as in All countries.
     */
    private static List<String> items(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.item_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            items.add(TestSupport.text(list.getChildAt(i), R.id.name) + " " + TestSupport.text(list.getChildAt(i), R.id.count));
        return items;
    }

    /** A touch on the view, dispatched from the window as a finger's would be. */
    private static void touch(View view) {
        // Window coordinates plus 5 px land just inside the view's top-left corner. Down, move and
        // up at that one point make up a tap.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0));
    }

    private static <T extends Activity> T openAndWait(Class<T> screen) {
        return waitForRows(Robolectric.buildActivity(screen).setup()).get();
    }

    private static <T extends Activity> ActivityController<T> waitForRows(ActivityController<T> screen) {
        // The list stays disabled until the rows are shown, as the last test shows when no answer
        // comes.
        TestSupport.waitUntil(() -> screen.get().findViewById(R.id.item_list).isEnabled());
        return screen;
    }

    /** Stops and starts the screen again, as a return to it does, and waits for its rows. */
    private static <T extends Activity> T restartAndWait(ActivityController<T> screen) {
        // Disabling the list first makes the wait below depend on the restart's own reload rather
        // than on rows already shown.
        screen.get().findViewById(R.id.item_list).setEnabled(false);
        return waitForRows(screen.pause().stop().restart().resume()).get();
    }

    @Test
    public void searchScreenSetsTheFiltersThatTheListReloadsWith() {
        ActivityController<MainActivity> list = TestSupport.launch();
        // MainActivity's first load must finish before the filters are changed.
        TestSupport.waitUntil(() -> !list.get().loading);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Switch protocol = search.findViewById(R.id.filterSwitch1);
        // filterSwitch1 sets excludeMjpeg and filterSwitch2 sets topLocal, which the expected
        // query below shows as protocol=mpeg and top_local.
        protocol.setChecked(true);
        ((Switch) search.findViewById(R.id.filterSwitch2)).setChecked(true);
        SearchActivity.countrySelected = 2;
        SearchActivity.countryLabel = "Italy";
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("rome", true);
        assertTrue(search.isFinishing());

        list.pause().resume();
        TestSupport.waitUntil(() -> TestSupport.lastRequest("/cameras/cameras.php").contains("search=rome") && !list.get().loading);
        assertTrue(TestSupport.lastRequest("/cameras/cameras.php").endsWith("&top_local&protocol=mpeg&search=rome&country_id=2"));
        assertEquals("Rome Harbor 2 | 15.8k likes | Italy, Rome", TestSupport.rows(list.get()).get(0));
    }

    @Test
    public void chosenFiltersShowInPinkAndClearFiltersResetsThem() {
        SearchActivity.categorySelected = 4;
        SearchActivity.categoryLabel = "Traffic";
        SearchActivity.excludeMjpeg = true;
        SearchActivity.queryText = "oslo";
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView country = search.findViewById(R.id.countryValue);
        TextView category = search.findViewById(R.id.categoryValue);
        assertEquals("Traffic", category.getText().toString());
        // A chosen category shows its label in pink, while the unchosen country stays black.
        assertEquals(Color.parseColor("#ffe91e63"), category.getCurrentTextColor());
        assertEquals(Color.BLACK, country.getCurrentTextColor());
        assertTrue(((Switch) search.findViewById(R.id.filterSwitch1)).isChecked());
        assertEquals("oslo", ((SearchView) search.findViewById(R.id.searchView)).getQuery().toString());

        // Clear filters resets the static fields and the screen's views together.
        TestSupport.menu(search).performIdentifierAction(R.id.clearFilters, 0);
        assertEquals(0, SearchActivity.categorySelected);
        assertEquals("", SearchActivity.queryText);
        assertFalse(SearchActivity.excludeMjpeg);
        assertEquals("Category", category.getText().toString());
        assertEquals(Color.BLACK, category.getCurrentTextColor());
        assertFalse(((Switch) search.findViewById(R.id.filterSwitch1)).isChecked());

        TestSupport.menu(search).performIdentifierAction(R.id.searchCamera, 0);
        assertTrue(search.isFinishing());
    }

    @Test
    public void aTouchOnTheCountryRowStartsTheCountryScreenOnce() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        touch(search.findViewById(R.id.country));
        // One touch must start CountryActivity exactly once; a second read of the next started
        // activity returns null.
        assertEquals(CountryActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        touch(search.findViewById(R.id.category));
        assertEquals(CategoryActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countriesWithCountsForTheFiltersAndATapChoosesOne() {
        // Country counts are fetched for the other filters, here the category.
        SearchActivity.categorySelected = 2;
        CountryActivity countries = restartAndWait(waitForRows(Robolectric.buildActivity(CountryActivity.class).setup())); // the rows again, not twice

        // With excludeMjpeg off, the country request lists all three protocols along with the
        // category.
        assertTrue(TestSupport.lastRequest("/cameras/countries.php").contains("&category_id=2&protocol=mjpeg%2Cmpeg%2Crtsp"));
        List<String> items = items(countries);
        // The first item is All countries with no count, and the test API yields 9 items in all.
        assertEquals("All countries ", items.get(0));
        assertTrue(items.contains("Japan (2)"));
        assertEquals(9, items.size());

        ViewGroup list = countries.findViewById(R.id.item_list);
        // Tapping Japan stores id 3 and the label without its count, then finishes the screen.
        touch(list.getChildAt(items.indexOf("Japan (2)")));
        assertEquals(3, SearchActivity.countrySelected);
        assertEquals("Japan", SearchActivity.countryLabel);
        assertTrue(countries.isFinishing());
    }

    @Test
    public void categoriesWithCountsForTheFiltersAndATapChoosesOne() {
        SearchActivity.countrySelected = 3;
        SearchActivity.excludeMjpeg = true;
        SearchActivity.queryText = "tokyo";
        CategoryActivity categories = restartAndWait(waitForRows(Robolectric.buildActivity(CategoryActivity.class).setup())); // the rows again, not twice

        // With excludeMjpeg on, the category request sends rtsp and mpeg together with the country
        // and search.
        assertTrue(TestSupport.lastRequest("/cameras/categories.php").contains("&country_id=3&search=tokyo&protocol=rtsp%2Cmpeg"));
        List<String> items = items(categories);
        assertEquals("All categories ", items.get(0));
        assertEquals(3, items.size());

        touch(((ViewGroup) categories.findViewById(R.id.item_list)).getChildAt(1));
        // The label is stored without the count. The item text is rebuilt from the label plus the
        // number taken from its parentheses.
        assertEquals(items.get(1), SearchActivity.categoryLabel + " (" + items.get(1).replaceAll(".*\\((\\d+)\\)", "$1") + ")");
        assertTrue(SearchActivity.categorySelected > 0);
        assertTrue(categories.isFinishing());
    }

    @Test
    public void aRepeatedIdKeepsItsFirstPlaceAndAnUnparsableAnswerStillShowsAll() throws Exception {
        // Country id 2 appears twice: the later name and count take the first entry's place, and a
        // zero count shows no number.
        HttpServer fake = TestSupport.answering("{\"items\":[{\"id\":2,\"name\":\"Italy\",\"count\":3},"
                + "{\"id\":1,\"name\":\"Norway\",\"count\":0},{\"id\":2,\"name\":\"Italia\",\"count\":4}]}");
        try {
            assertEquals(List.of("All countries ", "Italia (4)", "Norway "), items(openAndWait(CountryActivity.class)));
        } finally {
            fake.stop(0);
        }
        // An answer that is not JSON still shows the All entry alone.
        fake = TestSupport.answering("not json");
        try {
            assertEquals(List.of("All categories "), items(openAndWait(CategoryActivity.class)));
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void noAnswerLeavesTheListDisabledWithItsProgressBar() throws Exception {
        // The webcams.api property points the screen at port 1 on localhost, where the request
        // gets no answer.
        System.setProperty("webcams.api", "http://localhost:1");
        CountryActivity countries = Robolectric.buildActivity(CountryActivity.class).setup().get();
        // The sleep gives the request time to fail before the list's state is checked.
        Thread.sleep(300);
        TestSupport.waitUntil(() -> true);
        assertFalse(countries.findViewById(R.id.item_list).isEnabled());
        assertEquals(View.VISIBLE, countries.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(0, ((ViewGroup) countries.findViewById(R.id.item_list)).getChildCount());
    }
}
