/* Stand-in for MoPub's AdMob Banner adapter, for building and testing here (reached by reflection). */
package com.mopub.mobileads;

import android.os.Bundle;

public class GooglePlayServicesBanner {

    public static class GooglePlayServicesMediationSettings {
        /** The npa bundles set on any instance, in order. */
        public static final java.util.List<Bundle> sNpaBundles = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void setNpaBundle(Bundle npaBundle) {
            sNpaBundles.add(npaBundle);
        }
    }
}
