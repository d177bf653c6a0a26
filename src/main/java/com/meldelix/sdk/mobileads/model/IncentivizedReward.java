package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The reward a rewarded ad offers, or that a validated credit grants.
 */
public class IncentivizedReward {
  private final String mType;
  private final String mValue;
  private final String mValidity;
  private final String mValiditySignature;

  /** Parses the REWARD JSON ({"type","value","validity","validitySignature"}). */
  public IncentivizedReward(JSONObject json) {
    mType = LineItem.optString(json, "type");
    mValue = LineItem.optString(json, "value");
    mValidity = LineItem.optString(json, "validity");
    mValiditySignature = LineItem.optString(json, "validitySignature");
  }

  public String getType() {
    return mType;
  }

  public String getValue() {
    return mValue;
  }

  public String getValidity() {
    return mValidity;
  }

  public String getValiditySignature() {
    return mValiditySignature;
  }

  /** Whether the reward is worth something: both its type and value are set. */
  public boolean hasWorth() {
    return !TextUtils.isEmpty(mType) && !TextUtils.isEmpty(mValue);
  }
}
