package com.meldelix.sdk.mobileads;

/**
 * Parameters for an {@link InterstitialController}.
 */
public class InterstitialControllerParameters extends BaseInterstitialControllerParameters {
}
