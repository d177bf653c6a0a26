package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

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
import java.util.UUID;

class BannerController extends BaseAdSlotController implements BannerAd,
    BannerAdContainerDelegate, CreativeAdapterDelegate, SelectAdsListener {

    private static final String LOG_TAG = "BannerController";

    protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;
    protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;

    private BannerAdDelegate mAdDelegate;
    private Runnable mRotationDelayRunnable = null;
    private FacebookDelegate mFBDelegate = null;

    // handling ads
    protected CreativeAdapter mCreativeAdapter;
    protected CreativeAdapter mQueuedCreativeAdapter;
    protected AdSlotResult mAdResult;
    protected AdSlotResult mQueuedAdResult;

    // timing and measuring
    private long mAttemptStartTime;
    private boolean mIsPrecache = false;
    private int mAttemptCount = 0;
    private long mLastHiddenTime = 0;
    private long mLastVisibleTime = 0;
    private int mVisibleCount = 0;
    private long mCreativeLoadStartTime;
    private long mCreativeNewAndReusableLoadStartTime;
    private long mRequestStartTime = 0;
    private long mRequestDuration = 0;

    // rotation state
    private boolean mIsRotating = false;
    private long mRotationStartTime = 0;
    private int mRotationInterval = 0;
    private int mRenderCount = 0;
    private int mRenderCountSinceRotationEnabled = 0;

    // error handling
    private AdEvent.FailedLoadAdCause mFailedLoadAdCause;

    protected String mRequestId = null;
    private final AdContainer mAdContainer;

    /**
     * volatile, so a destroy is seen by callbacks that check this flag.
     */
    private volatile boolean mDestroyed = false;


    interface Banner {
        enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            FAILED_TO_LOAD_AD("failed"),
            AD_READY("ready");

            private final String mJsonValue;
            LoadState(String jsonVal) { mJsonValue = jsonVal; }
            public String getJsonValue() { return mJsonValue; }
        }

        enum DisplayState {
            READY_TO_ROTATE,
            ROTATION_FAILED,
            DISPLAYED_AD,
            HIDDEN;

            /**
             * Both ROTATION_FAILED and HIDDEN map to the Idle event state.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == READY_TO_ROTATE) {
                    return AdEvent.DisplayState.Waiting;
                } else if (this == DISPLAYED_AD) {
                    return AdEvent.DisplayState.Displayed;
                } else {
                    return AdEvent.DisplayState.Idle;
                }
            }
        }
    }

    enum RotationStoppedCause {
        RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
        RotationCap("ROTATION_CAP"),
        Disabled("DISABLED");

        private final String mJsonValue;
        RotationStoppedCause(String jsonVal) { mJsonValue = jsonVal; }
        public String getJsonValue() { return mJsonValue; }
    }

    /**
     * Returns null when the creative type or provider is unsupported. The caller then records
     * ContentUnsupported and moves to the next line item.
     */
    CreativeAdapter createCreativeAdapter(LineItem lineItem) {

        CreativeAdapter creativeAdapter = null;

        switch (lineItem.getAdCreativeType()) {
            case Image:
                creativeAdapter =
                    new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Banner,
                        this, getReportService());
                break;
            case Rich:
                // if the token has internal access then we should vend a MRAIDInternalCreativeAdapter
                if (lineItem.hasInternalFeaturesAccess()) {
                    creativeAdapter =
                        new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Inline,
                            this, mFBDelegate, getReportService());
                } else {
                    creativeAdapter =
                        new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Inline, this, getReportService());
                }
                break;
            case ThirdParty:
                // third party adapters are created reflectively through the provider's factory
                String providerId = lineItem.getProviderId();
                if (providerId != null) {
                    // use the associated CreativeAdapterFactory for the current banner ad context
                    Class clazz;
                    // Only this provider id has a factory; any other provider id leaves the class
                    // null.
                    if (providerId.equals(ZAPConstants.MOPUB_SDK)) {
                        clazz = ReflectionClass.load(
                            CreativeAdapterFactory.MoPubCreativeAdapterFactoryClass);
                    } else {
                        clazz = null;
                    }

                    // The factory receives its inputs under these fixed string keys.
                    Map<String, Object> aArgs = new HashMap<>();
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryAppID, mAppId);
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryAd, lineItem);
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryDelegate, this);
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryReportService, getReportService());
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryAdConfiguration, getConfiguration());
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryAdImpressionDetails, getLocalTargetingParameters());
                    aArgs.put(CreativeAdapterFactory.CreativeAdapterFactoryClientConfigOptions, getClientConfigOptions());

                    ReflectionMethod method = new ReflectionMethod(
                        clazz,
                        "instantiate", CreativeAdapterType.class, Map.class);

                    Object creativeAdapterObject =
                        method.invokeObject(null, CreativeAdapterType.CreativeBannerAdapter, aArgs);
                    if (creativeAdapterObject instanceof CreativeAdapter) {
                        creativeAdapter = (CreativeAdapter) creativeAdapterObject;
                    } else {
                        AdLog.e(LOG_TAG,
                                "CreativeAdapterObject loaded through reflection is not an instance " +
                            "of CreativeAdapter. (Likely null)");
                    }
                }
                break;
            default:
                break;
        }

        if (creativeAdapter == null) {
            AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + lineItem.getAdCreativeType() + ", " +
                lineItem.getProviderId() + "]");
        }

        return creativeAdapter;
    }

    /**
     * Report memory statistics and if out of threshold, report error and notify the delegate {@link BannerAdDelegate}
     */
    private boolean memoryThreshold() {
        boolean memoryThreshold = false;
        // The stats are always reported. It returns true only when the feature is on and usage is
        // outside the threshold, after failing the ad and notifying the delegate.
        AdLog.m(LOG_TAG, "showing " + getAdSlotName(), getActivityContext());

        HashMap<String, Object> memStateMap = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(),
                "SHOW " + getAdSlotName());

        // Memory logs.
        getReportService().reportMemoryStats(
                getAdSlotName(),
                null,
                AdEvent.MemoryState.BeforeShow,
                (Long) memStateMap.get(MemoryUtils.USED_PSS),
                (Long) memStateMap.get(MemoryUtils.AVAILABLE_PSS),
                MeldelixAdsManager.getMemoryThreshold(),
                (Long) memStateMap.get(MemoryUtils.THRESHOLD_PSS),
                (Long) memStateMap.get(MemoryUtils.TOTAL_DEVICE_MEM),
                (String) memStateMap.get(MemoryUtils.MESSAGE));

        // The feature flag is checked here as well, so this method reports stats but never fails
        // while the feature is off.
        if(MeldelixAdsManager.memoryFeatureEnabled && !((Boolean) memStateMap.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD))) {
            // Memory threshold error.
            memoryThreshold = true;
            this.handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, ((String) memStateMap.get(MemoryUtils.MESSAGE)), false);
            if (mAdDelegate != null) {
                mAdDelegate.onFailedMemoryThreshold("SHOW", getAdSlotName());
            }
        }

        return memoryThreshold;
    }

    public BannerController(final Activity activityContext, final BannerControllerParameters params) {
        super(activityContext, params);
        mAdContainer = params.mAdContainer;
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * Cancelling is gated by a global flag. The current adapter is skipped when it is also the
     * queued one, so it is never cancelled twice.
     */
    public void cancelLoadAd() {
        if (MeldelixAdsManager.mopubBannerCancelBehavior) {
            if (mQueuedCreativeAdapter != null) {
                mQueuedCreativeAdapter.cancelLoadAd();
            }
            if (mCreativeAdapter != null && mQueuedCreativeAdapter != mCreativeAdapter) {
                mCreativeAdapter.cancelLoadAd();
            }
        }
    }

    public void resetCancelFlag() {
        if (MeldelixAdsManager.mopubBannerCancelBehavior) {
            if (mQueuedCreativeAdapter != null) {
                mQueuedCreativeAdapter.resetCancelFlag();
            }
            if (mCreativeAdapter != null && mQueuedCreativeAdapter != mCreativeAdapter) {
                mCreativeAdapter.resetCancelFlag();
            }
        }
    }

    private void loadAd() {

        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());

        // reset state
        mLoadState = Banner.LoadState.LOADING_AD;
        mRequestId = UUID.randomUUID().toString();
        // The load start time and the request start time are the same instant. The first times the
        // whole load; the second measures select response latency.
        mLoadStartTime = mRequestStartTime = System.currentTimeMillis();

        // load ads (if visible, this is a start load)
        mIsPrecache = !(mDisplayState == Banner.DisplayState.READY_TO_ROTATE);

        // log
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache);

        // start request for line items
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
            getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
    }

    private void loadAdCreative() {

        // tell the adController to load next ad
        // if visible, the delegate will show the queued ad (on load)
        // (loadNextCreative has already counted this line item as attempted)

        // start timeout timer
        startCreativeLoadTimeout();

        // Both start times begin here for a new creative. The second is reset on reuse, and the
        // hidden-impression latency is measured from it.
        mCreativeLoadStartTime = System.currentTimeMillis();
        mCreativeNewAndReusableLoadStartTime = mCreativeLoadStartTime;
        mQueuedCreativeAdapter.loadAd(getActivityContext());
    }

    private void presentAd() {
        // this happens when the current ad is showing and precache has finished
        if (mDisplayState != Banner.DisplayState.READY_TO_ROTATE) return;

        // was this new content
        boolean isNewContent = mQueuedCreativeAdapter != null;

        if (MeldelixAdsManager.memoryFeatureEnabled && this.memoryThreshold()) {
            // Do not display if we are in memory thresholds.
            return;
        }

        // only rotate if the current adapter allows it
        if (mCreativeAdapter == null || mCreativeAdapter.isSafeToRotate()) {
            mDisplayState = Banner.DisplayState.DISPLAYED_AD;
            mLoadState = Banner.LoadState.IDLE;

            // copy over previous data so we can be returned to if all creative precaches fail
            mAdResult = mQueuedAdResult;
            mQueuedAdResult = null;

            // complete attempt (on displayed)
            getReportService().reportDisplayedAd(mAdResult.ad,
                System.currentTimeMillis() - mAttemptStartTime,
                System.currentTimeMillis() - mLoadCompleteTime,
                mAttemptCount - 1);

            // Increment render count
            mRenderCount++;
            mRenderCountSinceRotationEnabled++;

            // either add the ad to the view, or if this is an ad we
            // are already showing, restart rotation
            if (isNewContent) {
                // The new adapter is shown before the old one is destroyed, so the container is
                // never left empty between the two steps.
                onBeforeShow(mQueuedCreativeAdapter, mAdContainer);

                // get next ad into view
                mQueuedCreativeAdapter.showAd(mAdContainer);

                // remove old ad from view
                if (mCreativeAdapter != null) {
                    onBeforeDestroy(mCreativeAdapter);
                    mCreativeAdapter.destroyAd();
                }

                mCreativeAdapter = mQueuedCreativeAdapter;
                mQueuedCreativeAdapter = null;
            } else {
                onBeforeReuse(mCreativeAdapter);
                mCreativeNewAndReusableLoadStartTime = System.currentTimeMillis();
                mCreativeAdapter.onReusedAd(mAdResult.ad);
            }

            // Reused third-party content reports its impression from onLoadedAd once the provider
            // finishes reloading. Reporting it here as well would count it twice.
            if (!isNewContent && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                // don't report impression/displayedAd, the onLoadedAd handler will report it
            } else {
                // Each network getter is guarded separately, so one adapter throwing does not
                // block the impression. A fixed placeholder string is reported in its place.
                String networkRequestID = "networkRequestID_missing";
                try {
                    networkRequestID = mCreativeAdapter.getNetworkRequestID();
                }
                catch (Exception exc) { }
                String networkType = "networkType_missing";
                try {
                    networkType = mCreativeAdapter.getNetworkType();
                }
                catch (Exception exc) { }
                String networkCreativeId = "networkCreativeId_missing";
                try {
                    networkCreativeId = mCreativeAdapter.getNetworkCreativeId();
                }
                catch (Exception exc) { }
                String adGroupId = "adGroupId_missing";
                try {
                    adGroupId = mCreativeAdapter.getAdGroupId();
                }
                catch (Exception exc) { }

                // log
                getReportService().reportImpression(mAdResult.ad, networkType, networkCreativeId);
                getReportService().reportImpressionDetails(
                        mAdResult.ad.getImpressionId(),
                        0,
                        networkRequestID,
                        networkType,
                        networkCreativeId,
                        adGroupId);

                // tell the delegate we displayed (again), this is simply used to keep track of the number
                // of ads shown (requested vs served vs clicked vs dismissed)
                if (mAdDelegate != null) {
                    mAdDelegate.onDisplayedAd(getAdSlotName());
                }
            }

            // start rotation after displaying the current ad
            AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());

            startRotation();

            if (MeldelixAdsManager.memoryFeatureEnabled) {
                HashMap<String, Object> memStateMap = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(),
                        "After precaching " + getAdSlotName());

                getReportService().reportMemoryStats(
                        getAdSlotName(),
                        null,
                        AdEvent.MemoryState.AfterShow,
                        (Long) memStateMap.get(MemoryUtils.USED_PSS),
                        (Long) memStateMap.get(MemoryUtils.AVAILABLE_PSS),
                        MeldelixAdsManager.getMemoryThreshold(),
                        (Long) memStateMap.get(MemoryUtils.THRESHOLD_PSS),
                        (Long) memStateMap.get(MemoryUtils.TOTAL_DEVICE_MEM),
                        (String) memStateMap.get(MemoryUtils.MESSAGE));
            }
        } else {
            handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate", false);
        }
    }

    private int getBannerRotationInterval() {
        int rotationInterval = 0;

        if (mAdResult != null && mAdResult.ad != null) {
            Class mopubBannerAdapter = ReflectionClass.load(
                "com.meldelix.sdk.mobileads.mopubintegration.MoPubBannerCreativeAdapter");

            // if the current ad is 3rd party, and we want to use the 3rd party refresh rate
            // retrieve the 3rd party refresh rate (converting from ms to seconds)
            if (mAdResult.ad.getUseThirdPartyRefreshRate() && mCreativeAdapter != null &&
                mopubBannerAdapter != null && mCreativeAdapter.getClass()
                .isAssignableFrom(mopubBannerAdapter)) {
                ReflectionMethod method = new ReflectionMethod(mopubBannerAdapter,
                    "getRotationInterval");

                // The adapter interval is in milliseconds and integer division truncates it.
                // Example: 45500 ms becomes 45 s. Anything under 1000 ms becomes 0 and falls back
                // to the line item's own interval.
                rotationInterval = (int) (((Integer) method.invokeObject(mCreativeAdapter)).intValue()
                    / 1000L);
            }

            // if we don't have a 3rd party rotation interval, or we don't want to use it, use our
            // ads value
            if (rotationInterval <= 0) {
                // if we have a valid rotation interval value from the ad, use it, otherwise use
                // the default
                // rotation interval from the configuration
                rotationInterval = mAdResult.ad.getRotationInterval();
                if (rotationInterval <= 0) {
                    rotationInterval = getConfiguration().getDefaultBannerRotationInterval();
                }
            }
        }

        return rotationInterval;
    }

    private void startRotation() {
        // dont do anything if we've been destroyed.
        if (mDestroyed) {
            return;
        }

        // if this is the first time we've shown ads, mark as rotating, and set the counters
        if (!mIsRotating) {
            mIsRotating = true;
            mRenderCount = 1;
        }

        // get the rotation interval for the delay
        mRotationInterval = getBannerRotationInterval();

        // if we have a valid rotation interval (from either the ad value, or the default)
        if (mAdResult != null && mAdResult.ad != null && mRotationInterval > 0) {
            // Any pending rotation is cancelled first, so at most one rotation runnable is ever
            // posted.
            stopRotation();
            mRotationStartTime = System.currentTimeMillis();

            mRotationDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    rotate();
                }
            };

            // The delay is in milliseconds. With adaptive rotation the time the last request took
            // is subtracted. Example: a 30 s interval and a 1200 ms request give 28800 ms. A
            // non-positive result rotates immediately and synchronously instead of posting.
            long delay = mRotationInterval * 1000L;
            if (getClientConfigOptions().isAdaptiveRotateEnabled()) {
                delay -= mRequestDuration;
            }

            if (delay <= 0) {
                mRotationDelayRunnable.run();
            } else {
                getHandler().postDelayed(mRotationDelayRunnable, delay);
            }
        } else {
            // the ad control has failed to load, and we need to try the logic again later
            // if this is called more often than the default rotation interval, we'll overall
            // slow down requests to attempt ads
            if (mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
                stopRotation();
                mRotationDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rotate();
                    }
                };
                getHandler()
                    .postDelayed(mRotationDelayRunnable,
                        getConfiguration().getDefaultBannerRotationInterval() * 1000L);
            } else {
                // the ad is bad, and is causing rotation to stop, we need to log some metric about this
                long rotationDuration = mLastVisibleTime != 0
                    ? (System.currentTimeMillis() - mLastVisibleTime)
                    : 0;
                getReportService()
                    .reportStoppedRotation(getAdSlotName(), mRequestId,
                        mAdResult,
                        RotationStoppedCause.RotationIntervalZero.getJsonValue(), mRenderCountSinceRotationEnabled,
                        rotationDuration);
            }
        }
    }

    /**
     * Rotation logic, once the ad is in a ready state, selects an ad to show based off of the state
     * of Load and display
     */
    private void rotate() {
        // don't do anything if we've been destroyed.
        if (mDestroyed) {
            return;
        }

        // if this control is showing an ad with a rotation cap, check
        if (mAdResult != null && mAdResult.ad.getRotationCap() != 0 && mRenderCount >= mAdResult.ad
            .getRotationCap()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + mRenderCount);
            }

            long rotationDuration = mLastVisibleTime != 0
                    ? (System.currentTimeMillis() - mLastVisibleTime)
                    : 0;
            getReportService()
                .reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult,
                    RotationStoppedCause.RotationCap.getJsonValue(), mRenderCountSinceRotationEnabled,
                    rotationDuration);

            stopRotation();
        } else {

            // get the load state; a visible control is marked "Ready To Rotate"
            Banner.LoadState loadState = mLoadState;

            // Attempts are counted only while visible, and not while a load is already running. So
            // a wait on an in-flight load is not reported as a new attempt.
            if (mDisplayState != Banner.DisplayState.HIDDEN) {
                mDisplayState = Banner.DisplayState.READY_TO_ROTATE;

                // The duration is 0 when idle because no load is outstanding to measure.
                long duration = loadState != Banner.LoadState.IDLE
                    ? (System.currentTimeMillis() - mLoadStartTime)
                    : 0;
                if (loadState != Banner.LoadState.LOADING_AD) {
                    // only banners should attempt, since we can historically designate an attempt.
                    mAttemptCount++;
                    mAttemptStartTime = System.currentTimeMillis();
                    getReportService()
                        .reportAttemptAd(getAdSlotName(), getAdSlotType(),
                            loadState.getJsonValue(), duration, mAttemptCount - 1,
                            null);
                }
            }

            // For LOADING_AD nothing is done here; handleAdLoad calls presentAd once the load
            // completes.
            if (loadState == Banner.LoadState.LOADING_AD) {
                // a load is already in progress, wait for it to complete
            } else if (loadState == Banner.LoadState.AD_READY) {
                // an ad is ready, show it
                presentAd();

            } else {
                // nothing is queued, load the next ad
                loadAd();
            }
        }
    }

    /**
     * Stops rotation if it is currently enabled, returns false if there was nothing to stop.
     */
    private boolean stopRotation() {
        boolean result = false;

        // The return value tells onAdContainerHidden whether a timer was pending, so a stop is
        // reported only when rotation was actually scheduled.
        if (mRotationDelayRunnable != null) {
            getHandler().removeCallbacks(mRotationDelayRunnable);
            mRotationDelayRunnable = null;
            result = true;
        }

        return result;
    }

    // -------------------------------------------------------------------------

    void handleAdLoad(boolean fromCache) {

        // do not continue if we were not in a load state, this could have been cancelled
        if (mLoadState != Banner.LoadState.LOADING_AD) {
            return;
        }

        // calculate the load duration (used for adaptive logic)
        long now = System.currentTimeMillis();
        mLoadState = Banner.LoadState.AD_READY;
        // This duration also feeds the adaptive rotation delay in startRotation.
        mRequestDuration = now - mLoadStartTime;

        getReportService()
            .reportLoadedAd(mQueuedAdResult.ad,
                mIsPrecache, fromCache, mRequestDuration,
                now - mCreativeLoadStartTime, mCreativesAttempted,
                mDisplayState.getEventState(),
                AdEvent.RestartState.Never);

        getReportService()
                .reportLoadedAdDetails(
                        mQueuedAdResult.ad,
                        mRequestId,
                        mQueuedCreativeAdapter.getNetworkRequestID(),
                        mQueuedCreativeAdapter.getNetworkType(),
                        mQueuedCreativeAdapter.getNetworkCreativeId(),
                        mQueuedCreativeAdapter.getAdGroupId());

        // notify the delegate that an ad loaded
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }

        // show the loaded ad if we are ready to rotate
        presentAd();

    }

    void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause,
        String errorMessage) {

        // if ad load memory threshold failure, update Service and call failure.
        if (failedLoadAdCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            getReportService().reportFailedLoadAd(
                    getAdSlotName(),
                    mQueuedAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime,
                    failedLoadAdCause,
                    errorMessage,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    AdEvent.RestartState.Never);

            handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, errorMessage, false);
        }

        // primary error handling (with details of the load failure)
        // this must occur before rotation logic because load/rotation may fail
        // and we eventually want to set our retry state
        // A memory threshold failure was reported above and is not reported again.
        if (mLoadState == Banner.LoadState.LOADING_AD) {
            mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;
            if (failedLoadAdCause != AdEvent.FailedLoadAdCause.MemoryThreshold) {
                getReportService().reportFailedLoadAd(
                        getAdSlotName(),
                        mQueuedAdResult,
                        getAdSlotType(),
                        mIsPrecache,
                        System.currentTimeMillis() - mLoadStartTime,
                        failedLoadAdCause,
                        errorMessage,
                        mCreativesAttempted,
                        mDisplayState.getEventState(),
                        AdEvent.RestartState.Never);
            }
        }

        // A load failure becomes a displayed-ad failure only while the banner is visible and
        // waiting to rotate.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // Log the fact that we had no ad to display
            // use a generic unfulfilled cause

            AdEvent.FailedAdCause cause = AdEvent.FailedAdCause.LoadFailed;
            if (failedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                cause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (failedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                cause = AdEvent.FailedAdCause.AdAbandoned;
            }

            handleAdFailure(cause, errorMessage, false);
        }
    }


    void handleAdFailure(AdEvent.FailedAdCause failedADCause, String errorMessage,
        boolean skipRotationRestart) {
        // if ad load memory threshold failure notify delegate
        if (failedADCause == AdEvent.FailedAdCause.MemoryThreshold && mAdDelegate != null) {
            mAdDelegate.onFailedAd(getAdSlotName());
        }

        // The move to ROTATION_FAILED makes later failures in the same rotation skip this block
        // until rotate sets READY_TO_ROTATE again.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {

            mDisplayState = Banner.DisplayState.ROTATION_FAILED;

            // get timing data for logging
            long attemptDuration = System.currentTimeMillis() - mAttemptStartTime;

            getReportService()
                .reportFailedAd(getAdSlotName(), mQueuedAdResult,
                    getAdSlotType(), attemptDuration, mAttemptCount - 1, failedADCause,
                    errorMessage, 0);

            // Callers that are themselves stopping rotation pass true, so rotation is not
            // restarted from here.
            if (!skipRotationRestart) {
                startRotation();
            }

            String impressionId = getImpressionId(mQueuedAdResult, mRequestId);
            if (failedADCause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId,
                    getUnfulfilledMask(mQueuedAdResult));

                if (mAdDelegate != null) {
                    mAdDelegate.onFailedAd(getAdSlotName());
                }
            } else {
                getReportService()
                    .reportUnavailable(getAdSlotName(), impressionId, mQueuedAdResult, failedADCause);
            }
        }
    }

    // ---------------------------------------------------------------------------
    //
    // Ad Control Implementation
    //
    // ---------------------------------------------------------------------------

    @Override
    public void precache() {
        // not required, ad load is a precache
    }

    @Override
    public void destroy() {
        // if a precached ad exists when destroyed (never realized)
        if (mLoadState == Banner.LoadState.AD_READY && mQueuedAdResult != null) {
            getReportService().reportDiscardedAd(mQueuedAdResult.ad,
                System.currentTimeMillis() - mLoadCompleteTime,
                AdEvent.DiscardCause.Destroyed);
        }

        // Posted runnables and adapter callbacks check this flag, so anything already queued on
        // the handler becomes a no-op.
        mDestroyed = true;

        mLoadState = Banner.LoadState.IDLE;
        mDisplayState = Banner.DisplayState.HIDDEN;

        cancelCreativeLoadTimeout();

        // stop any rotation delays
        stopRotation();

        if (mQueuedCreativeAdapter != null) {
            onBeforeDestroy(mQueuedCreativeAdapter);
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }

        if (mCreativeAdapter != null) {
            onBeforeDestroy(mCreativeAdapter);
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }

        // release references
        mAdResult = null;
        mFBDelegate = null;
        mQueuedAdResult = null;
        mRequestId = null;
        mLoadCompleteTime = 0;
    }

    @Override
    public void onViewHidden() {
        cancelLoadAd();
    }

    @Override
    public void onViewShown() {
        resetCancelFlag();
    }

    @Override
    public void setDelegate(BannerAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mFBDelegate = delegate;
    }

    @Override
    public void doExplicitClick() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.doExplicitClick();
        }
    }

    @Override
    public void pauseCloseDelayTimer() {}

    @Override
    public void resumeCloseDelayTimer() {}

    @Override
    public void restartCloseDelay() {}

    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void setCloseAllowed() {}

    @Override
    public void disableWebViewInteraction() {}

    @Override
    public void handleSerialW2EProceed() {}

    // ---------------------------------------------------------------------------
    //
    // CreativeAdapter Delegate Implementation
    //
    // ---------------------------------------------------------------------------

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
        // there's no close in banner, this only applies to interstitial.
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        // there's no close in banner, this only applies to interstitial.
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        // there's no close in banner, this only applies to interstitial.
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        // there's no close in banner, this only applies to interstitial.
    }

    @Override
    public void onIncentivizedAdCredit() {
        // there's no incentivizing in banner, this only applies to interstitial.
    }

    /**
     * This tells our class when a load was completed (advances our load state)
     */
    @Override
    public void onLoadedAd(CreativeAdapter adapter) {
        // do not do anything if we've been destroyed.
        if (mDestroyed) {
            return;
        }

        //
        // queued creative load
        //
        boolean isQueued = mQueuedCreativeAdapter == adapter;

        // This trace records the case where a load callback arrives with no queued result.
        if (mQueuedAdResult == null && adapter != null) {
            MeldelixAdsManager.makeTrackCall("ZADE_tracing",
                    "bannerControllerFailure", "mQueuedAdResult=null", adapter.getNetworkType(), adapter.getNetworkCreativeId(),
                    mDisplayState.getEventState().toString(), Boolean.toString(isQueued), getAdSlotName());
        }

        //
        // current ad load - 3rd party impression tracking specific logic needs to be applied
        //
        if (mCreativeAdapter == adapter &&
            mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
            mDisplayState != Banner.DisplayState.HIDDEN) {

            String networkType = "networkType_missing";
            try {
                networkType = mCreativeAdapter.getNetworkType();
            }
            catch (Exception exc) { }
            String networkCreativeId = "networkCreativeId_missing";
            try {
                networkCreativeId = mCreativeAdapter.getNetworkCreativeId();
            }
            catch (Exception exc) { }

            // impression
            getReportService().reportImpression(mAdResult.ad, networkType, networkCreativeId);

            if (mAdDelegate != null) {
                mAdDelegate.onDisplayedAd(getAdSlotName());
            }

            // if the rotation controller has started with the rotation value of 0 (because we
            // need to be visible in order to get the network's interval)
            // right now, only reset rotation though mopub
            int newRotationInterval = getBannerRotationInterval();
            // The rotation is only rescheduled when the interval actually changed. This covers a
            // provider that reports its interval only after it has loaded while visible.
            if (mIsRotating && newRotationInterval != mRotationInterval) {
                mRotationInterval = newRotationInterval;

                // if we have not been visible for the new interval, restart rotation (0 is now an
                // invalid interval)
                long rotationActiveTime = System.currentTimeMillis() - mRotationStartTime;
                getHandler().removeCallbacks(mRotationDelayRunnable);

                // The time already spent in this rotation counts toward the new interval. Example:
                // a new interval of 20 s with 8 s elapsed reposts for the remaining 12000 ms. If
                // 20 s or more have passed, the rotation runs on the next loop pass.
                if (rotationActiveTime >= newRotationInterval * 1000L) {
                    getHandler().post(mRotationDelayRunnable);
                } else {
                    getHandler().postDelayed(mRotationDelayRunnable,
                        mRotationInterval * 1000L - rotationActiveTime);
                }
            }

            return;
        } else if (mCreativeAdapter == adapter &&
            mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
            mDisplayState == Banner.DisplayState.HIDDEN) {

            // If ad is reported as ready while not displayed.
            getReportService().reportHiddenImpression(
                mAdResult.ad,
                System.currentTimeMillis() - mCreativeNewAndReusableLoadStartTime, mLoadState.getJsonValue());
        }

        // ignore loads from adapters that are no longer queued
        if (mQueuedCreativeAdapter != adapter) {
            return;
        }

        // cancel any outstanding timeout timers
        cancelCreativeLoadTimeout();

        // record the load completion time
        mLoadCompleteTime = System.currentTimeMillis();

        // tell the ad controller that we loaded an ad.
        handleAdLoad(false);
    }

    /**
     * This handles registered callbacks for ad failures (will attempt to load another ad)
     */
    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String errorMessage) {

        // current 3rd party ad
        if (mCreativeAdapter == adapter && mAdResult.ad.getAdCreativeType() ==
            LineItem.AdCreativeType.ThirdParty && mDisplayState != Banner.DisplayState.HIDDEN) {

            // If ad is rendered to be viewed and load failed,
            // report unfulfilled with the 3rd party cause code
            AdEvent.UnfulfilledBitmask unfulfilledBitmask = new AdEvent.UnfulfilledBitmask();
            // The cause code is passed as given; each cause code is added to an unfulfilled
            // bitmask.
            unfulfilledBitmask.addCauseCode(29);
            getReportService()
                .reportUnfulfilled(getAdSlotName(), getImpressionId(mAdResult, mRequestId),
                    unfulfilledBitmask.getBitmask());

            if (mAdDelegate != null) {
                mAdDelegate.onFailedAd(getAdSlotName());
            }
            return;
        }

        // when a current creative with an explicit creative model fails. use standard failover
        // load logic to attempt to find a creative
        if (mQueuedCreativeAdapter != adapter) {
            return;
        }
        cancelCreativeLoadTimeout();

        //
        // queued creative load
        //
        if (mQueuedAdResult == null || mQueuedAdResult.ad == null ||
            mQueuedAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(
                getAdSlotName(),
                mRequestId,
                null,
                (System.currentTimeMillis() - mLoadStartTime),
                AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                errorMessage);
        } else {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(
                mQueuedAdResult.ad,
                (System.currentTimeMillis() - mLoadStartTime),
                AdEvent.FailedLoadLineItemCause.ProviderFailed,
                errorMessage);
        }

        // We'll try loading the next ad, if possible
        loadNextCreative();
    }

    /**
     * Returns the delegate's expanded banner volume, or full volume if no delegate is set.
     */
    @Override
    public float getVolumeForAd() {
        // With no delegate set, full volume is used.
        float volume = 1.0f;
        if (mAdDelegate != null) {
            volume = mAdDelegate.getVolumeForExpandedBannerAd(getAdSlotName());
        }

        return volume;
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        /// do not do anything if we've been destroyed.
        if (mDestroyed) {
            return;
        }
        mLastVisibleTime = System.currentTimeMillis();

        // Stop any previous rotation timer
        stopRotation();

        // notify the adcontrol that the ad is visible
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdVisible();
        }

        // enable rotation
        mDisplayState = Banner.DisplayState.READY_TO_ROTATE;

        // start or resume rotation if possible
        rotate();

        // Example: hidden at 1000 ms and visible at 4000 ms gives 3000 ms. The first show, with no
        // prior hide, reports 0.
        long lastLoadOrHideEndedAgo = mLastHiddenTime != 0 ? (mLastVisibleTime - mLastHiddenTime) : 0;
        getReportService().reportEnableRotation(getAdSlotName(), ++mVisibleCount, lastLoadOrHideEndedAgo);
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {

        // adControl onHide - turn off rotation (if not already in that state)

        // notify the adcontrol that is not visible
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }

        // mark the time when the control becomes hidden for rotation logging
        mLastHiddenTime = System.currentTimeMillis();

        // report the abandoned attempt if we are in a ready to rotate state

        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // true is passed because rotation is turned off just below. Restarting it from
            // handleAdFailure would leave a timer running while hidden.
            handleAdFailure(
                AdEvent.FailedAdCause.AdAbandoned,
                "adContainer hidden while loading the next ad", true);
        }

        // turn off rotation
        boolean stopRotationResult = stopRotation();

        // track rotation enable with disabled events
        long rotationDuration = mLastVisibleTime != 0 ? (mLastHiddenTime - mLastVisibleTime) : 0;

        // log stopping rotation
        if (stopRotationResult) {
            getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult,
                RotationStoppedCause.Disabled.getJsonValue(),
                mRenderCountSinceRotationEnabled, rotationDuration);
        }

        // report disabled rotation only once, not when already hidden
        if (mDisplayState != Banner.DisplayState.HIDDEN) {
            getReportService()
                .reportDisableRotation(getAdSlotName(), mRequestId,
                    mAdResult,
                    mRenderCountSinceRotationEnabled, rotationDuration);
        }

        // reset activations during rotation
        mRenderCountSinceRotationEnabled = 0;

        // set state to hidden
        mDisplayState = Banner.DisplayState.HIDDEN;

        // destroy any existing queued ads
        if (!getClientConfigOptions().isBannerHiddenLoadEnabled()) {
            if (mQueuedCreativeAdapter != null) {
                onBeforeDestroy(mQueuedCreativeAdapter);
                mQueuedCreativeAdapter.destroyAd();
                mQueuedCreativeAdapter = null;
            }

            // Clearing the queued result and the request id means an in-flight select response is
            // rejected. handleAdLoad also ignores a late creative load because the state is no
            // longer LOADING_AD.
            mQueuedAdResult = null; // clear out old action, eligible for replacement
            // the load state might currently be loading - the onLoadComplete path will discard this
            mLoadState = Banner.LoadState.IDLE;

            // reset the request ID, this will cause the select ads response to be rejected
            mRequestId = null;
        }
    }

    // ---------------------------------------------------------------------------
    //
    // Creative Load Timeout Handling
    //
    // ---------------------------------------------------------------------------

    private Runnable mCreativeLoadTimeoutRunnable = null;

    void startCreativeLoadTimeout() {
        // no timeout is started for the last ad in our stack
        int ttl = mQueuedAdResult.ad.getProviderTimeout();

        // if we don't have a valid ad ttl, use the configured one
        if (ttl < 0) {
            ttl = getConfiguration().getProviderTimeout();
        }

        // A zero timeout from the line item disables the timer rather than falling back to the
        // configured value; only a negative one falls back. The last line item in the result also
        // gets no timer, because a timeout there would have nothing left to fall back to. Example:
        // provider timeout -1 with a configured value of 5 gives a 5000 ms timer unless this is
        // the last ad.
        if (ttl <= 0 || mQueuedAdResult.ad == mQueuedAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            }
            return;
        }

        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Starting Creative load time out.");
        }

        // The adapter is captured at scheduling time so that onCreativeLoadTimeout can tell
        // whether the queue has moved on. A timer firing for a replaced adapter is then a no-op.
        final CreativeAdapter creativeAdapter = mQueuedCreativeAdapter;
        mCreativeLoadTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onCreativeLoadTimeout(creativeAdapter);
            }
        };

        // The timeout is in seconds. Example: 5 becomes 5000 ms.
        getHandler().postDelayed(mCreativeLoadTimeoutRunnable, ttl * 1000L);
    }

    private void onCreativeLoadTimeout(CreativeAdapter creativeAdapter) {
        if (creativeAdapter != mQueuedCreativeAdapter) {
            return;
        }

        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Creative load timed out.");
        }

        getReportService().reportFailedLoadLineItem(
            mQueuedAdResult.ad,
            (System.currentTimeMillis() - mLoadStartTime),
            AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
            "onCreativeLoadTimeout");

        // load next creative
        loadNextCreative();
    }

    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    // ---------------------------------------------------------------------------
    //
    // Select Ads Completion
    //
    // ---------------------------------------------------------------------------

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> lineItemResult) {
        final long mtjaResponseLatency = System.currentTimeMillis() - mRequestStartTime;
        MeldelixAdsManager.makeTrackCall("ZADE_tracing",
                "banner_selectAdsDidComplete", getAdSlotName(), null, null, null,
                Integer.toString(lineItemResult.size()), Long.toString(mtjaResponseLatency));

        // check the request id to avoid recording redundant or expired results
        if (mRequestId == null || !mRequestId.equals(requestId)) {
            return;
        }

        // clear out the previous result state
        mQueuedAdResult = null;
        // The per-response counters are reset only for a response that passed the request id
        // check.
        mCreativesAttempted = 0;
        mProviderFailed = false;
        mClientTargetingFailed = false;

        // Only the first slot result is used, matching the single slot name sent in loadAd.
        if (lineItemResult.size() > 0) {
            mQueuedAdResult = lineItemResult.get(0);
        }

        if (mQueuedAdResult == null) {
            String errorMessage = "No select ads result.";
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, errorMessage);
        } else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
            // server unfulfilled, don't keep trying to load creatives
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled,
                mQueuedAdResult.errorMessage);
        } else {
            // This is the default cause if every creative fails without a more specific one being
            // recorded.
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            loadNextCreative();
        }
    }

    private void loadNextCreative() {
        String traceEvent = "banner_loadNextCreative";

        if (mQueuedAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mQueuedAdResult was null");
            return;
        }

        // if we don't have any ads, then we have nothing to do.
        if (mQueuedAdResult.ads == null || mQueuedAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mQueuedAdResult.errorMessage);
            return;
        }

        // find the next line item
        boolean foundAd = false;
        // hasAttemptedLoad is a flag stored on the line item itself, so each call resumes after
        // the items already tried. Example: with items A, B and C, if A times out, the next call
        // skips A and starts with B. An empty pass falls through to the failure branch below.
        for (LineItem lineItem : mQueuedAdResult.ads) {

            if (lineItem.hasAttemptedLoad()) {
                // this ad has already been attempted
                continue;
            }
            // The line item is marked before it is validated, so invalid or unsupported items are
            // not offered again on the next fallback.
            lineItem.onAttemptedLoad(); // note down that we have attempted loading this lineitem for the ad slot.

            getReportService()
                .reportLoadLineItem(lineItem,
                    System.currentTimeMillis() - mLoadStartTime,
                    mCreativesAttempted);

            // Every candidate counts as attempted, including ones rejected by validation.
            ++mCreativesAttempted;

            // if we don't have a valid ad model
            AdValidation modelValidation = validateAdModel(lineItem);
            if (!modelValidation.isValid()) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem,
                    (System.currentTimeMillis() - mLoadStartTime),
                    AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                    modelValidation.errorMessage);
                continue;
            }

            // if we can't support the creative
            CreativeAdapter creativeAdapter = createCreativeAdapter(lineItem);
            if (creativeAdapter == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(lineItem,
                    (System.currentTimeMillis() - mLoadStartTime),
                    AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                    "could not create adapter");
                continue;
            }

            // if we don't have a valid ad controller
            AdValidation validController = creativeAdapter.validateAd();
            if (!validController.isValid()) {
                if (creativeAdapter != null) {
                    creativeAdapter.destroyAd();
                }

                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;

                getReportService().reportFailedLoadLineItem(lineItem,
                    (System.currentTimeMillis() - mLoadStartTime),
                    AdEvent.FailedLoadLineItemCause.InvalidContent,
                    validController.errorMessage);
                continue;
            }

            // cleanup the old queued adapter
            if (mQueuedCreativeAdapter != null) {
                onBeforeDestroy(mQueuedCreativeAdapter);
                mQueuedCreativeAdapter.destroyAd();
                mQueuedCreativeAdapter = null;
            }

            // queue up this adapter
            mQueuedCreativeAdapter = creativeAdapter;
            foundAd = true;
            // This records which line item is being loaded. startCreativeLoadTimeout compares it
            // with lastAd, and the load and failure reports read it.
            mQueuedAdResult.ad = lineItem;
            onCreatedCreativeAdapter(mQueuedCreativeAdapter);
            break;
        }

        // tracing
        String action = "failed";
        if (foundAd) {
            action = "foundAd";
        }
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", traceEvent, getAdSlotName(), action, null, null, null, Integer
                .toString(mCreativesAttempted));

        if (foundAd) {
            loadAdCreative();
        } else {
            // The cause reported is whichever one the last failing step recorded.
            handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    @Override
    public void onAdResized() {
        stopRotation();
    }

    @Override
    public void onAdCollapsed() {
        startRotation();
    }
}
