package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credit the ad engine issues with a rewarded line item. The client hands it back
 * (completeActivity) to claim the reward.
 */
public class IncentivizedCredit {
  private final String mImpressionId;
  private final String mAdSlotName;
  private final String mProviderPayload;
  private final String mProviderPayloadSignature;
  private final String mRewardClaim;
  private final String mRewardClaimSignature;
  private int mNotificationCount = 0;
  private boolean mExpValidationReqInProgress = false;

  /** Parses the CREDIT JSON of a line item. */
  public IncentivizedCredit(JSONObject json) {
    mImpressionId = LineItem.optString(json, "impressionId");
    mAdSlotName = LineItem.optString(json, "adSlotName");
    mProviderPayload = LineItem.optString(json, "providerPayload");
    mProviderPayloadSignature = LineItem.optString(json, "providerPayloadSignature");
    mRewardClaim = LineItem.optString(json, "rewardClaim");
    mRewardClaimSignature = LineItem.optString(json, "rewardClaimSignature");
  }

  /** The CREDIT JSON as the ad engine issued it (null values left out). */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("impressionId", mImpressionId);
      json.put("adSlotName", mAdSlotName);
      json.put("providerPayload", mProviderPayload);
      json.put("providerPayloadSignature", mProviderPayloadSignature);
      json.put("rewardClaim", mRewardClaim);
      json.put("rewardClaimSignature", mRewardClaimSignature);
    } catch (JSONException e) {
      // only thrown for a null key
    }
    return json;
  }

  public String getImpressionId() {
    return mImpressionId;
  }

  public String getAdSlotName() {
    return mAdSlotName;
  }

  public String getProviderPayload() {
    return mProviderPayload;
  }

  public String getProviderPayloadSignature() {
    return mProviderPayloadSignature;
  }

  public String getRewardClaim() {
    return mRewardClaim;
  }

  public String getRewardClaimSignature() {
    return mRewardClaimSignature;
  }

  /** How many times the game has been notified of this credit. */
  public int getNotificationCount() {
    return mNotificationCount;
  }

  public void setNotificationCount(int count) {
    mNotificationCount = count;
  }

  /** Whether a completeActivity validation of this credit is under way. */
  public boolean isExpValidationReqInProgress() {
    return mExpValidationReqInProgress;
  }

  public void setExpValidationReqInProgress(boolean inProgress) {
    mExpValidationReqInProgress = inProgress;
  }
}
