package com.meldelix.sdk.mobileads;

/**
 * Told by the banner's container when it becomes visible or hidden; this drives rotation.
 */
public interface BannerAdContainerDelegate {
  void onAdContainerVisible(AdContainer adContainer);

  void onAdContainerHidden(AdContainer adContainer);
}
