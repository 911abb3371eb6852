/*
 * Fills a table with one row per forecast day of CameraActivity.cameraData, rebuilding it on every
 * resume. Each row shows the day name, the date, the minimum and maximum temperature, the wind
 * speed and a rotated wind arrow, using the units set in the static unit fields. Icons come later:
 * each row whose date parses posts its index to imageHandler. The handler starts an ImageLoadTask
 * that downloads that day's iconUrl. When the download finishes, onPostExecute puts the icon into
 * the row whose tag matches the index. The shared lock guards both the handler and the task
 * result.
 */
package com.ixvilin.webcams;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherActivity extends AppCompatActivity {

    private static final Object lock = new Object();

    /**
     * Any value other than "c", including the empty default, converts the stored Celsius values to
     * Fahrenheit.
     */
    public static String temperatureUnit = "";
    /**
     * Any value other than "kmh", including the empty default, shows miles per hour converted from
     * the stored km/h value.
     */
    public static String windSpeedUnit = "";

    TableLayout forecastTable;

    /**
     * Rounds to the nearest whole degree, e.g. -3.5 gives -6.3 + 32 = 25.7, shown as 26.
     */
    public static int celsiusToFahrenheit(float degreesCelsius) {
        return Math.round(degreesCelsius * 9.0f / 5.0f + 32.0f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickLink(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.worldweatheronline.com/")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weather);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        forecastTable = findViewById(R.id.tableLayout);

        TextView linkTextView = findViewById(R.id.linkTextView);

        SpannableString spannableText = new SpannableString("Powered by World Weather Online");
        // "Powered by " is 11 characters, so only "World Weather Online" is underlined.
        spannableText.setSpan(new UnderlineSpan(), 11, spannableText.length(), 0);

        linkTextView.setText(spannableText);

        // Place "A" and region "B" give the title "A, B". With no place name the title is ", B".
        // With neither, the layout's default title stays.
        if (CameraActivity.cameraData != null) {
            String title = "";

            if (CameraActivity.cameraData.placeName != null && CameraActivity.cameraData.placeName.length() > 0) {
                title = CameraActivity.cameraData.placeName;
            }

            if (CameraActivity.cameraData.regionName != null && CameraActivity.cameraData.regionName.length() > 0) {
                title = title + ", " + CameraActivity.cameraData.regionName;
            }

            if (title.length() > 0) {
                setTitle(title);
            }
        }
    }

    /**
     * Returns true without adding items, so the menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; it closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rows are cleared and rebuilt on each resume, so the rows reflect any change in units or
        // camera data made while the screen was away.
        forecastTable.setEnabled(false);

        forecastTable.removeAllViews();

        forecastTable.setEnabled(true);

        // Without a camera, as after the process was recreated, no rows are shown.
        for (int i = 0; CameraActivity.cameraData != null && i < CameraActivity.cameraData.forecastDays.size(); i++) {
            DayForecast df = CameraActivity.cameraData.forecastDays.get(i);

            ConstraintLayout row = (ConstraintLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.weather_row, null);

            row.setClickable(false);
            row.setFocusable(false);

            // The tag records the day index so a late icon download can confirm the row at that
            // position still belongs to the same day.
            row.setTag(i);

            TextView dayOfWeekTextView = row.findViewById(R.id.dayOfWeekTextView);
            TextView dateTextView = row.findViewById(R.id.dateTextView);

            // If the date fails to parse, the error is logged and no icon is requested for the
            // row, but the temperatures and wind are still filled in.
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(df.date);

                String dayName = new SimpleDateFormat("EEEE").format(date);
                // Upper-cases the first letter because the locale's day name may be lower case.
                dayName = Character.toUpperCase(dayName.charAt(0)) + dayName.substring(1);
                dayOfWeekTextView.setText(dayName);

                dateTextView.setText(new SimpleDateFormat("d MMMM yyyy").format(date));

                // Icon loading goes through the handler, so the download starts after the current
                // work on the main thread is done.
                Message msg = Message.obtain();
                msg.obj = i;
                msg.setTarget(imageHandler);
                msg.sendToTarget();
            }catch (Exception e){
                Log.e("___WeatherActivity", "Exception", e);
            }

            TextView minTemperatureTextView = row.findViewById(R.id.minTempTextView);
            if(temperatureUnit.equals("c")) {
                minTemperatureTextView.setText(df.minTemp + " " + getResources().getString(R.string.weather_temperature_celsius_units));
            }else{
                minTemperatureTextView.setText(celsiusToFahrenheit(df.minTemp) + " " + getResources().getString(R.string.weather_temperature_fahrenheit_units));
            }

            TextView maxTemperatureTextView = row.findViewById(R.id.maxTempTextView);
            if(temperatureUnit.equals("c")) {
                maxTemperatureTextView.setText(df.maxTemp + " " + getResources().getString(R.string.weather_temperature_celsius_units));
            }else{
                maxTemperatureTextView.setText(celsiusToFahrenheit(df.maxTemp) + " " + getResources().getString(R.string.weather_temperature_fahrenheit_units));
            }

            TextView windSpeedTextView = row.findViewById(R.id.windSpeedTextView);
            if(windSpeedUnit.equals("kmh")) {
                windSpeedTextView.setText(df.windSpeed + " " + getResources().getString(R.string.weather_wind_speed_kmh_units));
            }else{
                // Rounds down, e.g. 10 km/h / 1.609344 = 6.21, shown as 6.
                windSpeedTextView.setText((int) Math.floor(df.windSpeed / 1.609344f) + " " + getResources().getString(R.string.weather_wind_speed_mph_units));
            }

            ImageView windDirectionImageView = row.findViewById(R.id.windDirectionImageView);
            // The zero duration with fill-after turns the arrow immediately to windDirection
            // degrees around its centre, and the arrow stays there.
            RotateAnimation ra = new RotateAnimation(0, df.windDirection, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setInterpolator(new DecelerateInterpolator());
            ra.setRepeatCount(0);
            ra.setDuration(0);
            ra.setFillAfter(true);
            windDirectionImageView.startAnimation(ra);

            forecastTable.addView(row);
        }
    }

    /**
     * Carries a downloaded icon back to the main thread together with the row index it belongs to.
     */
    public class ImageResult {
        public Drawable icon;
        public int position;

        public ImageResult() {
            icon = null;
            position = 0;
        }
    }

    private class ImageLoadTask extends AsyncTask<String, Void, ImageResult> {
        @Override
        protected ImageResult doInBackground(String... params) {
            ImageResult result = new ImageResult();

            try {
                // params[0] is the icon URL and params[1] is the row index as a decimal string, as
                // passed by imageHandler.
                result.position = Integer.parseInt(params[1]);
                try (InputStream stream = (InputStream) new URL(params[0]).getContent()) {
                    result.icon = Drawable.createFromStream(stream, null);
                }
            } catch (Exception e) {
                Log.e("___WeatherActivity", "LoadImageFromWebOperations", e);
                result.icon = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ImageResult result) {
            synchronized (lock) {
                ConstraintLayout row = (ConstraintLayout) forecastTable.getChildAt(result.position);
                // The index alone could point at a missing row or a different row after the table
                // was rebuilt, so the tag must also match.
                if (row != null && (Integer) row.getTag() == result.position) {
                    ImageView imageView = row.findViewById(R.id.imageView);

                    imageView.setImageDrawable(result.icon);
                    imageView.setVisibility(View.VISIBLE);

                    // Clears the result's reference once the image view holds the drawable.
                    result.icon = null;
                }
            }
        }
    }

    /**
     * Looks up the day for the posted index and starts a download only when that day has a
     * non-empty iconUrl.
     */
    public final Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int i = (Integer) msg.obj;

            synchronized (lock) {
                DayForecast df = CameraActivity.cameraData.forecastDays.get(i);

                if (df != null) {
                    if (df.iconUrl != null && df.iconUrl.length() > 0) {
                        new ImageLoadTask().execute(df.iconUrl, "" + i);
                    }
                }
            }
        }
    };
}
