package com.meldelix.sdk.mobileads;

/**
 * One targeting value (a string, number or boolean) sent with ad requests and matched by client
 * targeting.
 */
public class AdTargetingValue {
  private final Object mValue;

  public AdTargetingValue(String value) {
    mValue = value;
  }

  public AdTargetingValue(long value) {
    mValue = value;
  }

  public AdTargetingValue(double value) {
    mValue = value;
  }

  public AdTargetingValue(boolean value) {
    mValue = value;
  }

  /** A String, Long, Double or Boolean. */
  public Object getValue() {
    return mValue;
  }

  @Override
  public String toString() {
    return String.valueOf(mValue);
  }
}
