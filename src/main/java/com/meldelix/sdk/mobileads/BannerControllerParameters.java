package com.meldelix.sdk.mobileads;

/**
 * Parameters for a {@link BannerController}; the container is the banner view's.
 */
public class BannerControllerParameters extends BaseAdSlotControllerParameters {
  public AdContainer mAdContainer;
}
