package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * The user's ad consent as the ad engine last sent it (client storage key ad_consent). A change is
 * announced with the local broadcast {@link #ACTION_CONSENT_CHANGED}, once init has given a context.
 */
public class PrivacyConsent {
    public static final String ACTION_CONSENT_CHANGED = "com.meldelix.ads.consent.changed";
    private static final String STATUS_KEY = "status";

    public enum Status {
        Unknown, Yes, No
    }

    private static final PrivacyConsent sInstance = new PrivacyConsent();

    private Context mContext;
    private Status mStatus = Status.Unknown;

    private PrivacyConsent() {
    }

    public static PrivacyConsent getInstance() {
        return sInstance;
    }

    /**
     * Gives the context the change broadcast is sent with; the application context is kept.
     */
    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized Status getStatus() {
        return mStatus;
    }

    /**
     * Reads "status" (Yes, No; anything else is Unknown) and broadcasts when it differs from the
     * current status.
     */
    public void updateWithJson(JSONObject json) {
        Status status;
        try {
            status = Status.valueOf(json.optString(STATUS_KEY));
        } catch (IllegalArgumentException e) {
            status = Status.Unknown;
        }
        Context context;
        synchronized (this) {
            if (status == mStatus) {
                return;
            }
            mStatus = status;
            context = mContext;
        }
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CONSENT_CHANGED));
        }
    }
}
