package com.meldelix.sdk.mobileads.resource;

/**
 * Class used for storing hard coded items in ZAP.
 *
 */
public class ZAPConstants {

    /**
     * This is the ZAP sdk version.
     */
    public static final String ClientVersion = "7.4.0";
    /**
     * This is the standin ad network identifier.
     */
    public static final String STANDIN_AD = "standInAd";
    /**
     * This is the ZADE ad network identifier.
     */
    public static final String ZADE_SDK = "zade";

    /**
     * Identifier for the MoPub ad network, in the same lower-case form as ZADE_SDK.
     */
    public static final String MOPUB_SDK = "mopub";
}
