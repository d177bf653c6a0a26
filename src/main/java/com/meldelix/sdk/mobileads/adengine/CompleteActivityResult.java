package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad engine's answer to completeActivity: data.reward when the credit was valid, or
 * data.errors.
 */
public class CompleteActivityResult extends AdEngineResult {
    private final IncentivizedReward mReward;

    public CompleteActivityResult(Context context, SimpleHttpResponse httpResponse) {
        super(context, httpResponse);
        JSONObject data = getDataJSON();
        JSONObject reward = data != null ? data.optJSONObject("reward") : null;
        mReward = reward != null ? new IncentivizedReward(reward) : null;
    }

    /**
     * @return the reward, or null when the answer has none
     */
    public IncentivizedReward getReward() {
        return mReward;
    }

    /**
     * @return the errors the answer lists, or null
     */
    public JSONArray getErrors() {
        JSONObject data = getDataJSON();
        return data != null ? data.optJSONArray("errors") : null;
    }
}
