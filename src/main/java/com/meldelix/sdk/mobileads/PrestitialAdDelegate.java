package com.meldelix.sdk.mobileads;

/**
 * Receives a prestitial slot's events; each gets the slot name.
 */
public interface PrestitialAdDelegate {
  void onLoadedAd(String slotName);

  void onFailedToLoadAd(String slotName);

  void onDisplayedAd(String slotName);

  // showIfAvailable found no loaded ad
  void onSkippedAd(String slotName);

  // the load was refused, so a later showIfAvailable will skip
  void onSkippedAdLoad(String slotName);

  void onFailedToDisplayAd(String slotName);

  void onDismissedAd(String slotName, boolean rewardCreditGranted);

  void onClickedAd(String slotName);

  void onFailedMemoryThreshold(String action, String slotName);

  float getVolumeForAd(String slotName);
}
