package com.meldelix.sdk.mobileads;

/**
 * Receives a banner slot's events; each gets the slot name.
 */
public interface BannerAdDelegate {
  void onLoadedAd(String slotName);

  void onDisplayedAd(String slotName);

  void onClickedAd(String slotName);

  void onFailedAd(String slotName);

  void onFailedMemoryThreshold(String action, String slotName);

  float getVolumeForExpandedBannerAd(String slotName);
}
