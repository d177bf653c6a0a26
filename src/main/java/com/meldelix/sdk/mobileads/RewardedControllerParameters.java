package com.meldelix.sdk.mobileads;

/**
 * Parameters for a {@link RewardedController}.
 */
public class RewardedControllerParameters extends InterstitialControllerParameters {
}
