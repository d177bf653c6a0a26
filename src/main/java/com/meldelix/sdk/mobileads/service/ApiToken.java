package com.meldelix.sdk.mobileads.service;

import android.util.Log;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiToken provides wrapper for DAPI auth tokens.
 *
 */
public class ApiToken {
    static String LOG_TAG = "ApiToken";
    static String PARSE_ERROR = "Error parsing tokenJSON";
    private final JSONObject mToken;

    /**
     * Constructor for raw json data
     * @param token json data that represents the API auth token
     */
    public ApiToken(JSONObject token) {
        // The JSON object is kept as given, not copied.
        mToken = token;
    }

    /**
     * Parses a token from a JSON string
     *
     * @param tokenJSON  string used to populate the JSONObject
     * @return the token, or null if the string is null or cannot be parsed
     */
    public static ApiToken createTokenFromJSON(String tokenJSON) {
        // Returns null both for null input and for JSON that does not parse; only the parse error
        // is logged.
        if (tokenJSON != null) {
            try {
                JSONObject json = new JSONObject(tokenJSON);
                return new ApiToken(json);
            } catch (JSONException je) {
                Log.e(LOG_TAG, PARSE_ERROR, je);
            }
        }
        return null;
    }

    /**
     * Constructor for a token built from its parts
     *
     * @param socialNetworkId socialNetworkId to set for the token
     * @param applicationId used to identify the application token
     * @param zid Meldelix Id of the current user
     * @param socialNetworkUserId social network user id of current user
     * @param socialNetworkAccessToken social network token of current user
     */
   public ApiToken(int socialNetworkId, String applicationId, String zid, String socialNetworkUserId, String socialNetworkAccessToken) {
        JSONObjectBuilder tokenBuilder = new JSONObjectBuilder();
        tokenBuilder.put(ApiTokenJson.AppId, applicationId);
        tokenBuilder.put(ApiTokenJson.SocialNetworkId, socialNetworkId);
        tokenBuilder.put(ApiTokenJson.Zid, zid);

        // If we're Facebook, we need to add the token to the session on the control side
        if (socialNetworkId == SocialNetworkId.Facebook) {
            JSONObjectBuilder facebookSessionBuilder = new JSONObjectBuilder();
            facebookSessionBuilder.put(ApiTokenJson.FacebookUserId, socialNetworkUserId);
            facebookSessionBuilder.put(ApiTokenJson.FacebookAccessToken, socialNetworkAccessToken);
            tokenBuilder.put(ApiTokenJson.Session, facebookSessionBuilder.getJSONObject());
        } else {
            tokenBuilder.put(ApiTokenJson.Session, socialNetworkAccessToken);
        }

        mToken = tokenBuilder.getJSONObject();

    }

    /**
     * @return json data that represents the token
     */
    public JSONObject getToken() {
        // Returns the held object itself; ApiCall places it in the payload under the t key.
        return mToken;
    }

   @Override
    public String toString() {
        return String.valueOf(mToken);
    }


    public interface SocialNetworkId {
        int Facebook = 1;
        int Meldelix = 18;
        int Gwf = 22;
        int Anonymous = 24;
        int ZLive = 104;
    }

   /**
    * Single-letter keys form the token wire format; renaming one changes what the service
    * receives.
    */
   interface ApiTokenJson {
        String Zid = "u";
        String AppId = "a";
        String Session = "s";
        String SocialNetworkId = "n";
        String FacebookUserId = "user_id";
        String FacebookAccessToken = "access_token";
    }
}
