/*
 * Edits search filters held in public static fields: a text query, a country and a category picked
 * on their own screens, and two switches. Because the fields outlive the activity, onCreate
 * restores the views from them and onResume re-reads the country and category labels. Each change
 * is written to the statics as it happens, so submitting the query, the search menu item and back
 * simply finish the activity, while the clear menu item resets the filters.
 */
package com.ixvilin.webcams;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    Switch excludeMjpegSwitch;
    Switch topLocalSwitch;
    /**
     * Only cleared here, by the clear-filters item.
     */
    public static boolean filtersApplied = false;
    public static boolean excludeMjpeg = false;
    public static boolean topLocal = false;
    /**
     * Opens the country screen on any touch event of the row, not just a tap; returning false
     * leaves the event unconsumed.
     */
    private boolean onCountryRowTouch(View v, MotionEvent rawEvent) {
        Intent intent = new Intent(this, CountryActivity.class);
        startActivity(intent);
        return false;
    }
    private boolean onCategoryRowTouch(View v, MotionEvent rawEvent) {
        Intent intent = new Intent(this, CategoryActivity.class);
        startActivity(intent);
        return false;
    }
    /**
     * Static, and writes the static flag, so the switch state outlives this activity instance.
     */
    private static void onExcludeMjpegChanged(CompoundButton view, boolean val) {
        excludeMjpeg = val;
    }
    private static void onTopLocalChanged(CompoundButton view, boolean val) {
        topLocal = val;
    }
    /**
     * Must stay non-null: onCreate calls length() on it.
     */
    public static String queryText = "";
    /**
     * Zero means no country chosen; onResume then shows the label in black instead of the
     * highlight color.
     */
    public static int countrySelected = 0;
    /**
     * Null until the first onCreate fills it with the default string resource.
     */
    public static String countryLabel = null;
    public static int categorySelected = 0;
    public static String categoryLabel = null;
    public static String emptyText = "";
    /** Device mode, set by the drawer's Random item: the list shows the cameras for AppConfig.deviceId. */
    public static boolean deviceCamerasOnly = false;
    /** The filters the list was last loaded with; never null. */
    public static String lastSearchKey = "";
    SearchView searchView;
    LinearLayout searchContainer;
    TableLayout filterTable;
    TextView countryValue;
    TextView categoryValue;
    private void onSearchClicked(View view) {
        searchView.setIconified(false);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Back only finishes this activity; the filters are already stored in the static fields.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SearchActivity.this.finish();
            }
        });

        if (countryLabel == null) countryLabel = this.getResources().getString(R.string.country);
        if (categoryLabel == null) categoryLabel = this.getResources().getString(R.string.category);
        excludeMjpegSwitch = findViewById(R.id.filterSwitch1);
        topLocalSwitch = findViewById(R.id.filterSwitch2);
        filterTable = findViewById(R.id.filterTable);
        LinearLayout row1 = filterTable.findViewById(R.id.country);
        countryValue = row1.findViewById(R.id.countryValue);
        LinearLayout row2 = filterTable.findViewById(R.id.category);
        categoryValue = row2.findViewById(R.id.categoryValue);
        row1.setOnTouchListener((v, event) -> this.onCountryRowTouch(v,event));
        row2.setOnTouchListener((v, event) -> this.onCategoryRowTouch(v,event));
        // Switches are restored before their listeners are attached, so restoring does not call
        // the handlers.
        if (excludeMjpeg)excludeMjpegSwitch.setChecked(true);
        if (topLocal)topLocalSwitch.setChecked(true);
        excludeMjpegSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onExcludeMjpegChanged(buttonView,isChecked));
        topLocalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTopLocalChanged(buttonView,isChecked));

        searchView = findViewById(R.id.searchView);
        searchView.setOnClickListener(v -> onSearchClicked(v));
        searchView.setOnQueryTextListener(this);
        searchView.setSearchableInfo(null);
        // A non-empty saved query opens the search field expanded with the filled background,
        // matching what onQueryTextChange sets while typing.
        if (queryText.length() > 0) {
            searchView.setQuery(queryText, false);
            searchView.setIconifiedByDefault(false);
            searchView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.rectangle_filled, null));
        } else {
            searchView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.rectangle, null));
        }
        searchContainer = findViewById(R.id.searchContainer);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Goes through the back dispatcher, whose callback from onCreate already finishes the
        // activity.
        if (item.getItemId() == android.R.id.home){
            getOnBackPressedDispatcher().onBackPressed();
            finish();
            return true;
        } else if (item.getItemId() == R.id.clearFilters) {
            filtersApplied = false;
            excludeMjpeg = false;
            topLocal = false;
            queryText = "";
            countrySelected = 0;
            countryLabel = this.getResources().getString(R.string.country);
            categorySelected = 0;
            categoryLabel = this.getResources().getString(R.string.category);
            // Setting the query to empty also triggers onQueryTextChange, which stores the empty
            // text and restores the plain background.
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
            categoryValue.setText(categoryLabel);
            countryValue.setText(countryLabel);
            countryValue.setTextColor(Color.parseColor("#ff000000"));
            categoryValue.setTextColor(Color.parseColor("#ff000000"));
            // If a switch was on, unchecking fires its listener, which writes false to the flag
            // again.
            excludeMjpegSwitch.setChecked(false);
            topLocalSwitch.setChecked(false);
            return true;
        } else if (item.getItemId() == R.id.searchCamera) {
            searchView.clearFocus();
            getOnBackPressedDispatcher().onBackPressed();
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        queryText = newText;
        if (queryText.length() > 0) {
            searchView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.rectangle_filled, null));
        } else {
            searchView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.rectangle, null));
        }
        // Returning false lets the SearchView run its default handling of the change.
        return false;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        queryText = query;
        searchView.clearFocus();
        getOnBackPressedDispatcher().onBackPressed();
        finish();
        // Returning true marks the submit as handled, so the SearchView does not run its default
        // search action.
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The labels and selections are public statics that can change while another screen is in
        // front, so they are re-read on every resume.
        countryValue.setText(countryLabel);
        categoryValue.setText(categoryLabel);
        if (countrySelected == 0) {
            countryValue.setTextColor(Color.parseColor("#ff000000"));
        } else {
            countryValue.setTextColor(Color.parseColor("#ffe91e63"));
        }
        if (categorySelected == 0) {
            categoryValue.setTextColor(Color.parseColor("#ff000000"));
        } else {
            categoryValue.setTextColor(Color.parseColor("#ffe91e63"));
        }
    }
}
