package com.unity3d.services.banners;

/**
 * Stand-in for the Unity Ads SDK's BannerErrorInfo.
 */
public class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
