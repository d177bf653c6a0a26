package com.meldelix.sdk.mobileads.adengine;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One client storage entry: a JSON value (object, array, number, string or boolean) and the time
 * in epoch milliseconds it expires at. Commands look like {"value":<any>,"expiresIn":<seconds>},
 * without expiresIn the default lifetime applies.
 */
public class ClientStorageValue {
    private static final String VALUE = "value";
    private static final String EXPIRES_IN = "expiresIn";
    private static final String EXPIRATION = "expiration";

    private Object mValue;
    private long mExpiration;

    public ClientStorageValue() {
    }

    /**
     * @param value the JSON text of the value, as the persisting form holds it
     * @param expiration epoch milliseconds
     */
    public ClientStorageValue(String value, long expiration) {
        try {
            mValue = new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            mValue = value;
        }
        mExpiration = expiration;
    }

    public void set(JSONObject command, int defaultExpirationInSeconds) throws JSONException {
        mValue = command.get(VALUE);
        setExpiration(command, defaultExpirationInSeconds);
    }

    /**
     * Adds the command's number to the value; a missing or non-numeric value counts as 0.
     */
    public void incrBy(JSONObject command, int defaultExpirationInSeconds) throws JSONException {
        Object increment = command.get(VALUE);
        if (!(increment instanceof Number)) {
            throw new JSONException("incrBy value is not a number: " + increment);
        }
        Number current = mValue instanceof Number ? (Number) mValue : 0;
        if (isIntegral(current) && isIntegral((Number) increment)) {
            mValue = current.longValue() + ((Number) increment).longValue();
        } else {
            mValue = current.doubleValue() + ((Number) increment).doubleValue();
        }
        setExpiration(command, defaultExpirationInSeconds);
    }

    public boolean shouldBePurged(Date now) {
        return mExpiration <= now.getTime();
    }

    /**
     * @param persisting true: {"value":"<JSON text>","expiration":<epoch ms>}, read back by the
     *                   String constructor; false: {"value":<the value itself>}
     */
    public JSONObject getJSON(boolean persisting) throws JSONException {
        JSONObject json = new JSONObject();
        if (persisting) {
            json.put(VALUE, mValue instanceof String ? JSONObject.quote((String) mValue) : String.valueOf(mValue));
            json.put(EXPIRATION, mExpiration);
        } else {
            json.put(VALUE, mValue);
        }
        return json;
    }

    private void setExpiration(JSONObject command, int defaultExpirationInSeconds) {
        long expiresIn = command.optLong(EXPIRES_IN, defaultExpirationInSeconds);
        mExpiration = System.currentTimeMillis() + expiresIn * 1000L;
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long;
    }
}
