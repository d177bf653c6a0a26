package com.meldelix.sdk.mobileads;

/**
 * A banner ad slot, driven by its {@link BannerView}.
 */
public interface BannerAd {
  void precache();

  void destroy();

  // The banner view was hidden by the game
  void onViewHidden();

  // The banner view was shown by the game
  void onViewShown();

  void setDelegate(BannerAdDelegate delegate);

  void setFacebookDelegate(FacebookDelegate delegate);

  // Performs an explicit click on the shown creative
  void doExplicitClick();
}
