/*
 * Runs the anonymous sign-in. signIn reads the device id stored for this install, or creates it on
 * first use, and sends it with the app id through SignInCall. In the completion, the answer's data
 * is parsed into an AnonymousSession. Each outcome, success or failure, goes first to the delegate
 * if one is set, then to the callback. The delegate field is volatile because setAdsDelegate may
 * run on a different thread from the completion.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.DapiAnonAuthHandler;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiResult;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets anonymous sessions from the sign-in call (auth.anonymousSignIn) for the game's app id and a
 * device id kept per install. Tells the AdsDelegate of each outcome on the main looper.
 */
public class AnonymousAuthorizationProvider {
    private static final String SESSION_LOG = "AnonymousSession";
    private static final String PREFS = "meldelix_anon_auth";
    private static final String DEVICE_ID_KEY = "deviceId";

    private final Context mContext;
    private final String mAppId;
    private volatile AdsDelegate mAdsDelegate;

    public AnonymousAuthorizationProvider(Context context, String appId) {
        mContext = context.getApplicationContext();
        mAppId = appId;
    }

    public void setAdsDelegate(AdsDelegate delegate) {
        mAdsDelegate = delegate;
    }

    /**
     * Makes the sign-in call; the callback and the delegate are answered on the main looper.
     */
    public void signIn(final DapiAnonAuthHandler.AnonAuthCallback callback) {
        new SignInCall(mAppId, getDeviceId()).execute(new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                AnonymousSession session = null;
                String error = result.getErrorMessage();
                // Data that is not a JSONObject, including null, leaves session null. The result's
                // own error message, or the default below, is then reported.
                if (result.getData() instanceof JSONObject) {
                    try {
                        session = new AnonymousSession((JSONObject) result.getData());
                    } catch (JSONException e) {
                        // A malformed answer replaces any server error message with the JSON parse
                        // error text.
                        error = "Invalid sign-in answer: " + e.getMessage();
                    }
                }
                // The volatile field is read once, so a single delegate hears the whole outcome
                // even if setAdsDelegate runs meanwhile.
                AdsDelegate delegate = mAdsDelegate;
                if (session != null) {
                    if (delegate != null) {
                        delegate.sessionStartSuccessful(SESSION_LOG, session.getZid());
                    }
                    callback.onSuccess(session);
                } else {
                    // Neither the delegate nor callback.onError ever receives a null message.
                    if (error == null) {
                        error = "Sign-in failed";
                    }
                    if (delegate != null) {
                        delegate.sessionStartFailure(SESSION_LOG, error);
                    }
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Synchronized so that two first calls at once cannot each create and store a different id.
     * apply() writes to disk later, but the preferences object holds the new value at once for the
     * next read.
     */
    private synchronized String getDeviceId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    private static class SignInCall extends ApiCall<ApiResult> {
        private final String mAppId;
        private final String mDeviceId;

        SignInCall(String appId, String deviceId) {
            super("auth", "anonymousSignIn");
            mAppId = appId;
            mDeviceId = deviceId;
        }

        @Override
        public JSONObject getParameters() throws JSONException {
            // The app id and the device id are the call's only parameters.
            return new JSONObject().put("appId", mAppId).put("deviceId", mDeviceId);
        }

        @Override
        public ApiResult createResult(SimpleHttpResponse httpResponse) {
            return new ApiResult(httpResponse);
        }
    }
}
