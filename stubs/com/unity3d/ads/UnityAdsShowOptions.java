package com.unity3d.ads;

/**
 * Stand-in for the Unity Ads SDK's UnityAdsShowOptions.
 */
public class UnityAdsShowOptions {
}
