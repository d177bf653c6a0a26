package com.meldelix.sdk.mobileads;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Named targeting values: a controller's local targeting, or the global context sent with every
 * ad engine call.
 */
public class AdTargetingParameters {
  private final Map<String, AdTargetingValue> mParameters = new HashMap<String, AdTargetingValue>();

  public void add(String key, AdTargetingValue value) {
    mParameters.put(key, value);
  }

  public void remove(String key) {
    mParameters.remove(key);
  }

  public void removeAll() {
    mParameters.clear();
  }

  /** Puts each parameter's plain value into map, replacing what is there under the same key. */
  public void addToMap(Map<String, Object> map) {
    for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
      map.put(entry.getKey(), entry.getValue().getValue());
    }
  }

  /** Puts each parameter's plain value into json, replacing what is there under the same key. */
  public void addToJSON(JSONObject json) {
    for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
      try {
        json.put(entry.getKey(), entry.getValue().getValue());
      } catch (JSONException e) {
        // a NaN or infinite number is left out
      }
    }
  }

  @Override
  public String toString() {
    return mParameters.toString();
  }
}
