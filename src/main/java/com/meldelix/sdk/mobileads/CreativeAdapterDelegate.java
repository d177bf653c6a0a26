package com.meldelix.sdk.mobileads;

import android.view.View;

/**
 * The slot controller as seen by its creative adapters.
 */
public interface CreativeAdapterDelegate {
  void onLoadedAd(CreativeAdapter creativeAdapter);

  void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage);

  void onClickedAd(CreativeAdapter creativeAdapter);

  // The creative asks to be closed
  void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter);

  void onDisplayedDirectAd(CreativeAdapter creativeAdapter);

  void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter);

  void onDirectAdClosed(CreativeAdapter creativeAdapter);

  // The user earned the incentivized credit
  void onIncentivizedAdCredit();

  boolean openURL(String url);

  boolean isCloseAllowed();

  float getVolumeForAd();

  void onAdResized();

  void onAdCollapsed();

  void onCreatedView(View view, CreativeAdapter creativeAdapter);

  void handleSerialW2EProceed();

  void pauseCloseDelayTimer();

  void resumeCloseDelayTimer();

  void restartCloseDelay();

  void setCloseAllowed();

  void disableWebViewInteraction();
}
