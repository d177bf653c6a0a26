package com.meldelix.sdk.mobileads;

/**
 * Receives a rewarded slot's events; each gets the slot name.
 */
public interface RewardedAdDelegate {
  void onLoadedAd(String slotName);

  void onFailedToLoadAd(String slotName);

  void onDisplayedAd(String slotName);

  void onFailedToDisplayAd(String slotName);

  void onDismissedAd(String slotName, boolean didRewardSuccessfully);

  void onExpiredAd(String slotName);

  void onClickedAd(String slotName);

  void onFailedMemoryThreshold(String action, String slotName);
}
