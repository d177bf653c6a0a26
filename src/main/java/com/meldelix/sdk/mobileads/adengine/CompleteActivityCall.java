/*
 * Builds the completeActivity call. The credit goes as JSON under "credit" next to the shared
 * arguments, and the answer is wrapped in a CompleteActivityResult made with the same context.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad engine to validate a credit and give its reward.
 */
public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {
    private final IncentivizedCredit mCredit;

    public CompleteActivityCall(Context context, IncentivizedCredit credit, int clientId) {
        super(context, "completeActivity", clientId);
        mCredit = credit;
    }

    @Override
    protected void addArguments(JSONObject args) throws JSONException {
        // The credit is turned into JSON only when the parameters are built, not in the
        // constructor.
        args.put("credit", mCredit.toJSON());
    }

    @Override
    public CompleteActivityResult createResult(SimpleHttpResponse httpResponse) {
        return new CompleteActivityResult(mContext, httpResponse);
    }
}
