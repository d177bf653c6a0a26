package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * Parameters every ad slot controller is built from; the factory fills the fields.
 */
public class BaseAdSlotControllerParameters {
  public AdRemoteService mRemoteService;
  public AdReportService mReportService;
  public AdConfiguration mConfiguration;
  public String mSlotName;
  public LineItem.AdSlotType mSlotType;
  public String mAppId;
  public int mClientId;
  /** Services by network id; may be null. */
  public Map<String, AdService> mAdServiceMap;
  public ClientConfigOptions mClientConfigurationOptions;
}
