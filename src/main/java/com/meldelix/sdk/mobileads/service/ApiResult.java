package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps and parses the API call result information and error conditions
 *
 */
public class ApiResult {

    static final String CHAR_SET = "UTF-8";
    static final String OK_STATUS_MESSAGE = "OK";
    static final String NO_RESPONSE_ERROR_TYPE = "NoResponseBody";

    private final boolean mAuthException;
    private final boolean mSessionExpired;
    private final SimpleHttpResponse mHttpResponse;
    private final Object mData;
    private final String mErrorMessage;
    private final String mErrorType;

    /**
     * HTTP Response and JSON result encapsulation used for errors at various levels of operation
     * @param httpResponse from web service request
     */
    public ApiResult(SimpleHttpResponse httpResponse) {

        String type = null;
        Object data = null;
        String message = null;

        // Parse the HTTP response and pull out data/error results
        try {
            // Parsing runs in a fixed order: no body, then a top-level error, then the first calls
            // entry, which holds either an error or data.
            JSONObject resultObject = httpResponse.getBodyAsJSONObject(CHAR_SET);

            // Top level error
            if (resultObject == null) {
                // A null body becomes a NoResponseBody error carrying the HTTP status, e.g.
                // "HttpResponse 404 " followed by the status message.
                type = NO_RESPONSE_ERROR_TYPE;
                message = "HttpResponse " + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage();
            } else if (resultObject.has(DapiResponseKey.Error)) {
                JSONObject error = resultObject.getJSONObject(DapiResponseKey.Error);
                type = error.getString(DapiResponseKey.Type);
                message = error.getString(DapiResponseKey.Message);
            } else {
                // Only the first entry is read, matching the single-entry calls array ApiCall
                // sends.
                JSONObject callsResult = (JSONObject) resultObject.getJSONArray(DapiResponseKey.Calls).get(0);

                // Final error 
                if (callsResult.has(DapiResponseKey.Error)) {
                    JSONObject error = callsResult.getJSONObject(DapiResponseKey.Error);
                    type = error.getString(DapiResponseKey.Type);
                    message = error.getString(DapiResponseKey.Message);

                // Success! Finally.
                } else {
                    // A missing data key throws JSONException, which is reported as an error of
                    // type JSONException.
                    data = callsResult.get(DapiResponseKey.Data);
                }
            }
        } catch (JSONException je) {
            // Parse failures use the exception's simple class name as the error type; data is set
            // only on the success path, so it stays null here.
            type = je.getClass().getSimpleName();
            message = je.getMessage();
        } catch (UnsupportedEncodingException e) {
            type = e.getClass().getSimpleName();
            message = e.getMessage();
        }

        // Read only properties
        mData = data;
        mErrorType = type;
        mErrorMessage = message;
        // Both flags compare case-insensitively against the error type; a null type gives false.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
        mHttpResponse = httpResponse;
    }

    /**
     * Reusable/extendable ApiResult wrapper that can be modified to any specific data result type.
     *
     * Null data should be accompanied by error information.
     *
     * @param data to return to Api Caller
     * @param errorType Meldelix API error type identifier
     * @param errorMessage
     */
    public ApiResult(final Object data, final String errorType, final String errorMessage) {

        // Read only properties
        mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);

        // Make a fake successful HttpResponse, DO THIS LAST
        if (data != null) {
            // With data present the response looks like HTTP 200 OK; otherwise it carries only the
            // error type.
            this.mHttpResponse = new SimpleHttpResponse(200, OK_STATUS_MESSAGE, null);
        } else {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }

    public SimpleHttpResponse getHttpResponse() {
        return mHttpResponse;
    }

     public String getErrorType() {
        return mErrorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Object getData() {
        return mData;
    }
    
    public boolean hasData() {
        return mData != null;
    }

    /**
     * @return true if there was a core auth error
     */
    public boolean hasCoreAuthExceptionError() {

        return mAuthException;
    }

    /**
     * @return true if there was a session expired auth error
     */
    public boolean hasAuthSessionExpiredError() {
        return mSessionExpired;
    }

    public static boolean isCoreAuthException(String errorType) {
        return ApiError.CoreAuthException.equalsIgnoreCase(errorType);
    }

    public static boolean isAuthSessionExpired(String errorType) {
        return ApiError.AuthSessionExpired.equalsIgnoreCase(errorType);
    }

    /**
     * Keys read from the service's response JSON; they must match the names the server sends.
     */
    interface DapiResponseKey {
        String Type = "type";
        String Message = "message";
        String Calls = "calls";
        String Data = "data";
        String Error = "error";
    }

    interface ApiError {
        String CoreAuthException = "core.authException";
        String AuthSessionExpired = "auth.sessionExpired";
    }
}
