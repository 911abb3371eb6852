/*
 * Fetches the list of countries (id, name, count) from the server, filtered by the category,
 * search text and protocol choice kept in SearchActivity's static fields, and shows them as
 * tappable rows. onCreate puts an "all countries" entry under id 0 and disables the list. Every
 * onStart runs a thread that fetches and parses into the shared map under its lock, then posts
 * addCountryViews to the UI thread, which rebuilds the rows, hides the progress bar and enables
 * the list. Tapping a row stores the chosen id and name in SearchActivity and goes back, which
 * finishes the activity.
 */
package com.ixvilin.webcams;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.NetworkUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryActivity extends AppCompatActivity
{
    /**
     * One list row; a count of 0 is shown as a blank label.
     */
    public static class Country
    {
        public Country(int id, String name, int count)
        {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        @Override
        public String toString() {
            return name == null ? "" : name;
        }
        int id;
        String name;
        int count;
    }

    /**
     * Insertion-ordered by country id, so id 0 stays first and a repeated id keeps its first
     * position with the newer value. The fetch thread writes and the UI thread reads it, both
     * under its own monitor.
     */
    public LinkedHashMap<Integer, Country> countries = new LinkedHashMap<>();

    ProgressBar progressBar;
    TableLayout countryList;
    LinearLayout container;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_view);

        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Finishing is all that back does here; the chosen country is passed on through
        // SearchActivity's static fields, not as an activity result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        countryList = findViewById(R.id.item_list);
        // Enabled only once addCountryViews has built the rows.
        countryList.setEnabled(false);

        progressBar = findViewById(R.id.progress_bar);

        countries.put(0, new Country(0,  getResources().getString(R.string.all_countries), 0));

        container = findViewById(R.id.main_root_view);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The back callback finishes the activity, and finish() then runs a second time.
                getOnBackPressedDispatcher().onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so the list is fetched again each time the activity returns to
        // view.
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                String address = "https://api.camera-directory.example/cameras/countries.php?"
                        + NetworkUtils.buildAppParams(CountryActivity.this);

                // Category ids of 0 or below add no filter, matching the "all categories" entry
                // with id 0.
                int categoryId = SearchActivity.categorySelected;
                if(categoryId > 0)
                    address += "&category_id=" + categoryId;

                String search = SearchActivity.queryText;
                // The search text is URL-encoded; an empty query adds no parameter.
                if(search.length() > 0)
                    address += "&search=" + NetworkUtils.urlEncode(search);

                // excludeMjpeg narrows the request to "rtsp,mpeg"; otherwise "mjpeg,mpeg,rtsp" is
                // sent.
                if(SearchActivity.excludeMjpeg) {
                    address += "&protocol=" + NetworkUtils.urlEncode("rtsp,mpeg");
                } else {
                    address += "&protocol=" + NetworkUtils.urlEncode("mjpeg,mpeg,rtsp");
                }

                String body = NetworkUtils.fetchContent(CountryActivity.this, address, NetworkUtils.ResponseFormat.AES);
                // A null body ends the thread without posting the UI update, which leaves the
                // progress bar shown and the list disabled.
                if(body == null)
                    return;

                // Parse failures are logged, and the rows built afterwards include whatever items
                // were put before the failure.
                try {
                    final JSONObject data = new JSONObject(body);
                    JSONArray items = data.getJSONArray("items");
                    synchronized (countries) {
                        for(int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            // For example, an item with id 12 and count 0 is stored under key 12,
                            // and its count label stays blank.
                            countries.put(item.getInt("id"), new Country(item.getInt("id"), item.getString("name"), item.getInt("count")));
                        }
                    }

                } catch (Exception e) {
                    Log.e("___CountryActivity", "Exception", e);
                }

                // View changes have to happen on the UI thread.
                runOnUiThread(() -> addCountryViews());
            }

            private void addCountryViews()
            {
                // A later start fetches the rows again, so they replace the ones shown.
                countryList.removeAllViews();
                synchronized (countries) {
                    for (Iterator<Integer> it = countries.keySet().iterator(); it.hasNext(); )
                    {
                        Country country = countries.get(it.next());
                        // The loop stops at the first key without a value.
                        if(country == null) break;

                        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                        View rowView = inflater.inflate(R.layout.item_2, null);
                        rowView.setClickable(true);
                        rowView.setFocusable(true);
                        rowView.setId(country.id);

                        rowView.setOnTouchListener((v, event) -> onItemTouch(country, v, event));

                        TextView name = rowView.findViewById(R.id.name);
                        name.setText(country.name);
                        TextView count = rowView.findViewById(R.id.count);
                        if(country.count == 0)
                            count.setText("");
                        else
                            count.setText("(" + country.count + ")");

                        countryList.addView(rowView);
                    }
                }

                progressBar.setVisibility(View.GONE);
                countryList.setEnabled(true);
            }

            private boolean onItemTouch(Country item, View v, MotionEvent event) {
                // Masking keeps only the action code, so pointer-indexed variants still match
                // ACTION_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        SearchActivity.countrySelected = item.id;
                        SearchActivity.countryLabel = item.name;
                        getOnBackPressedDispatcher().onBackPressed();
                        break;
                }
                // The event is not consumed, so the row still gets its normal touch handling.
                return false;
            }
        };
        thread.start();
    }

}
