package com.meldelix.sdk.mobileads.model;

import org.json.JSONObject;

/**
 * One content entry of a line item: the creative itself, a third-party payload or a branded asset.
 */
public class AdContent {

  public enum ContentClass { CONTENT, THIRDPARTY, BRANDED_ASSET }

  private final ContentClass mContentClass;
  private final String mPayload;

  /** Parses {"class":..,"payload":..}; an unknown class gives null. */
  public AdContent(JSONObject json) {
    mContentClass = LineItem.optEnum(ContentClass.class, LineItem.optString(json, "class"));
    mPayload = LineItem.optString(json, "payload");
  }

  public ContentClass getContentClass() {
    return mContentClass;
  }

  /** A URL, html or text, by the creative type. */
  public String getPayload() {
    return mPayload;
  }
}
