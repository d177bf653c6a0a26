package com.meldelix.sdk.mobileads.service;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.network.URLEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Execution wrapper for API calls to the Meldelix DAPI service.
 *
 * @param <Result> type of ApiResult to return
 */
public abstract class ApiCall<Result extends ApiResult> {
    private static final String LOG_TAG = ApiCall.class.getSimpleName();

    public static final String MELDELIX_API_URL = "https://api.meldelix.com";

    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String HTTP_METHOD = "POST";
    public static final String DAPI_VERSION = "1.2";

    /**
     * Shared by every call created afterwards; each call copies it into mURL when constructed, so
     * changing it later leaves existing calls alone.
     */
    private static String DEFAULT_URL = MELDELIX_API_URL;

    private final String mPlugin;
    private final String mMethod;
    private ApiToken mToken;
    private String mURL = DEFAULT_URL;
    private int mConnectionTimeoutOverride;

    public static String getDefaultURL() {
        return DEFAULT_URL;
    }

    public static void setDefaultURL(String url) {
        // Null or empty input is ignored and the previous default kept.
        if (!TextUtils.isEmpty(url)) {
            DEFAULT_URL = url;
        }
    }

    public ApiCall(String plugin, String method) {
        mPlugin = plugin;
        mMethod = method;
    }

    public String getPlugin() {
        return mPlugin;
    }

    public String getMethod() {
        return mMethod;
    }

    public ApiToken getToken() {
        return mToken;
    }

    public void setToken(ApiToken token) {
        mToken = token;
    }

    /**
     * @return URL that will be used to call the DAPI service for this call
     */
    public String getURL() {
        return mURL;
    }

    /**
     * Set the URL that will be used to call the DAPI service for this call
     */
    public void setURL(String url) {
        mURL = url;
    }

    /**
     * Set the connection timeout for this api call. 0 means use default.
     * @param connectionTimeout
     */
    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeoutOverride = connectionTimeout;
    }

    /**
     * Use the shared thread pool for executing the api call
     * @param callback from the complete call
     * @return SimpleHttpRequest that is making the http web call
     */
    public SimpleHttpRequest execute(final CompletionBlock<Result> callback) {
        return execute(ServiceThreadPoolExecutor.getSharedThreadPool(), callback);
    }

    /**
     * Makes the web service request on the a separate thread.
     * @param executor that will run the async process
     * @param callback from the complete call
     * @return SimpleHttpRequest that is making the http web call
     */
    public SimpleHttpRequest execute(final Executor executor, final CompletionBlock<Result> callback) {
        // The URL is fixed here, so setURL after execute does not affect this request. The request
        // is returned before its body is set, while the executor is still working on it.
        final SimpleHttpRequest httpRequest = new SimpleHttpRequest(mURL, HTTP_METHOD);

        executor.execute(new AsyncExecutionBlock<Result>(callback) {

            @Override
            protected Result execute() {
                SimpleHttpResponse httpResponse;
                try {
                    URLEncodedForm encodedApiCall = ApiCall.this.buildRequestBody();
                    httpRequest.setBody(encodedApiCall.getBytes(), CONTENT_TYPE);

                    // Zero or a negative value keeps the request's default timeout.
                    if (mConnectionTimeoutOverride > 0) {
                        httpRequest.setConnectionTimeout(mConnectionTimeoutOverride);
                    }

                    httpResponse = httpRequest.executeSynchronously();
                } catch (Exception ex) {
                    // Any failure while building or sending becomes an error response, so
                    // createResult and postExecute still run.
                    Log.w(LOG_TAG, "Exception creating httpRequest for call "+mPlugin+ "." + mMethod, ex);
                    httpResponse = new SimpleHttpResponse(ex);
                }
                
                // Create result wrapper object that takes the result and returns the API type back to caller
                Result result = ApiCall.this.createResult(httpResponse);

                // Check for ApiCall specific errors
                ApiCall.this.postExecute(result);

                return result;
            }
        });
        
        return httpRequest;
    }

    /**
     * @return the parameters needed as part of the API call.
     * @throws JSONException
     */
    public abstract JSONObject getParameters() throws JSONException;

    /**
     * Creates the API type result for this ApiCall object
     * @param httpResponse HTTP response from the API call
     * @return Result the API call response object
     */
    public abstract Result createResult(SimpleHttpResponse httpResponse);

    /**
     * Handle class specific errors post api call, if necessary.
     * @param result
     */
    protected void postExecute(Result result) {}

    /**
     * Method used to build the request body that's sent to the service
     * @throws JSONException, UnsupportedEncodingException
     */
    protected URLEncodedForm buildRequestBody() throws JSONException, UnsupportedEncodingException {
        // Create the DAPI json api call structure
        JSONObject args = getParameters();
        JSONObject callsArrayItem = new JSONObject();
        // The method name is plugin and method joined by a dot, e.g. plugin "ads" and method "get"
        // give "ads.get".
        callsArrayItem.put(DapiMethodCallParameter.Method, mPlugin + "." + mMethod);
        callsArrayItem.put(DapiMethodCallParameter.Args, args);

        // Calls array has a single entry
        JSONArray callsArray = new JSONArray();
        callsArray.put(callsArrayItem);

        // Create the overall payload including the token
        JSONObject apiCall = new JSONObject();
        apiCall.put(DapiMethodCallParameter.Calls, callsArray);
        if (mToken != null) {
            // The token key is left out entirely when no token is set.
            apiCall.put(DapiMethodCallParameter.Token, mToken.getToken());
        }

        // Create name/value x-www-form-urlencoded string
        URLEncodedForm encodedApiCall = new URLEncodedForm();
        // The body has two fields, v for the version and p for the payload JSON; before encoding,
        // e.g. v=1.2 and p={"c":[{"m":"ads.get","al":{...}}],"t":{...}}.
        encodedApiCall.append(DapiMethodCallParameter.Version, DAPI_VERSION);
        encodedApiCall.append(DapiMethodCallParameter.Payload, apiCall.toString());

        return encodedApiCall;
    }

    /**
     * These single-letter keys are the request wire format; changing one changes what the service
     * receives.
     */
    interface DapiMethodCallParameter {
        String Version = "v";
        String Payload = "p";
        String Token = "t";
        String Calls = "c";
        String Method = "m";
        String Args = "al";
    }
}
