/* Stand-in for MoPub's AdMob Banner adapter, for building and testing here (reached by reflection). */
package com.mopub.mobileads;

import android.os.Bundle;

public class GooglePlayServicesBanner {

    public static class GooglePlayServicesMediationSettings {
        public void setNpaBundle(Bundle npaBundle) {
        }
    }
}
