package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * The place a creative adapter shows its content in: a banner view or the full-screen activity.
 */
public interface AdContainer {
  public Context getContext();

  public void showCloseButton();

  public void hideCloseButton();

  // Closes the container and the ad in it
  public void closeAd();

  // Replaces what the container shows with the given view
  public void addContentView(View view);

  public void removeContentView(View view);
}
