/*
 * Shows a full-screen splash layout, then, once creation has finished, hides the action bar,
 * starts MainActivity and finishes itself.
 */
package com.ixvilin.webcams;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Starting the next screen from onPostCreate lets the layout and full-screen flag take
        // effect first; finish keeps back navigation from returning here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
