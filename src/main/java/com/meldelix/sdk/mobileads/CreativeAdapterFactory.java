package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * Factory for creative ad adapter objects given an {@link CreativeAdapterType}.
 */
public class CreativeAdapterFactory {

  /** Keys of the parameter map used to create a creative adapter.
   */
  public static final String CreativeAdapterFactoryDelegate = "CreativeAdapterFactoryDelegate";
  /**
   * Keys into instantiate's params map. Values are typed Object, so each reader must cast to the
   * type stored under its key.
   */
  public static final String CreativeAdapterFactoryAd = "CreativeAdapterFactoryAd";
  public static final String CreativeAdapterFactoryAdImpressionDetails = "CreativeAdapterFactoryAdImpressionDetails";
  public static final String CreativeAdapterFactoryReportService = "CreativeAdapterFactoryReportService";
  public static final String CreativeAdapterFactoryFacebookDelegate = "CreativeAdapterFactoryFacebookDelegate";
  public static final String CreativeAdapterFactoryAdConfiguration = "CreativeAdapterFactoryAdConfiguration";
  public static final String CreativeAdapterFactoryClientConfigOptions = "CreativeAdapterFactoryClientConfigOptions";
  public static final String CreativeAdapterFactoryAppID = "CreativeAdapterFactoryAppID";
  public static final String CreativeAdapterFactoryAdServiceMap =
      "CreativeAdapterFactoryAdServiceMap";

  /**
   * This is a class-name string, not a class reference, so nothing here depends on that class at
   * compile time.
   */
  public static final String MoPubCreativeAdapterFactoryClass =
      "com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory";

  /**
   * Returns null; no {@link CreativeAdapter} is created here.
   */
  public static CreativeAdapter instantiate(CreativeAdapterType adapterType,
      Map<String, Object> params) {
    // Callers get null for every adapter type and parameter map, so they must handle a null
    // adapter.
    return null;
  }
}
