/*
 * Counts calls to showRateDialogIfNeeded in the RateApp preferences and shows a rating dialog
 * after ten calls and seven days since the first. Its buttons open the store listing, mark the app
 * rated, or clear the counters so the wait restarts; cancelling changes nothing.
 */
package com.ixvilin.webcams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public abstract class AppRateHelper {

    private static void openStore(Context context, DialogInterface dialog, int which) {
        try {
            // If no app handles the market scheme, startActivity throws and the web listing is
            // opened instead; isRated is set only after one of the two starts.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (Exception e) {
            Log.e("___AppRate", "Exception", e);
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isRated", true);
        editor.apply();
    }

    private static void resetRatingState(Context context, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE).edit();
        // Removing all three keys makes the next check count launch one and record a fresh first
        // timestamp.
        editor.remove("isRated");
        editor.remove("startTimestamp");
        editor.remove("Launches");
        editor.apply();
    }

    private static void markAsRated(Context context, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isRated", true);
        editor.apply();
    }

    private static void onDialogCancelled(DialogInterface dialog) {
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
        // Once rated, neither the launch count nor the timestamp is updated again.
        if (sharedPreferences.getBoolean("isRated", false)) { //already rated
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long launchCount = sharedPreferences.getLong("Launches", 0) + 1;
        editor.putLong("Launches", launchCount);
        long firstLaunchDate = sharedPreferences.getLong("startTimestamp", 0);
        // Zero marks a missing first timestamp; the new value is used in this same call, without
        // waiting for apply to finish writing it.
        if (firstLaunchDate == 0) {
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("startTimestamp", firstLaunchDate);
        }
        editor.apply();

        if (launchCount >= 10) {
            // 7 * 86400000 is 604,800,000 ms, seven days, which fits in an int; e.g. the tenth
            // call made eight days after the first shows the dialog, and it keeps showing on each
            // later call until a button changes the state.
            if (System.currentTimeMillis() >= firstLaunchDate + (7 * 86400000)) {
                showRateDialog(context);
            }
        }
    }

    public static void showRateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_rate_title);
        builder.setMessage(R.string.app_rate_message);
        builder.setPositiveButton(R.string.app_rate_yes, (dialog, which) -> openStore(context, dialog, which) );
        builder.setNeutralButton(R.string.app_rate_reset, (dialog, which) -> resetRatingState(context, dialog, which)  );
        builder.setNegativeButton(R.string.app_rate_no, (dialog, which) -> markAsRated(context, dialog, which) );
        builder.setOnCancelListener(dialog -> onDialogCancelled(dialog) );
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
