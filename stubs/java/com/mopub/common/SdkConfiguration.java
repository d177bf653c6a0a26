/* Stand-in for the MoPub SDK's SdkConfiguration, for building and testing here (reached by reflection). */
package com.mopub.common;

public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
