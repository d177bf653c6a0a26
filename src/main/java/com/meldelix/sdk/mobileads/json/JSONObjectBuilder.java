package com.meldelix.sdk.mobileads.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject without checked exceptions.
 */
public class JSONObjectBuilder {
  private final JSONObject mJSONObject = new JSONObject();

  /** Puts the value under key; a null value removes the key. */
  public JSONObjectBuilder put(String key, Object value) {
    try {
      mJSONObject.put(key, value);
    } catch (JSONException e) {
      // only a null key or a non-finite number end up here; they are left out
    }
    return this;
  }

  public JSONObject getJSONObject() {
    return mJSONObject;
  }
}
