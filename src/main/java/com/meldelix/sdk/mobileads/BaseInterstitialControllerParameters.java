package com.meldelix.sdk.mobileads;

/**
 * Parameters for the full-screen controllers, which share the factory's credit queue.
 */
public class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {
  public IncentivizedCreditQueue mIncentivizedCreditQueue;
}
