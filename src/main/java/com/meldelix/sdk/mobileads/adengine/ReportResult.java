package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad engine's answer to report.
 */
public class ReportResult extends AdEngineResult {
    private static final String SHOULD_RETRY = "shouldRetry";

    private boolean mShouldRetry;

    public ReportResult(Context context, SimpleHttpResponse httpResponse) {
        super(context, httpResponse);
        JSONObject data = getDataJSON();
        if (data != null) {
            mShouldRetry = data.optBoolean(SHOULD_RETRY, false);
            return;
        }
        // Without data the upload is retried unless the error answer says otherwise.
        JSONObject error = null;
        try {
            JSONObject body = httpResponse.getBodyAsJSONObject("UTF-8");
            if (body != null) {
                error = body.optJSONObject("error");
                JSONArray calls = body.optJSONArray("calls");
                if (error == null && calls != null && calls.optJSONObject(0) != null) {
                    error = calls.optJSONObject(0).optJSONObject("error");
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            // not JSON: no error object to read
        }
        mShouldRetry = error == null || error.optBoolean(SHOULD_RETRY, true);
    }

    /**
     * @return true when the events should be sent again: the call failed without data and no
     *         error said otherwise, or the answer says "shouldRetry":true
     */
    public boolean shouldRetry() {
        return mShouldRetry;
    }
}
