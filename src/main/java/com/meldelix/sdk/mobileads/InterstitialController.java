/*
 * Fetches a slot's line items from the remote service, then tries them one at a time until an
 * adapter loads. A line item counts as used before it is checked, and each one that is skipped or
 * fails is reported along with its cause. Any late callback is dropped: a selectAds answer that
 * does not match mRequestId, an adapter that is no longer mCreativeAdapter, or a timer whose state
 * has moved on. The handler runs the provider, display and close-delay timers. Each timer is kept
 * in a field so it can be cancelled, and each one clears that field when it fires. Events reach
 * the game through an optional InterstitialAdDelegate.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.DisplayState;
import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.resource.ZAPConstants;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen ad slot: selects line items for its slot, loads them in waterfall order (falling
 * back on failure or provider timeout) and holds the close button back for the line item's close
 * delay.
 */
public class InterstitialController extends BaseInterstitialController implements InterstitialAd,
        SelectAdsListener {
    private static final String LOG_TAG = "InterstitialController";

    // how long a show waits for its ad, in seconds
    static final int DISPLAY_TIMEOUT_SECONDS = 30;

    /**
     * Set to null by destroy; every notifyDelegate method and getVolumeForAd checks for null, so
     * callbacks that arrive after destroy reach no one.
     */
    private InterstitialAdDelegate mAdDelegate;

    /**
     * The pending provider-timeout and display-timeout tasks, kept so their cancel methods can
     * remove them from the handler; each task nulls its own field when it runs.
     */
    private Runnable mCreativeLoadTimeoutRunnable = null;
    private Runnable mDisplayTimeoutRunnable = null;

    // close delay state; mCloseDelayPassed is cleared by cancelCloseDelay for each new ad
    private Runnable mCloseDelayRunnable = null;
    private boolean mCloseDelayPassed = false;

    public InterstitialController(Context context, InterstitialControllerParameters params) {
        super(context, params);
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setDelegate(InterstitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    /**
     * Starts a load from IDLE; after a failure only when the configuration allows a retry.
     */
    public void precache() {
        // A failed load starts over only when the configuration allows a retry; after reset, the
        // IDLE check below still decides whether anything loads.
        if (getLoadState() == LoadState.FAILED && canRetryLoadForConfiguration(getConfiguration())) {
            reset(true);
        }
        if (getLoadState() != LoadState.IDLE) {
            return;
        }
        // Memory stats are reported before every precache, even when the threshold check is off;
        // the precache is refused only when the threshold is enabled and the stats say memory is
        // over it.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> stats = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforePrecache, (Long) stats.get(MemoryUtils.USED_PSS), (Long) stats.get(MemoryUtils.AVAILABLE_PSS), MeldelixAdsManager.getMemoryThreshold(), (Long) stats.get(MemoryUtils.THRESHOLD_PSS), (Long) stats.get(MemoryUtils.TOTAL_DEVICE_MEM), (String) stats.get(MemoryUtils.MESSAGE));
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean) stats.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD)) {
                // The load fails with the memory helper's message, and no request goes to the
                // remote service.
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String) stats.get(MemoryUtils.MESSAGE));
                return;
            }
        }
        loadAd();
    }

    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        return configuration.shouldRetryInterstitialLoad();
    }

    public boolean isLoaded() {
        return getLoadState() == LoadState.AD_READY;
    }

    /**
     * The first non-empty BRANDED_ASSET payload of the loaded ad, or null.
     */
    public String offerImageUrl() {
        // Returns null both when no line item was chosen and while the ad is not yet AD_READY, so
        // a half-loaded ad never exposes its asset.
        LineItem ad = getAd(mAdResult);
        if (ad == null || !isLoaded()) {
            return null;
        }
        for (AdContent content : ad.getAdContents()) {
            if (content != null && content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET
                    && !TextUtils.isEmpty(content.getPayload())) {
                return content.getPayload();
            }
        }
        return null;
    }

    public void show() {
        show(null);
    }

    /**
     * Shows the ad, loading it first if needed; a null activity uses the controller's context.
     */
    public void show(Activity activity) {
        // When shouldShowAd refuses, the delegate hears onSkippedAd and no load or display starts.
        if (!shouldShowAd()) {
            notifyDelegateSkippedAd();
            return;
        }
        show(activity, false);
    }

    /**
     * Whether a show call may go ahead; when not, the delegate hears the ad was skipped.
     */
    protected boolean shouldShowAd() {
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The cleanup runs only when the base class did not defer destruction. With a deferred
        // destroy, the request id, the timeout and the delegate all stay in place.
        if (!mDestroyDeferred) {
            // a selectAds answer or timeout arriving after destroy is dropped
            mRequestId = null;
            cancelCreativeLoadTimeout();
            mAdDelegate = null;
        }
    }

    /**
     * Loads only from IDLE; show() calls this whatever the load state is.
     */
    @Override
    void loadAd() {
        // Calls made while a load is running, ready or failed are ignored, so repeated show or
        // precache calls send only one selectAds request.
        if (getLoadState() != LoadState.IDLE) {
            return;
        }
        super.loadAd();
        // Asks for this one slot, capped at the configured line-item maximum; mRequestId is sent
        // along so that onSelectAdsComplete can match the answer to this request.
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
                getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {
        // drop answers for an older or reset request
        if (mRequestId == null || !mRequestId.equals(requestId) || getLoadState() != LoadState.LOADING_AD) {
            return;
        }

        // The waterfall state is reset for each answer: the attempt counter starts again at 0, and
        // both failure flags are cleared.
        mAdResult = null;
        mCreativesAttempted = 0;
        mProviderFailed = false;
        mClientTargetingFailed = false;

        // Only the first result is used, because the request named a single slot; a null or empty
        // list leaves mAdResult null.
        if (results != null && results.size() > 0) {
            mAdResult = results.get(0);
        }

        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
        } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
        } else {
            // the cause when every line item fails without a more specific one
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            loadNextCreative();
        }
    }

    /**
     * Creates and loads the adapter of the next untried line item; fails the load when none is
     * left.
     */
    private void loadNextCreative() {
        // This also runs on each fallback, so a result without line items fails as
        // InvalidSelectAdsResult instead of reaching the loop.
        if (mAdResult.ads == null || mAdResult.ads.isEmpty()) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
            return;
        }

        // the previous line item's adapter failed or timed out
        destroyCreativeAdapter();

        // Goes through the line items in server order and stops at the first one whose adapter is
        // created and passes validation. A line item that fails a check is reported and the loop
        // continues.
        boolean foundAd = false;
        for (LineItem lineItem : mAdResult.ads) {
            if (lineItem.hasAttemptedLoad()) {
                continue;
            }
            // The line item is marked as tried before it is validated, so a line item that fails
            // is never picked again and hasUntriedLineItem stops counting it.
            lineItem.onAttemptedLoad();

            // The elapsed time is measured from the start of the load, not of this line item. The
            // attempt index is reported before it is incremented, so the first line item reports 0
            // and the second reports 1.
            long loadMs = System.currentTimeMillis() - mLoadStartTime;
            getReportService().reportLoadLineItem(lineItem, loadMs, mCreativesAttempted);
            ++mCreativesAttempted;

            AdValidation modelValidation = validateAdModel(lineItem);
            if (!modelValidation.isValid()) {
                // The cause is overwritten by each failure of this kind, so the last cause set is
                // the one reported. Example: a line item with an invalid model followed by one
                // that fails targeting ends as LoadLineItemFailed; a targeting miss on its own
                // leaves the default Unfulfilled.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem, loadMs,
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem, modelValidation.errorMessage);
                continue;
            }

            // a targeting miss leaves the cause Unfulfilled, with its own bit in the mask
            if (!isClientTargetingValid(lineItem)) {
                mClientTargetingFailed = true;
                getReportService().reportFailedLoadLineItem(lineItem, loadMs,
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem, "client targeting failed");
                continue;
            }

            CreativeAdapter creativeAdapter = createCreativeAdapter(lineItem);
            // A null adapter means the creative type or provider has no adapter here (see
            // createCreativeAdapter).
            if (creativeAdapter == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem, loadMs,
                        AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                continue;
            }

            AdValidation adapterValidation = creativeAdapter.validateAd();
            if (!adapterValidation.isValid()) {
                // The rejected adapter is never stored in mCreativeAdapter, so it has to be
                // destroyed here.
                creativeAdapter.destroyAd();
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem, loadMs,
                        AdEvent.FailedLoadLineItemCause.InvalidContent, adapterValidation.errorMessage);
                continue;
            }

            // onCreatedCreativeAdapter receives the adapter before it becomes mCreativeAdapter.
            // Recording the line item in mAdResult.ad is what lets getAd, the timeouts and the
            // fallback reports find it.
            onCreatedCreativeAdapter(creativeAdapter);
            mCreativeAdapter = creativeAdapter;
            mAdResult.ad = lineItem;
            foundAd = true;
            break;
        }

        if (foundAd) {
            loadAdCreative();
        } else {
            // The message is fixed, and the cause is the last one recorded, by the loop or by
            // earlier fallbacks.
            handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
        }
    }

    /**
     * True while any line item still lacks hasAttemptedLoad. Fallback on a failure and the
     * provider timeout both depend on this; false when there is no result or no line items.
     */
    private boolean hasUntriedLineItem() {
        if (mAdResult != null && mAdResult.ads != null) {
            for (LineItem lineItem : mAdResult.ads) {
                if (!lineItem.hasAttemptedLoad()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same choice of adapter as RewardedController, for the interstitial placement; null when the
     * creative type or provider is unsupported.
     */
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        // Example: a Rich line item with internal features access gets an
        // MRAIDInternalCreativeAdapter, and without that access it gets a plain
        // MRAIDCreativeAdapter, both placed as Interstitial.
        switch (ad.getAdCreativeType()) {
            case Image:
                return new ImageCreativeAdapter(ad, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
            case Video:
                return new VideoCreativeAdapter(ad, this, getReportService());
            case Rich:
                if (ad.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, null, getReportService());
                }
                return new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
            case ThirdParty:
                // Only one third-party provider id is supported. Its adapter comes from a factory
                // class found by reflection, and any other provider falls through to the log and
                // returns null.
                if (ZAPConstants.MOPUB_SDK.equals(ad.getProviderId())) {
                    Class factoryClass = ReflectionClass.load(CreativeAdapterFactory.MoPubCreativeAdapterFactoryClass);
                    // When the factory class cannot be loaded, this breaks out to the log and null
                    // is returned.
                    if (factoryClass == null) {
                        break;
                    }
                    Map<String, Object> arguments = new HashMap<String, Object>();
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAppID, mAppId);
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAd, ad);
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryDelegate, this);
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryReportService, getReportService());
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAdConfiguration, getConfiguration());
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryAdImpressionDetails, getLocalTargetingParameters());
                    arguments.put(CreativeAdapterFactory.CreativeAdapterFactoryClientConfigOptions, getClientConfigOptions());
                    // The static instantiate method is called with a null receiver, and its result
                    // is used only when it is a CreativeAdapter; any other value leads to the log
                    // and null.
                    Object adapter = new ReflectionMethod(factoryClass, "instantiate", CreativeAdapterType.class, Map.class)
                            .invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, arguments);
                    if (adapter instanceof CreativeAdapter) {
                        return (CreativeAdapter) adapter;
                    }
                }
                break;
            default:
                break;
        }
        AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
        return null;
    }

    @Override
    public void onLoadedAd(CreativeAdapter triggeringAd) {
        // Only the current adapter's load stops the provider timer; the base class is told about
        // every adapter's load.
        if (triggeringAd == mCreativeAdapter) {
            cancelCreativeLoadTimeout();
        }
        super.onLoadedAd(triggeringAd);
    }

    /**
     * Falls back to the next line item while one is left; the base version ends the load.
     */
    @Override
    public void onFailedToLoadAd(CreativeAdapter triggeringAd, String errorMessage) {
        // There is no fallback for a stale adapter, outside LOADING_AD, or when every line item
        // has been tried; in those cases the base class handles the failure.
        if (mCreativeAdapter != triggeringAd || getLoadState() != LoadState.LOADING_AD
                || !hasUntriedLineItem()) {
            super.onFailedToLoadAd(triggeringAd, errorMessage);
            return;
        }
        cancelCreativeLoadTimeout();

        long loadMs = System.currentTimeMillis() - mLoadStartTime;
        // A third-party failure only sets mProviderFailed and leaves the load cause unchanged; any
        // other creative type sets the cause to LoadLineItemFailed.
        if (mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(mAdResult.ad, loadMs,
                    AdEvent.FailedLoadLineItemCause.ProviderFailed, errorMessage);
        } else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(mAdResult.ad, loadMs,
                    AdEvent.FailedLoadLineItemCause.LoadContentFailed, errorMessage);
        }
        loadNextCreative();
    }

    @Override
    public void onClickedAd(CreativeAdapter triggeringAd) {
        super.onClickedAd(triggeringAd);
        notifyDelegateClickedAd();
    }

    // ---------------------------------------------------------------------------
    // Timeouts
    // ---------------------------------------------------------------------------

    /**
     * The line item's provider timeout in seconds (negative: the configured one); none for the
     * last line item, which has nothing to fall back to.
     */
    @Override
    void startCreativeLoadTimeout() {
        // Any earlier timer is cancelled first, so at most one provider timeout is pending.
        cancelCreativeLoadTimeout();
        LineItem ad = getAd(mAdResult);
        if (ad == null) {
            return;
        }
        int ttl = ad.getProviderTimeout();
        // Example: a line item timeout of -1 with a configured timeout of 5 gives 5 seconds,
        // posted as 5000 ms; a timeout of 0 from either source means no timer.
        if (ttl < 0) {
            ttl = getConfiguration().getProviderTimeout();
        }
        // With no line item left to try, a timeout would have nothing to fall back to, so the
        // adapter is left to report its own result.
        if (ttl <= 0 || ad == mAdResult.lastAd || !hasUntriedLineItem()) {
            return;
        }

        // The adapter is captured now so the task can tell whether a fallback or a reset has
        // replaced it by the time it fires.
        final CreativeAdapter creativeAdapter = mCreativeAdapter;
        mCreativeLoadTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                mCreativeLoadTimeoutRunnable = null;
                // The task does nothing when the adapter was replaced or the load has already
                // ended in either direction.
                if (creativeAdapter != mCreativeAdapter || getLoadState() != LoadState.LOADING_AD) {
                    return;
                }
                AdLog.i(LOG_TAG, "Creative load timed out.");
                getReportService().reportFailedLoadLineItem(mAdResult.ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");
                // loadNextCreative destroys the adapter that timed out before it tries the next
                // line item, so a late answer from that adapter is not acted on.
                loadNextCreative();
            }
        };
        // The multiplication is done in long; ttl is an int number of seconds.
        getHandler().postDelayed(mCreativeLoadTimeoutRunnable, ttl * 1000L);
    }

    @Override
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    /**
     * A show still waiting for its ad after the configured display timeout fails as a timeout.
     */
    @Override
    void startDisplayTimeout() {
        // Each show waits at most 30 seconds from its latest start, because starting cancels any
        // earlier timer.
        cancelDisplayTimeout();
        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                mDisplayTimeoutRunnable = null;
                // When the timer fires after the ad has been shown or the show has ended, nothing
                // happens; only a show still WAITING_FOR_AD is failed.
                if (getDisplayState() == DisplayState.WAITING_FOR_AD) {
                    handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, "display timeout");
                }
            }
        };
        getHandler().postDelayed(mDisplayTimeoutRunnable, DISPLAY_TIMEOUT_SECONDS * 1000L);
    }

    @Override
    void cancelDisplayTimeout() {
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    // ---------------------------------------------------------------------------
    // Close delay
    // ---------------------------------------------------------------------------

    /**
     * Rewarded ads may be closed at any time (closing early asks to confirm); others once the
     * line item's close delay has passed.
     */
    @Override
    public boolean isCloseAllowed() {
        if (mCloseDelayPassed || getAdSlotType() == LineItem.AdSlotType.Rewarded) {
            return true;
        }
        LineItem ad = getAd(mAdResult);
        // With no close delay, or no line item, the ad can be closed at once, before any
        // close-delay task has run.
        return ad == null || ad.getCloseDelay() <= 0;
    }

    @Override
    void startCloseDelay() {
        // cancelCloseDelay also clears mCloseDelayPassed, so starting the delay always makes a
        // non-rewarded ad with a positive delay closable only later.
        cancelCloseDelay();
        LineItem ad = getAd(mAdResult);
        mCloseDelayRunnable = new Runnable() {
            @Override
            public void run() {
                mCloseDelayRunnable = null;
                setCloseAllowed();
            }
        };
        // Example: a close delay of 5 posts setCloseAllowed after 5000 ms. With no line item the
        // delay is 0, and close is allowed on the handler's next turn.
        getHandler().postDelayed(mCloseDelayRunnable, ad != null ? ad.getCloseDelay() * 1000L : 0);
    }

    @Override
    void cancelCloseDelay() {
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
        // Cancelling always takes back a close permission already granted; only setCloseAllowed
        // sets it again.
        mCloseDelayPassed = false;
    }

    @Override
    public void pauseCloseDelayTimer() {}

    @Override
    public void resumeCloseDelayTimer() {}

    @Override
    public void restartCloseDelay() {
        // The passed flag is cleared by startCloseDelay, so the adapter is told to check again,
        // because isCloseAllowed may have changed from true to false.
        startCloseDelay();
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
    }

    @Override
    public void setCloseAllowed() {
        // The order matters here: cancelCloseDelay clears mCloseDelayPassed, so the flag must be
        // set after it, or it would stay false.
        cancelCloseDelay();
        mCloseDelayPassed = true;
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
    }

    @Override
    public void disableWebViewInteraction() {
    }

    @Override
    public void onAdResized() {
    }

    @Override
    public void onAdCollapsed() {
    }

    @Override
    public float getVolumeForAd() {
        // A volume of 1.0 is used whenever no delegate is set, including after destroy.
        return mAdDelegate != null ? mAdDelegate.getVolumeForAd(getAdSlotName()) : 1.0f;
    }

    // ---------------------------------------------------------------------------
    // Delegate notifications
    // ---------------------------------------------------------------------------

    void notifyDelegateLoadedAd() {
        // Each notification below does nothing when no delegate is set, so events after destroy
        // are dropped.
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            // The delegate learns on dismissal whether reward credit was granted, from the base
            // class's mRewardCreditGranted.
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    void notifyDelegateFailedToDisplayAd(boolean continuingLoading) {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName(), continuingLoading);
        }
    }

    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }

    void notifyDelegateFailedMemoryThreshold(String action) {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedMemoryThreshold(action, getAdSlotName());
        }
    }

    void notifyDelegateClickedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
    }
}
