package com.meldelix.sdk.mobileads;

/**
 * Handed by the game to a banner, which passes it on to its internal rich creatives.
 */
public interface FacebookDelegate {
}
