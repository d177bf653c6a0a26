package com.meldelix.sdk.mobileads;

/**
 * The outcome of checking an ad: valid unless errorMessage is set.
 */
public class AdValidation {
  public String errorMessage;

  public boolean isValid() {
    return errorMessage == null;
  }
}
