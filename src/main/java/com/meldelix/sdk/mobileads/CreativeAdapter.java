package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * This is the contract between a slot controller and one creative. BaseCreativeAdapter gives
 * defaults for most methods, and several of them do nothing.
 */
public interface CreativeAdapter {
  /**
   * In BaseCreativeAdapter this is the line item's request id.
   */
  public String getNetworkRequestID();

  // Tells the creative adapter to load an ad.
  public void loadAd(Context context);

  public void cancelLoadAd();

  public String getAdGroupId();

  public String getNetworkType();

  public String getNetworkCreativeId();

  // If the ad is directly displayed by the ad network
  public boolean isDirect();

  // Indication if the ad is translucent or not
  public boolean isAdTranslucent();

  // Whether the creative adapter can be reused for another request
  public boolean isSafeToReuse();

  // Whether or not the creative on the screen can be safely reused when
  // the device is rotated and the caller activity is re-created
  public boolean isSafeToRotate();

  // Returns the view containing the ad creative
  public View getContent();

  // Shows the ad in the given container
  public void showAd(AdContainer container);

  // Shows an ad that is displayed directly by the ad network
  public void showDirectAd();

  public void resetCancelFlag();

  // Called when the ad becomes visible
  public void onAdVisible();

  // Performs an explicit click on the ad
  public void doExplicitClick();

  // Called when the ad is hidden
  public void onAdHidden();

  /**
   * In BaseCreativeAdapter this forwards to the delegate's onCreativeAdapterRequestClose, and only
   * when a delegate is still set.
   */
  public void requestClose();

  // Called when whether the ad may be closed has changed
  public void onCloseAllowedChanged();

  // Called when the ad is reused
  public void onReusedAd(LineItem ad);

  // Destroys the ad
  public void destroyAd();

  // Propagates zid
  public void setZid(String zid);
  // Propagates snid
  public void setSnid(int snid);
  // Propagates player id
  public void setPlayerId(String playerId);
  // Propagates clientId
  public void setClientId(int clientId);
  // Propagates application Id
  public void setAppId(String appId);

  // Shows a message about the state of the creative
  public void showToast(String msg, int duration);

  // Validates the loaded ad
  public AdValidation validateAd();

  /**
   * These forward the hosting activity's pause and resume. The base implementations do nothing.
   */
  public void onCallerActivityPause();
  public void onCallerActivityResume();
}
