package com.meldelix.sdk.mobileads;

/**
 * Parameters for a {@link PrestitialController}.
 */
public class PrestitialControllerParameters extends InterstitialControllerParameters {
}
