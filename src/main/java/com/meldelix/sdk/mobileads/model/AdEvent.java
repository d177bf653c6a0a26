package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.util.Iterator;

/**
 * One reportable event. It is kept in the local database as its JSON text and sent to the ad
 * engine's report call in the same form: {"type","ts","attempt", ...fields}.
 */
public class AdEvent {

  /** The slot's display state when the event happened. */
  public enum DisplayState { Idle, Waiting, Opening, Displayed }

  public enum RestartState { Never }

  public enum FailedLoadAdCause {
    NoSelectAdsResult, InvalidSelectAdsResult, Unfulfilled, LoadLineItemFailed, Timeout,
    LoadingContinued, AdAbandoned, MemoryThreshold
  }

  public enum FailedAdCause { NoAd, LoadFailed, Unfulfilled, AdAbandoned, DisplayFailed, MemoryThreshold }

  public enum FailedLoadLineItemCause {
    InvalidLineItem, ContentUnsupported, InvalidContent, LoadContentFailed, LoadContentTimeout,
    ProviderFailed
  }

  public enum FailedSelectAdsCause { Offline, Http, AuthException, AuthExpired, NoData, InvalidData }

  public enum MemoryState { BeforePrecache, AfterPrecache, BeforeShow, AfterShow }

  public enum DiscardCause { Destroyed }

  private static final String TYPE = "type";
  private static final String TIMESTAMP = "ts";
  private static final String ATTEMPT = "attempt";

  private final String mType;
  private long mTimestamp;
  private final JSONObject mFields = new JSONObject();
  private Long mId = null;
  private int mAttemptCount = 0;

  public AdEvent(String type) {
    mType = type;
    mTimestamp = System.currentTimeMillis();
  }

  /**
   * Adds a field. Null values are skipped and enums are written by name.
   */
  public AdEvent put(String key, Object value) {
    if (value != null) {
      try {
        mFields.put(key, value instanceof Enum ? ((Enum<?>) value).name() : JSONObject.wrap(value));
      } catch (JSONException e) {
        // a NaN or infinite number is left out
      }
    }
    return this;
  }

  public String getType() {
    return mType;
  }

  /** The database row id, null until the event is stored. */
  public Long getId() {
    return mId;
  }

  public void setId(Long id) {
    mId = id;
  }

  /** How many times the upload of this event has been tried. */
  public int getAttemptCount() {
    return mAttemptCount;
  }

  public void setAttemptCount(int attemptCount) {
    mAttemptCount = attemptCount;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put(TYPE, mType);
      json.put(TIMESTAMP, mTimestamp);
      json.put(ATTEMPT, mAttemptCount);
      for (Iterator<String> keys = mFields.keys(); keys.hasNext(); ) {
        String key = keys.next();
        json.put(key, mFields.get(key));
      }
    } catch (JSONException e) {
      // keys and values were checked when they were put
    }
    return json;
  }

  /**
   * The event from its toJSON() text, or null on bad input.
   */
  public static AdEvent fromJSON(String json) {
    try {
      JSONObject object = new JSONObject(json);
      AdEvent event = new AdEvent(object.getString(TYPE));
      event.mTimestamp = object.optLong(TIMESTAMP, event.mTimestamp);
      event.mAttemptCount = object.optInt(ATTEMPT);
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        if (!TYPE.equals(key) && !TIMESTAMP.equals(key) && !ATTEMPT.equals(key)) {
          event.mFields.put(key, object.get(key));
        }
      }
      return event;
    } catch (JSONException | NullPointerException e) {
      return null;
    }
  }

  /**
   * The reasons a slot went unfulfilled, one bit per cause code. Its string form is the decimal
   * value of the mask, as the server sends it; an empty mask is "".
   */
  public static class UnfulfilledBitmask {
    private BigInteger mBitmask;

    public UnfulfilledBitmask() {
      mBitmask = BigInteger.ZERO;
    }

    /** Starts from the server's bitmask string. */
    public UnfulfilledBitmask(String bitmask) {
      mBitmask = new BigInteger(bitmask);
    }

    /** Sets the bit of the cause code. */
    public void addCauseCode(int code) {
      mBitmask = mBitmask.setBit(code);
    }

    public String getBitmask() {
      return mBitmask.signum() == 0 ? "" : mBitmask.toString();
    }
  }
}
