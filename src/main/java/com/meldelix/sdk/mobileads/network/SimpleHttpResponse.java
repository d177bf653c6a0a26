package com.meldelix.sdk.mobileads.network;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status, status message and body of an HTTP answer. A response built from an error string or an
 * exception has status 0 and no body.
 */
public class SimpleHttpResponse {
    private final int mStatusCode;
    private final String mStatusMessage;
    private final byte[] mBody;

    public SimpleHttpResponse(int statusCode, String statusMessage, byte[] body) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
        mBody = body;
    }

    public SimpleHttpResponse(String error) {
        this(0, error, null);
    }

    public SimpleHttpResponse(Exception exception) {
        this(0, String.valueOf(exception), null);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * @return the body parsed as a JSON object, or null when there is no body
     */
    public JSONObject getBodyAsJSONObject(String charset) throws JSONException, UnsupportedEncodingException {
        if (mBody == null || mBody.length == 0) {
            return null;
        }
        return new JSONObject(new String(mBody, charset));
    }
}
