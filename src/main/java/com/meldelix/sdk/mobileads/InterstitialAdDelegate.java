/*
 * Callbacks through which an interstitial controller tells the game about one slot's load,
 * display, skip, click, dismissal and memory-threshold events, and asks for the ad's volume.
 */
package com.meldelix.sdk.mobileads;

/**
 * Receives an interstitial slot's events; each gets the slot name.
 */
public interface InterstitialAdDelegate {
  void onLoadedAd(String slotName);

  void onFailedToLoadAd(String slotName);

  void onDisplayedAd(String slotName);

  void onSkippedAd(String slotName);

  void onFailedToDisplayAd(String slotName, boolean continuingLoading);

  void onDismissedAd(String slotName, boolean rewardCreditGranted);

  void onClickedAd(String slotName);

  void onFailedMemoryThreshold(String action, String slotName);

  /**
   * Asked each time the controller's getVolumeForAd runs; with no delegate set, the controller
   * uses 1.0 instead.
   */
  float getVolumeForAd(String slotName);
}
