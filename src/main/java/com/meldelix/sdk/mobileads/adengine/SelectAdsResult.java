package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad engine's answer to selectAds: one AdSlotResult per slot in data.slots.
 */
public class SelectAdsResult extends AdEngineResult {
    private static final String LOG_TAG = SelectAdsResult.class.getSimpleName();

    private Map<String, AdSlotResult> mAds;

    public SelectAdsResult(Context context, SimpleHttpResponse httpResponse) {
        super(context, httpResponse);
        JSONObject data = getDataJSON();
        if (data == null) {
            return;
        }
        try {
            JSONObject slots = data.getJSONObject("slots");
            Map<String, AdSlotResult> ads = new LinkedHashMap<String, AdSlotResult>();
            Iterator<String> names = slots.keys();
            while (names.hasNext()) {
                String name = names.next();
                ads.put(name, AdSlotResult.fromJSON(name, slots.getJSONObject(name)));
            }
            mAds = ads;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid selectAds answer", e);
        }
    }

    /**
     * Also false when the data could not be read as slots.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && mAds != null;
    }

    /**
     * @return the slot results by slot name; empty when the call failed
     */
    public Map<String, AdSlotResult> getAds() {
        return mAds != null ? mAds : Collections.<String, AdSlotResult>emptyMap();
    }
}
