/*
 * Builds the ad engine's selectAds call. The constructor keeps the slot names and the request id,
 * addArguments writes them as "slots" and "requestId", and createResult turns the HTTP answer into
 * a SelectAdsResult using the same context.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad engine for line items for the given slots.
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
    private final List<String> mSlotNames;
    private final String mRequestId;

    public SelectAdsCall(Context context, List<String> slotNames, String requestId, int clientId) {
        super(context, "selectAds", clientId);
        mSlotNames = slotNames;
        mRequestId = requestId;
    }

    @Override
    protected void addArguments(JSONObject args) throws JSONException {
        // The JSONArray follows the list's iteration order, so the request names the slots in the
        // caller's order.
        args.put("slots", new JSONArray(mSlotNames));
        args.put("requestId", mRequestId);
    }

    @Override
    public SelectAdsResult createResult(SimpleHttpResponse httpResponse) {
        return new SelectAdsResult(mContext, httpResponse);
    }
}
