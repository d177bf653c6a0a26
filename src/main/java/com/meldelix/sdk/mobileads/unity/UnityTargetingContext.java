package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the targeting parameters the Unity game sets before start. UnityHelper.start hands them to
 * the manager, after which they travel with every ad request.
 */
public class UnityTargetingContext {

    /** The parameters by key; a key added again replaces its value. */
    private final Map<String, AdTargetingValue> mParameters = new LinkedHashMap<String, AdTargetingValue>();

    public UnityTargetingContext() {
    }

    public void addParameter(String key, String value) {
        mParameters.put(key, new AdTargetingValue(value));
    }

    public void addParameter(String key, long value) {
        mParameters.put(key, new AdTargetingValue(value));
    }

    public void addParameter(String key, double value) {
        mParameters.put(key, new AdTargetingValue(value));
    }

    public void addParameter(String key, boolean value) {
        mParameters.put(key, new AdTargetingValue(value));
    }

    /**
     * Adds every parameter to the manager as a global context parameter. The manager must have
     * been started.
     */
    public void addParametersToManager() {
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            MeldelixAdsManager.addGlobalContextParameter(entry.getKey(), entry.getValue());
        }
    }
}
