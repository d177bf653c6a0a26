package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was shown in the last full-screen ad: the line item's ids and, for mediated ads, the
 * network and its creative id. Its toString() form is read back by the String constructor.
 */
public class AdImpressionDetails {
  private final JSONObject mDetails;

  public AdImpressionDetails(LineItem ad, String network, String networkCreativeId) {
    mDetails = new JSONObject();
    try {
      mDetails.put("adSlotName", ad.getAdSlotName());
      mDetails.put("impressionId", ad.getImpressionId());
      mDetails.put("lineItemId", ad.getLineItemId());
      mDetails.put("creativeId", ad.getCreativeId());
      mDetails.put("network", network);
      mDetails.put("networkCreativeId", networkCreativeId);
    } catch (JSONException e) {
      // keys are never null
    }
  }

  /** Reads back a toString() form; unreadable text gives empty details. */
  public AdImpressionDetails(String details) {
    JSONObject json;
    try {
      json = new JSONObject(details);
    } catch (JSONException e) {
      json = new JSONObject();
    }
    mDetails = json;
  }

  @Override
  public String toString() {
    return mDetails.toString();
  }
}
