package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * The rich creative adapter for line items with internal features access: the same as
 * {@link MRAIDCreativeAdapter}; the game's {@link FacebookDelegate} handed in (may be null) is not kept.
 */
public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

  public MRAIDInternalCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
      CreativeAdapterDelegate delegate, FacebookDelegate facebookDelegate, AdReportService reportService) {
    super(ad, placementType, delegate, reportService);
  }
}
