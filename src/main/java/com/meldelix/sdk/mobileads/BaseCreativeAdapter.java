/*
 * Shared base for creative adapters. It picks the ad content once, at construction, sends clicks,
 * close requests and close-button updates to an optional delegate, reports clicks, and builds a
 * dismiss-confirmation dialog with localized text. validateAd fails only when no content was
 * found. destroyAd detaches the delegate, after which clicks are still reported but no longer open
 * a URL or notify anyone. Most lifecycle and setter hooks do nothing here, so subclasses override
 * only the ones they need.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public abstract class BaseCreativeAdapter implements CreativeAdapter {

  protected AdContainer mContainer;
  protected LineItem mAd;
  protected final AdContent mContent;

  @Nullable
  protected CreativeAdapterDelegate mDelegate;

  private static final String AD_NETWORK_TYPE_MELDELIX = "Meldelix";


  protected final AdReportService mReportService;
  protected final ClientConfigOptions mClientConfigOptions;

  // Possible results of the request to a provider for an ad
  static interface ProviderRequestResult {
    public static final String SUCCESS = "success";

    public static final String INVALID_RESPONSE = "invalid_response";

    public static final String UNAVAILABLE_INVENTORY = "unavailable_inventory";

    public static final String COMMUNICATION_ERROR = "communication_error";
  }

  /**
   * Leaves the client config options null and selects the content from the ad.
   */
  protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
    this(ad, delegate, reportService, null);
  }

  protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService,
                                AdContent content) {
    // Passes null config options and the given content, which may also be null.
    this(ad, delegate, reportService, null, content);
  }

  protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService,
      ClientConfigOptions configOptions, AdContent content) {
    mDelegate = delegate;
    // mAd must be assigned before selectAdContent runs, because that method reads it. A subclass
    // override of selectAdContent runs before the subclass's own fields are initialized.
    mAd = ad;

    // if content is provided use it, if not select it from the ad
    if (content == null) {
      mContent = selectAdContent();
    } else {
      mContent = content;
    }

    mReportService = reportService;
    mClientConfigOptions = configOptions;
  }


  CreativeAdapterDelegate getDelegate() {
    return mDelegate;
  }

  // handle a request to follow the ad's redirect URL
  protected void doClick() {
    // get the redirect url from the ad model
    String clickUrl = mAd.getRedirectURL();
    // The URL is opened and the click delegate notified only when the URL is non-empty and a
    // delegate is still attached.
    if (!TextUtils.isEmpty(clickUrl) && mDelegate != null) {
      mDelegate.openURL(clickUrl);
      mDelegate.onClickedAd(this);
    }

    // Report the click even if the URL is empty.
    mReportService.reportClick(mAd, clickUrl);
  }

  protected AdContent selectAdContent() {
    // Returns the first content, in list order, whose class is CONTENT or THIRDPARTY. For example,
    // contents [other, THIRDPARTY, CONTENT] yield the THIRDPARTY entry. If nothing matches, the
    // result is null, which later makes validateAd fail.
    for (AdContent content : mAd.getAdContents()) {
      AdContent.ContentClass cls = content.getContentClass();
      if (AdContent.ContentClass.CONTENT.equals(cls) ||
          AdContent.ContentClass.THIRDPARTY.equals(cls)) {
        return content;
      }
    }
    return null;
  }

  public void onCloseAllowedChanged() {
    // update UI only if we have an ad
    if (mContainer != null && mDelegate != null) {
      // The delegate decides whether closing is allowed. The container is changed only when both
      // the container and the delegate are set.
      if (mDelegate.isCloseAllowed()) {
        mContainer.showCloseButton();
      } else {
        mContainer.hideCloseButton();
      }
    }
  }

  // internal implementation of CreativeAdapter's requestClose()
  public void requestClose() {
    if (mDelegate != null) {
      mDelegate.onCreativeAdapterRequestClose(this);
    }
  }

  public void destroyAd() {
    // Dropping the delegate stops requestClose, onCloseAllowedChanged and the URL-opening part of
    // doClick from reaching it.
    mDelegate = null;
  }

  public void showToast(String msg, int duration) {
    // Do nothing
  }

  protected static AlertDialog getConfirmDismissDialog(Context context, LineItem ad, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
    String confirmMsg = null;
    String confirmButton = null;
    String cancelButton = null;
    // Each of the three keys falls back to its English default on its own. A map holding only
    // confirmDismissMessage gives the custom message with Yes and No buttons, and a null map gives
    // all three defaults.
    Map<String, String> wte_localization = ad.getWatchToEarnLocalizationMap();
    if (wte_localization != null) {
      if (wte_localization.containsKey("confirmDismissMessage")) {
        confirmMsg = wte_localization.get("confirmDismissMessage");
      }
      if (wte_localization.containsKey("confirmDismissStopButton")) {
        confirmButton = wte_localization.get("confirmDismissStopButton");
      }
      if (wte_localization.containsKey("confirmDismissResumeButton")) {
        cancelButton = wte_localization.get("confirmDismissResumeButton");
      }
    }

    if (confirmMsg == null) {
      confirmMsg = "Are you sure you want to exit? You won't get the reward.";
    }

    if (confirmButton == null) {
      confirmButton = "Yes";
    }

    if (cancelButton == null) {
      cancelButton = "No";
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(confirmMsg);
    // The positive button runs onYes, which confirms the dismissal. The negative button runs onNo,
    // which resumes.
    builder.setPositiveButton(confirmButton, onYes);
    builder.setNegativeButton(cancelButton, onNo);

    return builder.create();
  }

  public AdValidation validateAd() {
    AdValidation result = new AdValidation();

    if (mContent == null) {
      result.errorMessage = "ad response had no content";
      return result;
    }

    return result;
  }

  public String getNetworkRequestID() {
    return mAd.getRequestId();
  }

  public String getAdGroupId() {
    return "";
  }

  public String getNetworkType() {
    return AD_NETWORK_TYPE_MELDELIX;
  }

  public String getNetworkCreativeId() {
    // A missing ad, or a creative id of zero or less, gives the fixed placeholder string instead
    // of a number.
    return (mAd != null && mAd.getCreativeId() > 0) ? String.valueOf(mAd.getCreativeId()) : "networkCreativeId_missing";
  }

  public boolean isDirect() {
    return false;
  }

  public boolean isAdTranslucent() {
    return false;
  }

  public boolean isSafeToReuse() {
    return false;
  }

  public boolean isSafeToRotate() {
    return true;
  }

  public void onCallerActivityPause() {
    // Do nothing
  }

  public void onCallerActivityResume() {
    // Do nothing
  }

  public View getContent() {
    // Do nothing
    return null;
  }

  public void onReusedAd(LineItem lineItem) {
    // Do nothing
  }

  public void showDirectAd() {
    // Do nothing
  }

  public void setZid(String zid) {
    // Do nothing
  }

  public void setSnid(int snid) {
    // Do nothing
  }

  public void setPlayerId(String playerId) {
    // Do nothing
  }

  public void setClientId(int clientId) {
    // Do nothing
  }

  public void setAppId(String appId) {
    // Do nothing
  }
}
