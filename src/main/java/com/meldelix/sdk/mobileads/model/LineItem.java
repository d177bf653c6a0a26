/*
 * Turns one line item's JSON object into fixed fields and nested objects, and keeps one changing
 * flag that tells whether a load of it was tried. The constructor reads every value with a
 * tolerant opt-style read, so absent or mistyped values become defaults (0, false, null, -1)
 * rather than errors. The content entries, the client targeting rules, the incentive credit and
 * reward, and the watch-to-earn texts are each built only when the JSON holds a matching object.
 * The nested ClientTargeting later decides whether a client's targeting values satisfy the line
 * item's rules. The two static helpers, optString and optEnum, share the constructor's rule: an
 * absent value gives null.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One line item (an ad with its creative) of a slot, as the ad engine's selectAds answer gives it.
 */
public class LineItem {

  public enum AdSlotType { Banner, Interstitial, Prestitial, Rewarded, CustomContent }

  public enum AdCreativeType { Image, Video, Rich, ThirdParty }

  private final String mAdSlotName;
  private final long mLineItemId;
  private final long mCreativeId;
  private final String mImpressionId;
  private final String mRequestId;
  private final AdSlotType mAdSlotType;
  private final AdCreativeType mAdCreativeType;
  private final String mProviderId;
  private final int mProviderTimeout;
  private final int mRotationInterval;
  private final int mRotationCap;
  private final boolean mUseThirdPartyRefreshRate;
  private final boolean mCloseOnClickthrough;
  private final int mCloseDelay;
  private final String mRedirectURL;
  private final boolean mInternalFeaturesAccess;
  /**
   * Filled only by the constructor, in the order of the "contents" array. The getter hands out
   * this same list.
   */
  private final List<AdContent> mAdContents = new ArrayList<AdContent>();
  private final ClientTargeting mClientTargeting;
  private final boolean mIncentivized;
  private final IncentivizedCredit mIncentivizedCredit;
  private final IncentivizedReward mIncentivizedReward;
  private final String mIncentivizedCongratsMsg;
  private final int mToastDuration;
  private final Map<String, String> mWatchToEarnLocalizationMap;
  /**
   * This is the only field that is not final. Only onAttemptedLoad sets it, and nothing resets it.
   */
  private boolean mAttemptedLoad = false;

  /**
   * Parses one LINEITEM object of a selectAds slot; missing values keep their defaults (a
   * provider timeout of -1, null texts).
   */
  public LineItem(JSONObject json, String slotName) {
    mAdSlotName = slotName;
    // optLong gives 0 when the key is missing or not numeric, so an id of 0 can mean "absent".
    mLineItemId = json.optLong("lineItemId");
    mCreativeId = json.optLong("creativeId");
    mImpressionId = optString(json, "impressionId");
    mRequestId = optString(json, "requestId");
    // optEnum matches the exact, case-sensitive constant name: "Banner" matches and "banner" does
    // not. A missing slotType gives a null name, which matches nothing, so the field becomes null.
    mAdSlotType = optEnum(AdSlotType.class, optString(json, "slotType"));
    mAdCreativeType = optEnum(AdCreativeType.class, optString(json, "creativeType"));
    mProviderId = optString(json, "providerId");
    // The -1 default keeps "not sent" apart from a real 0, so getProviderTimeout can report that
    // no timeout came with the line item.
    mProviderTimeout = json.optInt("providerTimeout", -1);
    mRotationInterval = json.optInt("rotationInterval");
    mRotationCap = json.optInt("rotationCap");
    mUseThirdPartyRefreshRate = json.optBoolean("useThirdPartyRefreshRate");
    mCloseOnClickthrough = json.optBoolean("closeOnClickthrough");
    mCloseDelay = json.optInt("closeDelay");
    mRedirectURL = optString(json, "redirectURL");
    mInternalFeaturesAccess = json.optBoolean("internalFeaturesAccess");

    JSONArray contents = json.optJSONArray("contents");
    // The null check sits in the loop condition, so an absent array runs zero iterations.
    for (int i = 0; contents != null && i < contents.length(); i++) {
      JSONObject content = contents.optJSONObject(i);
      // Elements that are not objects (strings, numbers, JSON null) come back null from
      // optJSONObject and are skipped, so the list can be shorter than the array.
      if (content != null) {
        mAdContents.add(new AdContent(content));
      }
    }

    JSONObject targeting = json.optJSONObject("clientTargeting");
    // An empty rules object counts as no targeting, so hasClientTargeting is false. Its evaluate
    // would have returned true anyway, because there would be no keys to check.
    mClientTargeting = targeting != null && targeting.length() > 0 ? new ClientTargeting(targeting) : null;

    JSONObject incentivized = json.optJSONObject("incentivized");
    // The presence of the "incentivized" object alone sets the flag, even when it holds neither
    // credit nor reward, so both of those may still be null.
    mIncentivized = incentivized != null;
    JSONObject credit = incentivized != null ? incentivized.optJSONObject("credit") : null;
    JSONObject reward = incentivized != null ? incentivized.optJSONObject("reward") : null;
    mIncentivizedCredit = credit != null ? new IncentivizedCredit(credit) : null;
    mIncentivizedReward = reward != null ? new IncentivizedReward(reward) : null;
    // The congrats text and toast duration are read from the line item itself, not from inside the
    // "incentivized" object.
    mIncentivizedCongratsMsg = optString(json, "congratsMsg");
    mToastDuration = json.optInt("toastDuration");

    JSONObject w2e = json.optJSONObject("w2eLocalization");
    if (w2e != null) {
      mWatchToEarnLocalizationMap = new HashMap<String, String>();
      for (Iterator<String> keys = w2e.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // optString turns each value into text, so {"title":3} stores "3". An explicit JSON null
        // stores a null value under its key.
        mWatchToEarnLocalizationMap.put(key, optString(w2e, key));
      }
    } else {
      mWatchToEarnLocalizationMap = null;
    }
  }

  /** The string at key, or null when it is missing or JSON null. */
  static String optString(JSONObject json, String key) {
    // Checking isNull first makes a missing key give null rather than the empty-string default
    // that optString returns.
    return json.isNull(key) ? null : json.optString(key);
  }

  /** The constant named name, or null when there is none. */
  static <E extends Enum<E>> E optEnum(Class<E> type, String name) {
    // A linear scan over the constants. Unlike Enum.valueOf, a null or unknown name returns null
    // instead of throwing.
    for (E value : type.getEnumConstants()) {
      if (value.name().equals(name)) {
        return value;
      }
    }
    return null;
  }

  public String getAdSlotName() {
    return mAdSlotName;
  }

  public long getLineItemId() {
    return mLineItemId;
  }

  public long getCreativeId() {
    return mCreativeId;
  }

  public String getImpressionId() {
    return mImpressionId;
  }

  public String getRequestId() {
    return mRequestId;
  }

  public AdSlotType getAdSlotType() {
    return mAdSlotType;
  }

  public AdCreativeType getAdCreativeType() {
    return mAdCreativeType;
  }

  public String getProviderId() {
    return mProviderId;
  }

  /** Seconds; negative means use the configured timeout. */
  public int getProviderTimeout() {
    return mProviderTimeout;
  }

  /** Seconds. */
  public int getRotationInterval() {
    return mRotationInterval;
  }

  public int getRotationCap() {
    return mRotationCap;
  }

  public boolean getUseThirdPartyRefreshRate() {
    return mUseThirdPartyRefreshRate;
  }

  public boolean shouldCloseOnClickthrough() {
    return mCloseOnClickthrough;
  }

  /** Seconds before the close button may show. */
  public int getCloseDelay() {
    return mCloseDelay;
  }

  public String getRedirectURL() {
    return mRedirectURL;
  }

  public boolean hasInternalFeaturesAccess() {
    return mInternalFeaturesAccess;
  }

  public List<AdContent> getAdContents() {
    return mAdContents;
  }

  public boolean hasAdContent() {
    return !mAdContents.isEmpty();
  }

  public boolean hasClientTargeting() {
    return mClientTargeting != null;
  }

  public ClientTargeting getClientTargeting() {
    return mClientTargeting;
  }

  public boolean isIncentivized() {
    return mIncentivized;
  }

  public IncentivizedCredit getIncentivizedCredit() {
    return mIncentivizedCredit;
  }

  public IncentivizedReward getIncentivizedReward() {
    return mIncentivizedReward;
  }

  public String getIncentivizedCongratsMsg() {
    return mIncentivizedCongratsMsg;
  }

  public int getToastDuration() {
    return mToastDuration;
  }

  /** Watch-to-earn texts by key (e.g. confirmDismissMessage), or null when the server sent none. */
  public Map<String, String> getWatchToEarnLocalizationMap() {
    return mWatchToEarnLocalizationMap;
  }

  public boolean hasAttemptedLoad() {
    return mAttemptedLoad;
  }

  /** Marks this line item as tried, so a fallback pass skips it. */
  public void onAttemptedLoad() {
    // Once set, the flag stays true for this object's lifetime.
    mAttemptedLoad = true;
  }

  /**
   * The line item's client-side rules: each key must be in the client's targeting with the
   * required value, or with one of the allowed values when the rule is an array. Values compare
   * as strings.
   */
  public static class ClientTargeting {
    private final JSONObject mRules;

    ClientTargeting(JSONObject rules) {
      mRules = rules;
    }

    /**
     * Every rule key must pass (AND); inside an array rule, any one entry may pass (OR). For
     * example, rules {"level":["1","2"],"vip":true} with targeting {level=2L, vip=true} give true:
     * "2" equals the second entry and "true" equals "true".
     */
    public boolean evaluate(Map<String, Object> targeting) {
      for (Iterator<String> keys = mRules.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = targeting.get(key);
        // A key that is absent from the client's map, or that maps to null, fails the whole check
        // at once.
        if (value == null) {
          return false;
        }
        // Comparing as text lets 2L match "2" and 2. A double 2.0 becomes "2.0", however, and does
        // not match 2.
        String actual = String.valueOf(value);
        Object rule = mRules.opt(key);
        boolean matched = false;
        if (rule instanceof JSONArray) {
          JSONArray allowed = (JSONArray) rule;
          // The !matched test ends the scan at the first allowed value that matches.
          for (int i = 0; i < allowed.length() && !matched; i++) {
            matched = actual.equals(String.valueOf(allowed.opt(i)));
          }
        } else {
          matched = actual.equals(String.valueOf(rule));
        }
        if (!matched) {
          return false;
        }
      }
      // Reached when every key matched, or when there were no rules at all.
      return true;
    }
  }
}
