package com.meldelix.sdk.mobileads.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One slot of a selectAds answer: its line items in waterfall order and the server's status.
 */
public class AdSlotResult {
  /** The line item being loaded or shown; starts as the first one. */
  public LineItem ad;
  public List<LineItem> ads;
  /** The last line item of the waterfall. */
  public LineItem lastAd;
  public String requestId;
  /** Empty or null when the server fulfilled the slot. */
  public String serverUnfulfilledBitmask;
  public String errorMessage;

  /**
   * Builds the result from a slot's JSON
   * ({"requestId","unfulfilledBitmask","errorMessage","lineItems":[...]}).
   */
  public static AdSlotResult fromJSON(String slotName, JSONObject json) {
    AdSlotResult result = new AdSlotResult();
    result.requestId = LineItem.optString(json, "requestId");
    result.serverUnfulfilledBitmask = LineItem.optString(json, "unfulfilledBitmask");
    result.errorMessage = LineItem.optString(json, "errorMessage");
    result.ads = new ArrayList<LineItem>();
    JSONArray items = json.optJSONArray("lineItems");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null) {
        result.ads.add(new LineItem(item, slotName));
      }
    }
    if (!result.ads.isEmpty()) {
      result.ad = result.ads.get(0);
      result.lastAd = result.ads.get(result.ads.size() - 1);
    }
    return result;
  }
}
