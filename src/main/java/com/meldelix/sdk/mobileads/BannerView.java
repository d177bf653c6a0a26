package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view a banner ad shows in. It holds the banner's {@link AdContainer}; its being shown or
 * hidden on screen tells the {@link BannerAdContainerDelegate}, which drives rotation.
 */
public class BannerView extends FrameLayout {

  private final AdContainer mAdContainer = new AdContainer() {
    @Override
    public Context getContext() {
      return BannerView.this.getContext();
    }

    @Override
    public void showCloseButton() {
      // banners have no close control
    }

    @Override
    public void hideCloseButton() {
    }

    @Override
    public void closeAd() {
    }

    @Override
    public void addContentView(View view) {
      InterstitialActivity.setContent(BannerView.this, view);
    }

    @Override
    public void removeContentView(View view) {
      removeView(view);
    }
  };

  private BannerAd mBannerAd;
  private BannerAdContainerDelegate mContainerDelegate;
  private boolean mAttached = false;
  private boolean mContainerVisible = false;

  public BannerView(Activity activity) {
    super(activity);
  }

  public AdContainer getAdContainer() {
    return mAdContainer;
  }

  public void initialize(BannerAd bannerAd, BannerAdContainerDelegate containerDelegate) {
    mBannerAd = bannerAd;
    mContainerDelegate = containerDelegate;
    updateContainerVisibility();
  }

  public void setDelegate(BannerAdDelegate delegate) {
    if (mBannerAd != null) {
      mBannerAd.setDelegate(delegate);
    }
  }

  public void onViewShown() {
    if (mBannerAd != null) {
      mBannerAd.onViewShown();
    }
  }

  public void onViewHidden() {
    if (mBannerAd != null) {
      mBannerAd.onViewHidden();
    }
  }

  /**
   * Destroys the banner ad; the view no longer reports its visibility afterwards.
   */
  public void destroy() {
    mContainerDelegate = null;
    if (mBannerAd != null) {
      mBannerAd.destroy();
      mBannerAd = null;
    }
    removeAllViews();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mAttached = true;
    updateContainerVisibility();
  }

  @Override
  protected void onDetachedFromWindow() {
    mAttached = false;
    updateContainerVisibility();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    updateContainerVisibility();
  }

  /**
   * Tells the container delegate when the view comes on screen (attached, it and its parents
   * visible) or leaves it.
   */
  private void updateContainerVisibility() {
    boolean visible = mAttached && isShown();
    if (mContainerDelegate == null || visible == mContainerVisible) {
      return;
    }
    mContainerVisible = visible;
    if (visible) {
      mContainerDelegate.onAdContainerVisible(mAdContainer);
    } else {
      mContainerDelegate.onAdContainerHidden(mAdContainer);
    }
  }
}
