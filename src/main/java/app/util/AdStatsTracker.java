/*
 * Reports ad events to the API's stats endpoint, and converts the screen width into
 * density-independent pixels for sizing an adaptive banner. sendStats builds the whole query,
 * including the shared app parameters from NetworkUtils. It then hands the request to a new
 * thread, so a caller on the main thread never waits on the network.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sends ad click statistics to the camera API, and measures the screen for the adaptive banner.
 */
public abstract class AdStatsTracker {

    public enum AdNetwork { ADMOB, UNITY, MANUAL }

    /** Sends the event to stats.php in the background; the answer is not used. */
    public static void sendStats(Context context, String event, AdNetwork network, String content) {
        // The event and content are URL-encoded, while the network is its lowercased enum name:
        // ADMOB becomes admob, which is what the tests match as network=admob.
        final String url = "https://api.cameras.example/cameras/stats.php?event=" + NetworkUtils.urlEncode(event)
                + "&network=" + network.name().toLowerCase()
                + "&content=" + NetworkUtils.urlEncode(content)
                + "&" + NetworkUtils.buildAppParams(context);
        // The fetch result, null on failure, is discarded, and a failed report is only logged
        // inside fetchContent.
        new Thread(() -> NetworkUtils.fetchContent(context, url, NetworkUtils.ResponseFormat.AES)).start();
    }

    /** The screen width in dp. */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Dividing by density converts pixels to dp, and the cast truncates. For example, 1080 px
        // at density 3.0 gives 360.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
