/*
 * Shows two radio groups, one for the temperature unit and one for the wind speed unit. Each
 * change is written straight into WeatherActivity's static fields, so nothing needs saving when
 * the screen closes.
 */
package com.ixvilin.webcams;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Chooses the units that WeatherActivity shows. The choice is kept in WeatherActivity's static
 * fields, as SearchActivity keeps its filters.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The action bar can be absent, hence the null check. The Up arrow it enables is handled
        // in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RadioGroup temperatureUnit = findViewById(R.id.temperatureUnit);
        // WeatherActivity.temperatureUnit must not be null here. Any value other than "c" selects
        // Fahrenheit, and the initial check is made before the listener is attached, so it does
        // not write back.
        temperatureUnit.check(WeatherActivity.temperatureUnit.equals("c") ? R.id.celsius : R.id.fahrenheit);
        temperatureUnit.setOnCheckedChangeListener((group, checkedId) ->
                WeatherActivity.temperatureUnit = checkedId == R.id.celsius ? "c" : "f");

        RadioGroup windSpeedUnit = findViewById(R.id.windSpeedUnit);
        // Follows the same pattern: windSpeedUnit must not be null, and anything other than "kmh"
        // selects mph.
        windSpeedUnit.check(WeatherActivity.windSpeedUnit.equals("kmh") ? R.id.kmh : R.id.mph);
        windSpeedUnit.setOnCheckedChangeListener((group, checkedId) ->
                WeatherActivity.windSpeedUnit = checkedId == R.id.kmh ? "kmh" : "mph");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes this screen, returning to whichever activity is below it,
        // without starting a new one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
