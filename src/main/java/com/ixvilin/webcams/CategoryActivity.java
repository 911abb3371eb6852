/*
 * Fetches the list of categories (id, name, count) from the server, filtered by the country,
 * search text and protocol choice held in SearchActivity's static fields, and shows them as
 * tappable rows. onCreate seeds the shared map with an "all categories" entry under id 0 and keeps
 * the list disabled. Each onStart runs a background thread that fetches and parses into that map
 * under its lock, then posts addCategoryViews to the UI thread, which rebuilds the rows, hides the
 * progress bar and enables the list. Tapping a row writes the chosen id and name back to
 * SearchActivity and goes back, which finishes the activity.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity
{
    /**
     * One list row; the count is shown in brackets, and a count of 0 shows as blank.
     */
    public static class Category
    {
        public Category(int id, String name, int count)
        {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        @Override
        public String toString() {
            // A null name yields an empty string rather than "null".
            return name == null ? "" : name;
        }
        int id;
        String name;
        int count;
    }

    /**
     * Keyed by category id in insertion order, so entry 0 from onCreate stays first and server
     * rows follow in response order. A repeated id replaces the value but keeps its first
     * position. The map's own monitor guards it, because the fetch thread writes it while the UI
     * thread reads it.
     */
    public Map<Integer, Category> categories = new LinkedHashMap<>();

    ProgressBar progressBar;
    TableLayout categoryList;
    LinearLayout container;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_view);

        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Back, whether from the key or from a row tap, only finishes the activity; no result is
        // set, because the selection travels through SearchActivity's static fields.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        categoryList = findViewById(R.id.item_list);
        // Stays disabled until addCategoryViews has built the rows.
        categoryList.setEnabled(false);

        progressBar = findViewById(R.id.progress_bar);

        // Count 0 makes this row's count label blank.
        categories.put(0, new Category(0,  getResources().getString(R.string.all_categories), 0));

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
                // The back dispatcher's callback already finishes the activity; finish() is then
                // called once more.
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

        // A new thread is started on every start, so returning to this activity fetches the list
        // again.
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                try {
                    String address = "https://api.camera-directory.example/cameras/categories.php?"
                            + NetworkUtils.buildAppParams(CategoryActivity.this);

                    // A country id of 0 or below adds no country filter, matching the "all
                    // countries" entry with id 0.
                    int countryId = SearchActivity.countrySelected;
                    if(countryId > 0)
                        address += "&country_id=" + countryId;

                    String search = SearchActivity.queryText;
                    // An empty query adds no search parameter; other text is URL-encoded so spaces
                    // or '&' cannot split the query string.
                    if(search.length() > 0)
                        address += "&search=" + NetworkUtils.urlEncode(search);

                    // With excludeMjpeg set, only "rtsp,mpeg" is requested; otherwise all three
                    // protocols are.
                    if(SearchActivity.excludeMjpeg) {
                        address += "&protocol=" + NetworkUtils.urlEncode("rtsp,mpeg");
                    } else {
                        address += "&protocol=" + NetworkUtils.urlEncode("mjpeg,mpeg,rtsp");
                    }

                    String body = NetworkUtils.fetchContent(CategoryActivity.this, address, NetworkUtils.ResponseFormat.AES);
                    // With no body, the method returns before posting the UI update, so the
                    // progress bar stays visible and the list stays disabled.
                    if(body == null)
                        return;

                    // A parse error is logged, but the UI update below still runs. Rows put before
                    // the failure are shown along with entry 0.
                    try {
                        final JSONObject data = new JSONObject(body);
                        JSONArray items = data.getJSONArray("items");
                        synchronized (categories) {
                            for(int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                // For example, an item {"id":5,"name":"Beach","count":12} adds key
                                // 5, which is shown as "Beach" and "(12)".
                                categories.put(item.getInt("id"), new Category(item.getInt("id"), item.getString("name"), item.getInt("count")));
                            }
                        }

                    } catch (Exception e) {
                        Log.e("___CategoryActivity", "Exception", e);
                    }

                    // The rows are views, so they have to be built on the UI thread.
                    runOnUiThread(() -> addCategoryViews());

                } catch (Exception e) {
                    Log.e("___CategoryActivity", "Exception", e);
                }
            }

            private void addCategoryViews()
            {
                // A later start fetches the rows again, so they replace the ones shown.
                categoryList.removeAllViews();
                synchronized (categories) {
                    for (Iterator<Integer> it = categories.keySet().iterator(); it.hasNext(); )
                    {
                        Category category = categories.get(it.next());
                        // A missing value ends the loop, and no later rows are added.
                        if(category == null) break;

                        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                        View rowView = inflater.inflate(R.layout.item_1, null);
                        rowView.setClickable(true);
                        rowView.setFocusable(true);
                        rowView.setId(category.id);

                        // Each listener captures its own row's category.
                        rowView.setOnTouchListener((v, event) -> onItemTouch(category, v, event));

                        TextView name = rowView.findViewById(R.id.name);
                        name.setText(category.name);
                        TextView count = rowView.findViewById(R.id.count);
                        if(category.count == 0)
                            count.setText("");
                        else
                            count.setText("(" + category.count + ")");

                        categoryList.addView(rowView);
                    }
                }

                progressBar.setVisibility(View.GONE);
                categoryList.setEnabled(true);
            }

            private boolean onItemTouch(Category category, View v, MotionEvent event) {
                // ACTION_MASK removes the pointer-index bits, so the action also matches when
                // several fingers are down.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        SearchActivity.categorySelected = category.id;
                        SearchActivity.categoryLabel = category.name;
                        getOnBackPressedDispatcher().onBackPressed();
                        break;
                }
                // Returning false leaves the event unconsumed, so the row's own press handling
                // still runs.
                return false;
            }
        };
        thread.start();
    }
}
