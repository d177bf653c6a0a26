/*
 * Drives a rewarded ad slot on top of the interstitial controller's load and display machinery. It
 * picks a creative adapter from each line item's creative type, and loads the third-party adapter
 * through reflection. It exposes the rewarded API: precache starts a load from the idle state,
 * with optional memory checks, while reward, offer image and availability read the current ad
 * result. Lifecycle events go to a single optional delegate set by setDelegate.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.resource.ZAPConstants;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.Map;

public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {
    private static final String LOG_TAG = "RewardedController";
    /**
     * Receives load, display, dismiss and click callbacks; while null, every notify method and
     * onClickedAd do nothing.
     */
    private RewardedAdDelegate mAdDelegate;

    public RewardedController(Context context, RewardedControllerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Returns the adapter for the line item, or logs and returns null when this type has no
     * adapter here. Image, video and rich types return directly. A third-party item gets an
     * adapter only when its provider is the MoPub constant and reflection produces a
     * CreativeAdapter; any other provider falls out of the switch to the error log.
     */
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        switch (ad.getAdCreativeType()) {
            case Image:
                return new ImageCreativeAdapter(ad, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
            case Video:
                return new VideoCreativeAdapter(ad, this, getReportService());
            case Rich:
                // Line items with internal feature access get the internal MRAID adapter, which
                // takes an extra null argument; all others get the plain MRAID adapter.
                if (ad.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, null, getReportService());
                }
                return new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
            case ThirdParty:
                String providerId = ad.getProviderId();
                if (providerId != null && providerId.equals(ZAPConstants.MOPUB_SDK)) {
                    // The factory is looked up by class name at run time; a null result means the
                    // class could not be loaded, and the method ends up returning null.
                    Class factoryClass = ReflectionClass.load(CreativeAdapterFactory.MoPubCreativeAdapterFactoryClass);
                    Map<String, Object> arguments = new HashMap<>();
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAppID, this.mAppId);
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAd, ad);
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryDelegate, this);
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryReportService, getReportService());
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAdConfiguration, getConfiguration());
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAdImpressionDetails, getLocalTargetingParameters());
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryClientConfigOptions, getClientConfigOptions());
                    if (factoryClass != null) {
                        // Calls the factory's static instantiate method (null receiver) with the
                        // rewarded adapter type and the argument map built above. Any result that
                        // is not a CreativeAdapter, including null, is logged and yields null.
                        Object creativeAdapterObject = new ReflectionMethod(factoryClass, "instantiate", CreativeAdapterType.class, Map.class).invokeObject(null, CreativeAdapterType.CreativeRewardedAdapter, arguments);
                        if (creativeAdapterObject instanceof CreativeAdapter) {
                            return (CreativeAdapter) creativeAdapterObject;
                        }
                        AdLog.e(LOG_TAG, "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. (Likely null)");
                        break;
                    }
                    AdLog.e(LOG_TAG, "CreativeAdapterFactoryClass loaded through reflection is null.");
                    break;
                }
        }
        AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
        return null;
    }

    /**
     * Whether to retry after a failed load is decided by the configuration's rewarded-specific
     * flag.
     */
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        return configuration.shouldRetryRewardedLoad();
    }

    /**
     * Acts in only two states. FAILED resets the controller without starting a load in the same
     * call, and IDLE loads. In any other state, such as loading or ready, the call does nothing.
     */
    public void precache() {
        if (getLoadState() == BaseInterstitialController.Interstitial.LoadState.FAILED) {
            reset(true);
        } else if (getLoadState() == BaseInterstitialController.Interstitial.LoadState.IDLE) {
            if (MeldelixAdsManager.memoryFeatureEnabled) {
                AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
                HashMap<String, Object> stats = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
                getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforePrecache, (Long) stats.get(MemoryUtils.USED_PSS), (Long) stats.get(MemoryUtils.AVAILABLE_PSS), MeldelixAdsManager.getMemoryThreshold(), (Long) stats.get(MemoryUtils.THRESHOLD_PSS), (Long) stats.get(MemoryUtils.TOTAL_DEVICE_MEM), (String) stats.get(MemoryUtils.MESSAGE));
                if (MeldelixAdsManager.isMemoryThresholdEnabled() && !((Boolean) stats.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD))) {
                    handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String) stats.get(MemoryUtils.MESSAGE));
                    return;
                }
            }
            // Memory stats after loadAd are reported only when the memory feature is on, giving a
            // before/after pair for the same slot.
            loadAd();
            if (MeldelixAdsManager.memoryFeatureEnabled) {
                HashMap<String, Object> stats = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
                getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterPrecache, (Long) stats.get(MemoryUtils.USED_PSS), (Long) stats.get(MemoryUtils.AVAILABLE_PSS), MeldelixAdsManager.getMemoryThreshold(), (Long) stats.get(MemoryUtils.THRESHOLD_PSS), (Long) stats.get(MemoryUtils.TOTAL_DEVICE_MEM), (String) stats.get(MemoryUtils.MESSAGE));
            }
        }
    }

    /**
     * Only AD_READY counts; idle, loading or failed states return false.
     */
    public boolean isAvailable() {
        return getLoadState() == BaseInterstitialController.Interstitial.LoadState.AD_READY;
    }

    /**
     * Returns the payload of the first non-null BRANDED_ASSET content with a non-empty payload,
     * and only while an ad is ready. For example, contents [another class, BRANDED_ASSET with
     * empty payload, BRANDED_ASSET with "x"] give "x".
     */
    public String offerImageUrl() {
        if (this.mAdResult == null) {
            return null;
        }
        LineItem ad = this.mAdResult.ad;
        if (ad == null || !isAvailable()) {
            return null;
        }
        for (AdContent content : ad.getAdContents()) {
            if (content != null && content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET && !TextUtils.isEmpty(content.getPayload())) {
                return content.getPayload();
            }
        }
        return null;
    }

    /**
     * The reward comes from the loaded line item even when the ad is not ready; it is null when
     * there is no result or no ad.
     */
    public IncentivizedReward reward() {
        if (this.mAdResult != null) {
            LineItem ad = this.mAdResult.ad;
            if (ad != null) {
                return ad.getIncentivizedReward();
            }
        }
        return null;
    }

    /**
     * Reports a prompt for the current ad; with no ad result, nothing is reported.
     */
    public void didOfferAd() {
        if (this.mAdResult != null) {
            getReportService().reportPrompted(this.mAdResult.ad);
        }
    }

    /**
     * Reports why the ad was not offered, unless it was already displayed. No result reports NoAd
     * with no request id or result. A result with an empty unfulfilled bitmask reports LoadFailed,
     * and a non-empty bitmask reports unfulfilled with the mask.
     */
    public void didNotOfferAd() {
        if (getDisplayState() != BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD) {
            String requestId = getImpressionId(this.mAdResult, getRequestId());
            if (this.mAdResult == null) {
                getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
            } else if (TextUtils.isEmpty(this.mAdResult.serverUnfulfilledBitmask)) {
                getReportService().reportUnavailable(getAdSlotName(), requestId, this.mAdResult, AdEvent.FailedAdCause.LoadFailed);
            } else {
                getReportService().reportUnfulfilled(getAdSlotName(), requestId, getUnfulfilledMask(this.mAdResult));
            }
        }
    }

    /**
     * The delegate is cleared only when the parent did not defer destruction, so after a deferred
     * destroy the notify methods can still reach it.
     */
    public void destroy() {
        super.destroy();
        if (!this.mDestroyDeferred) {
            this.mAdDelegate = null;
        }
    }

    public void setDelegate(RewardedAdDelegate delegate) {
        this.mAdDelegate = delegate;
    }

    void notifyDelegateLoadedAd() {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateLoadedAd");
            this.mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    void notifyDelegateFailedToLoadAd() {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedToLoadAd");
            this.mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    void notifyDelegateFailedMemoryThreshold(String msg) {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedMemoryThreshold");
            this.mAdDelegate.onFailedMemoryThreshold(msg, getAdSlotName());
        }
    }

    void notifyDelegateDisplayedAd() {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDisplayedAd");
            this.mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    void notifyDelegateDismissedAd() {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDismissedAd");
            // Dismissal carries whether reward credit was granted for this display.
            this.mAdDelegate.onDismissedAd(getAdSlotName(), this.mRewardCreditGranted);
        }
    }

    void notifyDelegateExpiredAd() {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDismissedAd");
            this.mAdDelegate.onExpiredAd(getAdSlotName());
        }
    }

    void notifyDelegateFailedToDisplayAd(boolean isCreditGranted) {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedToDisplayAd");
            this.mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    public void onClickedAd(CreativeAdapter creative) {
        if (this.mAdDelegate != null) {
            AdLog.d(LOG_TAG, "onClickedAd");
            this.mAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    /**
     * This override never blocks display of a rewarded ad.
     */
    protected boolean shouldShowAd() {
        return true;
    }
}
