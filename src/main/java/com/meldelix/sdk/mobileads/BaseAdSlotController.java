package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds one ad slot's identity, services and local targeting, and sends lifecycle events to
 * services. Subclasses update the attempt counters and failure flags.
 */
public abstract class BaseAdSlotController {
  private final Context mActivityContext;
  private final String mSlotName;

  protected int mCreativesAttempted = 0;
  protected long mLoadStartTime = 0;
  protected long mLoadCompleteTime = 0;
  /**
   * These two flags feed getUnfulfilledMask, where each one adds its own cause code to the bitmask
   * when set.
   */
  protected boolean mProviderFailed = false;
  protected boolean mClientTargetingFailed = false;

  private final LineItem.AdSlotType mSlotType;
  private final AdRemoteService mRemoteService;
  private final AdReportService mReportService;
  private final AdTargetingParameters mLocalTargeting;
  private final AdConfiguration mConfiguration;
  private final ClientConfigOptions mClientConfigOptions;
  private final HashMap<String, AdService> mAdServiceMap;
  private final Handler mHandler;


  protected String mPlayerId;
  protected int mSnid;
  protected String mZid;
  protected final String mAppId;
  protected final int mClientId;


  public BaseAdSlotController(Context context, BaseAdSlotControllerParameters controllerParams) {
    mActivityContext = context;
    mSlotName = controllerParams.mSlotName;
    mSlotType = controllerParams.mSlotType;
    mRemoteService = controllerParams.mRemoteService;
    mReportService = controllerParams.mReportService;
    // Targeting always starts empty for each controller and is not taken from the parameters.
    mLocalTargeting = new AdTargetingParameters();
    mConfiguration = controllerParams.mConfiguration;
    mClientConfigOptions = controllerParams.mClientConfigurationOptions;
    mAppId = controllerParams.mAppId;
    mClientId = controllerParams.mClientId;

    // A null or empty service map is stored as null, so callers of getAdServiceMap must handle
    // null. forEachLifeCycleService does.
    if (controllerParams.mAdServiceMap == null ||
        controllerParams.mAdServiceMap.isEmpty()) {

      mAdServiceMap = null;

    } else {

      // The entries go into a new map, so adding or removing entries in the parameter map later
      // doesn't change this controller's services.
      mAdServiceMap = new HashMap<String, AdService>();
      mAdServiceMap.putAll(controllerParams.mAdServiceMap);

    }

    // Bound to the main looper, so work posted here runs on the UI thread whichever thread posts
    // it.
    mHandler = new Handler(context.getMainLooper());
  }

  /**
   * Set the player id.
   *
   */
  public void setPlayerId(String playerId) {
    mPlayerId = playerId;
  }

  /**
   * Set the snid.
   *
   */
  public void setSnid(int snid) {
    mSnid = snid;
  }

  /**
   * Set the zid.
   *
   */
  public void setZid(String zid) {
    mZid = zid;
  }

  public Context getActivityContext() {
    return mActivityContext;
  }

  public String getAdSlotName() {
    return mSlotName;
  }

  public LineItem.AdSlotType getAdSlotType() {
    return mSlotType;
  }

  public AdRemoteService getRemoteService() {
    return mRemoteService;
  }

  public AdReportService getReportService() {
    return mReportService;
  }

  public AdConfiguration getConfiguration() {
    return mConfiguration;
  }

  public Handler getHandler() {
    return mHandler;
  }

  public ClientConfigOptions getClientConfigOptions() {
    return mClientConfigOptions;
  }

  /**
   * Add a targeting parameter for this ad request.
   */
  public void addTargetingParameter(String key, AdTargetingValue value) {
    mLocalTargeting.add(key, value);
  }

  /**
   * Remove a targeting parameter for this ad request.
   */
  public void removeTargetingParameter(String key) {
    mLocalTargeting.remove(key);
  }

  /**
   * Remove all targeting parameters for this ad request.
   */
  public void removeAllTargetingParameters() {
    mLocalTargeting.removeAll();
  }

  /**
   * Getting list of targeting parameters defined within the ad controller
   */
  public AdTargetingParameters getLocalTargetingParameters() {
    // This returns the live object, not a copy. Edits made through it change later
    // client-targeting checks.
    return mLocalTargeting;
  }

  public HashMap<String, AdService> getAdServiceMap() {
    return mAdServiceMap;
  }


  public boolean openURL(String url) {
    return IntentHelper.launchBrowser(mActivityContext, url);
  }

  /**
   * Validate the ad model provided by selectAds service.
   */
  protected AdValidation validateAdModel(LineItem ad) {
    // errorMessage stays unset when the ad passes both checks.
    AdValidation result = new AdValidation();

    // A line item id of 0 counts as no ad, the same as null or missing content. Because this runs
    // first, ad is non-null in the slot-type check below.
    if (ad == null || ad.getLineItemId() == 0 || !ad.hasAdContent()) {
      result.errorMessage = "selectAds did not return an ad";

    } else if (ad.getAdSlotType() != mSlotType) {
      result.errorMessage = "wrong ad slot type";
    }

    return result;
  }

  /**
   * Returns whether an ad selected by selectAds passes its client-side targeting rules
   */
  protected boolean isClientTargetingValid(LineItem ad) {
    // Note: if no client targeting rules were returned, this ad passes client-side targeting
    if (!ad.hasClientTargeting()) return true;

    // Use client-specified targeting parameters to evaluate whether ad passes
    HashMap<String, Object> targetingMap = new HashMap<String, Object>();
    // Only this controller's local parameters are evaluated. An ad with no client rules returns
    // true above without building this map.
    mLocalTargeting.addToMap(targetingMap);

    return ad.getClientTargeting().evaluate(targetingMap);
  }

  /**
   * The order is the ad's impression id, then the result's request id, then the caller's default,
   * then a new random UUID, so this never returns null. For example, an ad with no impression id
   * and requestId "r1" gives "r1".
   */
  protected String getImpressionId(AdSlotResult result, String defaultImpressionId) {
    String impressionId = null;
    if (result != null) {
      if (result.ad != null) {
        impressionId = result.ad.getImpressionId();
      }
      // This also runs when result.ad is null.
      if (impressionId == null) {
        impressionId = result.requestId;
      }
    }

    if (impressionId != null) {
      return impressionId;
    }

    if (defaultImpressionId != null) {
      return defaultImpressionId;
    }

    return UUID.randomUUID().toString();
  }

  protected String getUnfulfilledMask(AdSlotResult result) {
    AdEvent.UnfulfilledBitmask mask = null;
    // A null or empty server bitmask starts an empty mask. The client cause codes below are added
    // in either case.
    if (result != null && !TextUtils.isEmpty(result.serverUnfulfilledBitmask)) {
      mask = new AdEvent.UnfulfilledBitmask(result.serverUnfulfilledBitmask);
    } else {
      // server "selectAds" didn't return a bitmask
      mask = new AdEvent.UnfulfilledBitmask();
    }

    if (mClientTargetingFailed) {
      mask.addCauseCode(28);
    }

    if (mProviderFailed) {
      mask.addCauseCode(29);
    }

    return mask.getBitmask();
  }

  protected LineItem getAd(AdSlotResult result) {
    if (result != null) {
      return result.ad;
    }

    return null;
  }

  /**
   * Notifies all life cycle services when a new creative adapter is created
   */
  protected void onCreatedCreativeAdapter(final CreativeAdapter creativeAdapter) {
    forEachLifeCycleService(new AdLifeCycleServiceAction() {
      public void perform(AdLifeCycleService service) {
        service.onCreatedCreativeAdapter(mActivityContext, creativeAdapter);
      }
    });
  }

  /**
   * Notifies all life cycle services when a new creative view is created
   */
  public void onCreatedView(final View view, final CreativeAdapter creativeAdapter) {
    forEachLifeCycleService(new AdLifeCycleServiceAction() {
      public void perform(AdLifeCycleService service) {
        service.onCreatedView(view, creativeAdapter);
      }
    });
  }

  /**
   * Notifies all life cycle services before an ad is shown
   */
  protected void onBeforeShow(final CreativeAdapter creativeAdapter,
      final AdContainer adContainer) {
    forEachLifeCycleService(new AdLifeCycleServiceAction() {
      public void perform(AdLifeCycleService service) {
        service.onBeforeShow(creativeAdapter, adContainer);
      }
    });
  }

  /**
   * Notifies all life cycle services before an ad is reused
   */
  protected void onBeforeReuse(final CreativeAdapter creativeAdapter) {
    forEachLifeCycleService(new AdLifeCycleServiceAction() {
      public void perform(AdLifeCycleService service) {
        service.onBeforeReuse(creativeAdapter);
      }
    });
  }

  /**
   * Notifies all life cycle services before an ad is destroyed
   */
  protected void onBeforeDestroy(final CreativeAdapter creativeAdapter) {
    forEachLifeCycleService(new AdLifeCycleServiceAction() {
      public void perform(AdLifeCycleService service) {
        service.onBeforeDestroy(creativeAdapter);
      }
    });
  }

  /**
   * Utility method for applying a {@link AdLifeCycleServiceAction} action to all
   * services
   */
  protected void forEachLifeCycleService(AdLifeCycleServiceAction action) {
    // With no services this is a no-op, and services that are not AdLifeCycleService are skipped.
    // HashMap iteration gives no fixed order among services.
    if (mAdServiceMap != null) {
      Collection<AdService> adServices = mAdServiceMap.values();
      for (AdService adService : adServices) {
        if (adService instanceof AdLifeCycleService) {
          action.perform((AdLifeCycleService)adService);
        }
      }
    }
  }
}
