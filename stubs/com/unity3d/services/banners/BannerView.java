package com.unity3d.services.banners;

/**
 * Stand-in for the Unity Ads SDK's BannerView: its listener and placement id.
 */
public class BannerView {

    public interface IListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerShown(BannerView bannerView);

        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;

    /**
     * Only an id: no view, size, load or listener, unlike the real banner.
     */
    public BannerView(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
