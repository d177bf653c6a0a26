/* Stand-in for the MoPub SDK's SdkInitializationListener, for building and testing here. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
