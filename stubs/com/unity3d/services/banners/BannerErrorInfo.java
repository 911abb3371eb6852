package com.unity3d.services.banners;

/**
 * Stand-in for the Unity Ads SDK's BannerErrorInfo.
 */
public class BannerErrorInfo {
}
