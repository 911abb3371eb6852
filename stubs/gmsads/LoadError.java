package gmsads;

import com.google.android.gms.ads.AdError;

/**
 * Stand-in for the Google Mobile Ads SDK's error of the app-open ad.
 */
public class LoadError extends AdError {
}
