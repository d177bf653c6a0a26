package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * Shows a rich (MRAID) creative: the content payload (HTML or a URL) in an {@link MRAIDWebView}.
 * The page having loaded means the ad has loaded.
 */
public class MRAIDCreativeAdapter extends BaseCreativeAdapter implements MRAIDWebView.Listener {

  private final MRAIDWebView.PlacementType mPlacementType;
  protected MRAIDWebView mWebView;
  // Set while the creative is expanded or resized; its next close collapses it
  private boolean mResized = false;

  public MRAIDCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
      CreativeAdapterDelegate delegate, AdReportService reportService) {
    super(ad, delegate, reportService);
    mPlacementType = placementType;
  }

  @Override
  public void loadAd(Context context) {
    mWebView = new MRAIDWebView(context, mPlacementType, this);
    if (mDelegate != null) {
      mDelegate.onCreatedView(mWebView, this);
    }
    mWebView.loadCreative(mContent.getPayload());
  }

  @Override
  public void cancelLoadAd() {
    // Nothing to cancel: the page load result is kept
  }

  @Override
  public void resetCancelFlag() {
    // See cancelLoadAd
  }

  @Override
  public void showAd(AdContainer container) {
    mContainer = container;
    container.addContentView(mWebView);
  }

  @Override
  public View getContent() {
    return mWebView;
  }

  @Override
  public void onAdVisible() {
  }

  @Override
  public void onAdHidden() {
  }

  @Override
  public void doExplicitClick() {
    doClick();
  }

  @Override
  public void destroyAd() {
    if (mWebView != null) {
      if (mContainer != null) {
        mContainer.removeContentView(mWebView);
      }
      mWebView.destroy();
      mWebView = null;
    }
    super.destroyAd();
  }

  @Override
  public void onPageLoaded() {
    if (mDelegate != null) {
      mDelegate.onLoadedAd(this);
    }
  }

  @Override
  public void onPageFailed(String errorMessage) {
    if (mDelegate != null) {
      mDelegate.onFailedToLoadAd(this, errorMessage);
    }
  }

  /**
   * A close of an expanded or resized creative collapses it; otherwise it asks to close the ad.
   */
  @Override
  public void onClose() {
    if (mResized) {
      mResized = false;
      if (mDelegate != null) {
        mDelegate.onAdCollapsed();
      }
    } else {
      requestClose();
    }
  }

  @Override
  public void onOpen(String url) {
    if (TextUtils.isEmpty(url)) {
      doClick();
      return;
    }
    if (mDelegate != null) {
      mDelegate.openURL(url);
      mDelegate.onClickedAd(this);
    }
    mReportService.reportClick(mAd, url);
  }

  @Override
  public void onResize() {
    mResized = true;
    if (mDelegate != null) {
      mDelegate.onAdResized();
    }
  }
}
