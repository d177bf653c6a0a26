package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad slot. Call precache before show; isLoaded reports whether an ad is ready.
 */
public interface InterstitialAd {
  void setDelegate(InterstitialAdDelegate delegate);

  void precache();

  boolean isLoaded();

  void show();

  String offerImageUrl();

  void destroy();
}
