package gmsads;

/**
 * Stand-in for the Google Mobile Ads SDK's full screen content callback of the app-open ad.
 */
public abstract class ContentCallback {
    public abstract void onDismissed();

    public abstract void onShowFailed(ShowError error);

    public abstract void onShown();
}
