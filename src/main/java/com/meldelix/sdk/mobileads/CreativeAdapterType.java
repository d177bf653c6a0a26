package com.meldelix.sdk.mobileads;

/**
 * The kind of adapter a {@link CreativeAdapterFactory} is asked for.
 */
public enum CreativeAdapterType {
  CreativeBannerAdapter,
  CreativeInterstitialAdapter,
  CreativeRewardedAdapter
}
