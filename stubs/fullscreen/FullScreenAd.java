package fullscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import gmsads.ContentCallback;
import gmsads.LoadError;

/**
 * Stand-in for the app-open ad of the Google Mobile Ads SDK (no ad service here): load reports a
 * loaded ad; show puts up a plain "Ad" dialog and reports it shown, then dismissed, on the main looper.
 */
public class FullScreenAd {

    public abstract static class LoadCallback {
        public abstract void onLoaded(Object ad);

        public abstract void onLoadFailed(LoadError error);
    }

    private ContentCallback contentCallback;

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded(new FullScreenAd()));
    }

    public void setContentCallback(ContentCallback callback) {
        this.contentCallback = callback;
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> contentCallback.onDismissed());
        dialog.show();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> contentCallback.onShown());
        handler.post(dialog::dismiss);
    }
}
