package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONObject;

/**
 * Result of an ad engine call. The answer's "clientStorage" commands are applied to
 * AdEngineClientStorage when the result is made.
 */
public class AdEngineResult extends ApiResult {

    public AdEngineResult(Context context, SimpleHttpResponse httpResponse) {
        super(httpResponse);
        JSONObject data = getDataJSON();
        if (data != null && data.optJSONObject("clientStorage") != null) {
            AdEngineClientStorage.getSharedStorage(context).update(data.optJSONObject("clientStorage"));
        }
    }

    /**
     * @return true for an HTTP 200 answer with data and no error
     */
    public boolean isSuccess() {
        return getErrorType() == null && hasData() && getHttpResponse().getStatusCode() == 200;
    }

    /**
     * @return the data when it is a JSON object, else null
     */
    protected JSONObject getDataJSON() {
        return getData() instanceof JSONObject ? (JSONObject) getData() : null;
    }
}
