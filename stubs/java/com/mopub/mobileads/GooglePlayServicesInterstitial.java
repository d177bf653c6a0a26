/* Stand-in for MoPub's AdMob Interstitial adapter, for building and testing here (reached by reflection). */
package com.mopub.mobileads;

import android.os.Bundle;

public class GooglePlayServicesInterstitial {

    public static class GooglePlayServicesMediationSettings {
        /** The npa bundles set on any instance, in order. */
        public static final java.util.List<Bundle> sNpaBundles = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void setNpaBundle(Bundle npaBundle) {
            sNpaBundles.add(npaBundle);
        }
    }
}
