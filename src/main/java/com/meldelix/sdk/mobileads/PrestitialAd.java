package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad slot shown at a fixed point, and only when an ad was already precached.
 */
public interface PrestitialAd {
  void setDelegate(PrestitialAdDelegate delegate);

  void precache();

  boolean isLoaded();

  // Shows the precached ad, or tells the delegate the ad was skipped
  void showIfAvailable();

  void destroy();
}
