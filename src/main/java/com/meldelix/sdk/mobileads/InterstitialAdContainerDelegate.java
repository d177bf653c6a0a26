package com.meldelix.sdk.mobileads;

/**
 * Told by the full-screen container (activity or dialog) about its life cycle and the user's
 * close requests.
 */
public interface InterstitialAdContainerDelegate {
  void onAdContainerCreated(AdContainer adContainer);

  void onAdContainerVisible(AdContainer adContainer);

  void onAdContainerHidden(AdContainer adContainer);

  void onAdContainerDestroyed(AdContainer adContainer);

  // The close control or back was pressed
  void onUserRequestedClose(AdContainer adContainer);

  // Whether the close control may be shown now
  boolean isCloseAllowed();

  float getVolumeForAd();
}
