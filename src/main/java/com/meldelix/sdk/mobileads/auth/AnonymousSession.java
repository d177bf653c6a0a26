package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.service.ApiToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An anonymous session from the sign-in call: the user's zid, the social network id and the API
 * token that later calls carry.
 */
public class AnonymousSession {
    private static final String PLAYER_ID_KEY = "player_id";

    private final String mZid;
    private final int mSnid;
    private final ApiToken mApiToken;

    /**
     * @param data the sign-in answer: {"zid":"..","snid":24,"token":{...}}
     */
    public AnonymousSession(JSONObject data) throws JSONException {
        mZid = data.getString("zid");
        mSnid = data.getInt("snid");
        mApiToken = new ApiToken(data.getJSONObject("token"));
    }

    public String getZid() {
        return mZid;
    }

    public int getSnid() {
        return mSnid;
    }

    public ApiToken getApiToken() {
        return mApiToken;
    }

    /**
     * @return the player id the ad engine keeps in client storage, or null when there is none
     */
    public String getPlayerIdFromClientStorage(Context context) {
        try {
            JSONObject values = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();
            if (values == null || !values.has(PLAYER_ID_KEY)) {
                return null;
            }
            return String.valueOf(new JSONObject(values.getString(PLAYER_ID_KEY)).get("value"));
        } catch (JSONException e) {
            return null;
        }
    }
}
