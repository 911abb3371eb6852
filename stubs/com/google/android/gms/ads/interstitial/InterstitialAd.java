package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (no ad service here): load reports a
 * loaded ad; show puts up a plain "Ad" dialog and reports it shown, then dismissed, on the main
 * looper. A tap on the dialog reports a click.
 */
public class InterstitialAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Always loads and never fails, ignoring every argument but the callback; the SDK may
        // report a load failure.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(v -> {
            if (callback != null)
                callback.onAdClicked();
        });
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (callback != null)
                callback.onAdShowedFullScreenContent();
        });
        // Closes itself at once; the SDK's ad stays up until the user closes it.
        handler.post(dialog::dismiss);
    }
}
