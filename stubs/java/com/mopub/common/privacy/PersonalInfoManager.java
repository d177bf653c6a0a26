/* Stand-in for the MoPub SDK's PersonalInfoManager, for building and testing here (reached by reflection). */
package com.mopub.common.privacy;

public class PersonalInfoManager {
    /** Each call in order: "grant" or "revoke". */
    public static final java.util.List<String> sCalls = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The consent last given: null before any call. */
    public static volatile Boolean sConsent;

    public void grantConsent() {
        sCalls.add("grant");
        sConsent = true;
    }

    public void revokeConsent() {
        sCalls.add("revoke");
        sConsent = false;
    }
}
