/*
 * Drives one interstitial ad slot through loading, showing and dismissal using two separate state
 * machines: a load state for fetching the creative and a display state for putting it on screen. A
 * show call either opens a container at once when an ad is ready, or shows a loading dialog and
 * waits for onLoadedAd to open it. The container comes back through onAdContainerCreated, which
 * hands it to the creative adapter and records the impression. Failures from the adapter pass
 * through handleAdLoadFailure into handleAdFailure, and adCompleted then closes the container and
 * calls reset to clear per-request fields. Subclasses supply delegate notifications and timers,
 * and callbacks from any adapter or container other than the current one are ignored by identity
 * checks.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.DisplayState;
import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base class for interstitial ad controllers.
 */
abstract class BaseInterstitialController extends BaseAdSlotController implements
        InterstitialAdContainerDelegate, CreativeAdapterDelegate {
    private final static String LOG_TAG = BaseInterstitialController.class
            .getSimpleName();

    /**
     * At most one confirmation dialog is kept; both reset and handleIncentivizedCloseBeforeCredit
     * dismiss the previous one before it is dropped.
     */
    private AlertDialog mConfirmDismissDialog = null;
    private ProgressDialog mProgressDialog;
    /**
     * Action labels passed to notifyDelegateFailedMemoryThreshold, telling the delegate whether
     * the memory check failed while loading or while showing.
     */
    private String PRECACHE = "PRECACHE";
    private String SHOW = "SHOW";

    // internal states
    static interface Interstitial {
        /**
         * Progress of fetching the creative, tracked apart from display so a load can finish
         * before or after show is called; the JSON value is what reportAttemptAd receives.
         */
        public static enum LoadState {
            IDLE("idle"), // not loading anything, not ready to show anything
            LOADING_AD("loading"), // an ad is being loaded
            AD_READY("ready"), // can be shown
            FAILED("failed"); // loading failed; this ad cannot be shown

            private final String mJsonValue;

            private LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }

            /*
             * If this state indicates completion of loading (successful or
             * failed).
             */
            public boolean hasCompletedLoading() {
                // Only AD_READY and FAILED count as finished; IDLE and LOADING_AD return false.
                return this == AD_READY || this == FAILED;
            }
        }

        /**
         * Progress of putting the ad on screen; show only proceeds from IDLE, and any other state
         * blocks nested show calls.
         */
        public static enum DisplayState {
            IDLE, WAITING_FOR_AD, // show was called and we are waiting for the ad to be ready
            OPENING_CONTAINER, // the container is being opened, but the ad has not appeared yet
            DISPLAYED_AD; // the ad has appeared

            /**
             * Maps each state to its reporting counterpart; DISPLAYED_AD is the case that falls
             * through to Displayed.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == IDLE) {
                    return AdEvent.DisplayState.Idle;
                } else if (this == WAITING_FOR_AD) {
                    return AdEvent.DisplayState.Waiting;
                } else if (this == OPENING_CONTAINER) {
                    return AdEvent.DisplayState.Opening;
                } else {
                    return AdEvent.DisplayState.Displayed;
                }
            }
        }
    }

    protected LoadState mLoadState = LoadState.IDLE;
    protected DisplayState mDisplayState = DisplayState.IDLE;
    protected AdEvent.RestartState mRestartState = AdEvent.RestartState.Never;

    /**
     * Set once per request so the onAdCompleted hook runs a single time; onAdContainerCreated also
     * reads it to close a container that opens after the ad already ended.
     */
    protected boolean mAdCompleted = false;
    /**
     * Cause of the last load failure; show with precachedOnly reads it to choose Unfulfilled or
     * LoadFailed, and it becomes LoadingContinued when a timed-out load keeps going.
     */
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause = null;

    /**
     * Assigned only in onAdContainerCreated when an ad is ready and cleared by reset; container
     * callbacks compare against it to drop events from older containers.
     */
    private AdContainer mAdContainer = null;

    protected AdSlotResult mAdResult = null;
    /**
     * Created lazily by getAndUpdateRequestId and cleared by reset, so one id covers a whole
     * load-and-show cycle; it stands in as the impression id when there is no line item.
     */
    protected String mRequestId = null;
    protected CreativeAdapter mCreativeAdapter = null;

    /**
     * Set when destroy is called while an ad is still on screen or opening; reset later sees it
     * and performs the destroy once the display state is back to IDLE.
     */
    protected boolean mDestroyDeferred = false;

    // anchor timestamps
    private long mLoadCreativeStartTime = 0;
    /**
     * A value of zero means the moment has not happened in this cycle; handleAdFailure and
     * onAdContainerVisible test for zero before computing durations.
     */
    private long mAttemptStartTime = 0;
    private long mOpenContainerTime = 0;
    private long mDisplayStartTime = 0;
    private long mLastContainerVisibleTime = 0;
    private long mLastContainerHiddenTime = 0;
    /**
     * Backgrounded report waiting on the handler; cancelPendingReportBackgrounded removes it.
     */
    private Runnable mReportBackgroundedAdRunnable = null;
    /**
     * True when loading began with no show pending, which changes how load and impression reports
     * are tagged.
     */
    private boolean mIsPrecache = false;

    // have we reported an impression for this ad request
    private boolean mReportedImpression = false;

    /**
     * Set by onIncentivizedAdCredit and cleared by reset; while false, a close request on an
     * incentivized ad brings up the confirmation dialog instead of closing.
     */
    protected boolean mRewardCreditGranted = false;

    /**
     * Registers this controller at construction; the id is handed to the translucent dialog or the
     * interstitial activity so the container can reach this delegate, and destroy unregisters it.
     */
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
    protected IncentivizedCreditQueue mIncentivizedCreditQueue;
    /**
     * presentContainer sets the volume wanted for the ad, and each reset restores it.
     */
    private final AdVolumeSettings mVolumeSettings;

    public BaseInterstitialController(Context context, BaseInterstitialControllerParameters params) {
        super(context, params);
        this.mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;
        mVolumeSettings = new AdVolumeSettings(context);
        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ",
                getActivityContext());
    }

    public AdContainer getAdContainer() {
        return mAdContainer;
    }

    DisplayState getDisplayState() {
        return mDisplayState;
    }

    LoadState getLoadState() {
        return mLoadState;
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }

    /**
     * Marks a load as in flight and stamps its start time, which later feeds the load and attempt
     * durations.
     */
    void loadAd() {
        AdLog.m(LOG_TAG, "loading " + this.getAdSlotName() + " ",
                getActivityContext());

        mLoadState = LoadState.LOADING_AD;
        mLoadStartTime = System.currentTimeMillis();
        // A load started from show sees WAITING_FOR_AD here, so it is not a precache; only a load
        // begun while idle is.
        mIsPrecache = (mDisplayState == DisplayState.IDLE);

        // make sure a request ID exists before requesting a new ad
        getAndUpdateRequestId();

        getReportService().reportLoadAd(this.getAdSlotName(), this.getAdSlotType(), mRequestId, mIsPrecache);
    }

    /**
     * Starts the creative timeout before asking the adapter to load, so an adapter that never
     * calls back is still caught; mCreativeAdapter must already be set.
     */
    void loadAdCreative() {
        mLoadCreativeStartTime = System.currentTimeMillis();

        startCreativeLoadTimeout();

        mCreativeAdapter.loadAd(getActivityContext());
    }

    /**
     * If precachedOnly is false, will attempt to show an ad. If precachedOnly is true, and an ad is ready or preloading, will show the
     * ad.
     *
     * @param precachedOnly
     */
    void show(Activity activity, boolean precachedOnly) {
        // CASE: don't allow nested show calls. Calling show and not doing any
        // work has no negative effects on the caller or the ad systems.
        AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly
                + ", displayState=" + mDisplayState);
        // Any show already waiting, opening or displayed wins; this call does nothing.
        if (mDisplayState != DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
            return;
        }

        // if previous load has failed, try to load again.
        if (mLoadState == LoadState.FAILED && !precachedOnly) {
            AdLog.d(
                    LOG_TAG,
                    "show: loadState == FAILED" + " and not precachedOnly, calling reset(true)");
            // A forced reset is needed because the display state is still IDLE here, and a plain
            // reset only clears per-request fields when display is not IDLE.
            reset(true);
        }

        mDisplayState = DisplayState.WAITING_FOR_AD;
        // Attempt start is the base for every show-side duration: failed, displayed and
        // show-line-item reports.
        mAttemptStartTime = System.currentTimeMillis();

        // make sure that there is a ready ad mRequestId
        getAndUpdateRequestId();

        // Here, if load state != idle then mLoadStartTime is already set and thus duration is correct.
        final long loadTimeMs = mLoadState != LoadState.IDLE ? System.currentTimeMillis() - mLoadStartTime : 0;
        String impressionId;
        // Prefers the line item's impression id and falls back to the request id when nothing has
        // been fetched yet.
        if (mAdResult != null && mAdResult.ad != null) {
            impressionId = mAdResult.ad.getImpressionId();
        } else {
            impressionId = mRequestId;
        }
        getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), loadTimeMs, 0,
                impressionId);

        if (MeldelixAdsManager.memoryFeatureEnabled) {
            final HashMap<String, Object> memInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Showing " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforeShow,
                    (Long) memInfo.get(MemoryUtils.USED_PSS), (Long) memInfo.get(MemoryUtils.AVAILABLE_PSS),
                    MeldelixAdsManager.getMemoryThreshold(), (Long) memInfo.get(MemoryUtils.THRESHOLD_PSS),
                    (Long) memInfo.get(MemoryUtils.TOTAL_DEVICE_MEM), (String) memInfo.get(MemoryUtils.MESSAGE));

            // Over the threshold the show fails before anything is loaded; handleAdFailure reports
            // it and adCompleted resets, because the display state is already WAITING_FOR_AD.
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean) memInfo.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD)) {
                // ad would be skipped
                handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, (String) memInfo.get(MemoryUtils.MESSAGE), false);
                return;
            }
        }

        // precachedOnly: only show an ad that was already precached
        if (precachedOnly) {
            // CASE: an ad is being loaded
            if (mLoadState == LoadState.LOADING_AD) {
                // CASE: early terminate a show call while the ad is still
                // loading.
                mDisplayState = DisplayState.IDLE;
                getReportService()
                        .reportFailedAd(
                                getAdSlotName(),
                                mAdResult,
                                getAdSlotType(),
                                System.currentTimeMillis() - mAttemptStartTime,
                                0,
                                AdEvent.FailedAdCause.AdAbandoned,
                                "game called i12.show with precachedOnly and we were still loading.", 0);
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.AdAbandoned);
                notifyDelegateFailedToDisplayAd(false);
                return;
            }
            // CASE: an ad load has not been attempted
            else if (mLoadState == LoadState.IDLE) {
                // CASE: early terminate a show call when the ad precache
                // wasn't started, so is impossible.
                handleAdFailure(
                        AdEvent.FailedAdCause.NoAd,
                        "game called i12.show with precachedOnly flag without ever trying to precache",
                        false);
                return;
            }
            // CASE: an ad was precached and failed
            else if (mLoadState == LoadState.FAILED) {
                // CASE: early terminate a show call when the ad precache was
                // attempted and failed, so is impossible.
                handleAdFailure(
                        mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled ? AdEvent.FailedAdCause.Unfulfilled
                                : AdEvent.FailedAdCause.LoadFailed,
                        "game called i12.show with precachedOnly flag but precache failed", false);
                return;
            }
        }

        // The load state read after this call decides the branch below: a ready ad opens the
        // container now, and a loading ad shows the dialog and leaves onLoadedAd to open it.
        loadAd();

        // The display timeout starts before presenting, so it also covers the time spent waiting
        // on the load.
        startDisplayTimeout();

        // can jump in and show it right away
        if (mLoadState == LoadState.AD_READY) {
            presentContainer(activity);
        }

        // otherwise show an activity indicator to signify we're working
        else if (mLoadState == LoadState.LOADING_AD) {
            presentLoadingDialog(activity);
        }
    }

    /**
     * Ends the current show or load cycle: it runs the completion hook, closes any container, and
     * either fully resets or, with continueLoading, drops only the display attempt.
     */
    protected void adCompleted(boolean continueLoading) {
        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ",
                getActivityContext());

        // nothing to complete
        if (mDisplayState == DisplayState.IDLE
                && mLoadState == LoadState.IDLE) {
            return;
        }

        if (!mAdCompleted) {
            onAdCompleted();
        }
        mAdCompleted = true;

        // If by now we have a container, initiate a close.
        if (mAdContainer != null) {
            // reset below clears mAdContainer, so the destroyed callback that closing triggers
            // later fails the identity check and does not complete the ad twice.
            mAdContainer.closeAd();
        }

        // A container is still being opened; it will be closed once it is created.
        else if (mDisplayState == DisplayState.OPENING_CONTAINER && !isDirect()) {
            return;
        }

        boolean doReset;

        // Continuing applies only when the config allows it and the caller asked; the load state
        // is left alone so the load keeps running, and the dialog and timers are cleared by hand
        // because reset is skipped.
        if (getClientConfigOptions().isContinueLoadingEnabled() && continueLoading) {
            if (mDisplayState == DisplayState.WAITING_FOR_AD) {
                mDisplayState = DisplayState.IDLE;
                dismissProgressDialog();
                cancelDisplayTimeout();
                cancelCreativeLoadTimeout();
                cancelCloseDelay();
                cancelPendingReportBackgrounded();
                doReset = false;
            } else {
                // Any display state other than WAITING_FOR_AD cannot keep loading, so it falls
                // back to a full reset.
                AdLog.e(LOG_TAG,
                        "Unexpected DisplayState " + mDisplayState + " while continuing loading.");
                doReset = true;
            }
        } else {
            doReset = true;
        }

        if (doReset) {
            reset();
        }
    }

    /**
     * Handler for all failures in the creative load phase
     *
     * @param causeType
     * @param errorMessage
     */
    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause causeType, String errorMessage) {

        // A memory failure during loading is only reported and passed to the delegate with the
        // load label; the load and display states are left untouched.
        if (causeType == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            // ad would be skipped
            getReportService().reportFailedLoadAd(getAdSlotName(), mAdResult, getAdSlotType(), mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime, causeType, errorMessage,
                    mCreativesAttempted, mDisplayState.getEventState(), mRestartState);
            notifyDelegateFailedMemoryThreshold(PRECACHE);
            return;
        }

        boolean continueLoading = false;
        // The load state and failure reports change only if a load was actually in flight;
        // otherwise only a pending show is failed below.
        if (mLoadState == LoadState.LOADING_AD) {
            mLoadState = LoadState.FAILED;

            mFailedLoadAdCause = causeType;

            getReportService().reportFailedLoadAd(getAdSlotName(), mAdResult, getAdSlotType(),
                    mIsPrecache, System.currentTimeMillis() - mLoadStartTime, causeType, errorMessage,
                    mCreativesAttempted, mDisplayState.getEventState(), mRestartState);

            notifyDelegateFailedToLoadAd();

            // A timeout with continue-loading enabled is still reported and notified as a failure,
            // then put back to LOADING_AD so a late adapter result can still make the ad ready.
            if (getClientConfigOptions().isContinueLoadingEnabled()
                    && causeType == AdEvent.FailedLoadAdCause.Timeout) {
                mLoadState = LoadState.LOADING_AD;
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadingContinued;
                continueLoading = true;
            }
        }

        // A show that was still waiting on this load becomes a display failure. Example: a Timeout
        // cause maps to LoadFailed, while Unfulfilled and AdAbandoned keep their own names.
        if (mDisplayState == DisplayState.WAITING_FOR_AD
                || mDisplayState == DisplayState.OPENING_CONTAINER) {
            // CASE: no container has been created yet
            AdEvent.FailedAdCause cause;

            if (causeType == AdEvent.FailedLoadAdCause.Unfulfilled) {
                cause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (causeType == AdEvent.FailedLoadAdCause.AdAbandoned) {
                cause = AdEvent.FailedAdCause.AdAbandoned;
            } else {
                cause = AdEvent.FailedAdCause.LoadFailed;
            }

            handleAdFailure(cause, errorMessage, continueLoading);
        }
    }

    /**
     * Common exit for failed shows: it reports once per request, notifies the delegate, then hands
     * off to adCompleted with the same continueLoading flag.
     */
    protected void handleAdFailure(AdEvent.FailedAdCause causeType, String errorMessage, boolean continueLoading) {

        // A continued load is reported on every call; the last argument says whether the failure
        // below is also being reported for this request.
        if (continueLoading) {
            getReportService().reportContinueLoadAd(getAdSlotName(), mAdResult, getAdSlotType(),
                    mIsPrecache, System.currentTimeMillis() - mAttemptStartTime, AdEvent.FailedLoadAdCause.Timeout, errorMessage,
                    mCreativesAttempted, mDisplayState.getEventState(), mRestartState, !mReportedImpression);
        }

        if (!mReportedImpression) {
            mReportedImpression = true;

            // Stays 0 when no container was ever opened. Example: a container opened at 4,000 ms
            // with failure at 6,500 ms gives 2,500.
            long openContainerToFailTimeMs = 0;
            if (mOpenContainerTime != 0) {
                openContainerToFailTimeMs = System.currentTimeMillis() - mOpenContainerTime;
            }
            // how long it waited for loading and showing; good for unavailable
            // events
            getReportService().reportFailedAd(getAdSlotName(), mAdResult, getAdSlotType(), System.currentTimeMillis()
                    - mAttemptStartTime, 0, causeType, errorMessage, openContainerToFailTimeMs);

            String impressionId = getImpressionId(mAdResult, mRequestId);
            // report as unfulfilled or unavailable, depending on the cause
            if (causeType == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
            } else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, causeType);
            }
        }

        if (causeType == AdEvent.FailedAdCause.MemoryThreshold) {
            notifyDelegateFailedMemoryThreshold(SHOW);
        } else {
            notifyDelegateFailedToDisplayAd(continueLoading);
        }

        adCompleted(continueLoading);
    }

    /**
     * Ad has appeared on screen.
     * Updates the display state, reports the impression and notifies the delegate.
     */
    void adDidAppear() {
        AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ",
                getActivityContext());

        if (MeldelixAdsManager.memoryFeatureEnabled) {
            final HashMap<String, Object> memInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After showing " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow,
                    (Long) memInfo.get(MemoryUtils.USED_PSS), (Long) memInfo.get(MemoryUtils.AVAILABLE_PSS),
                    MeldelixAdsManager.getMemoryThreshold(), (Long) memInfo.get(MemoryUtils.THRESHOLD_PSS),
                    (Long) memInfo.get(MemoryUtils.TOTAL_DEVICE_MEM), (String) memInfo.get(MemoryUtils.MESSAGE));
        }

        // Entering DISPLAYED_AD is what makes a later reset report a dismissal and notify the
        // delegate.
        mDisplayState = DisplayState.DISPLAYED_AD;

        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        // When closing is not yet allowed, startCloseDelay is called; this class leaves it empty
        // for subclasses to fill in.
        if (isCloseAllowed()) {
            mCreativeAdapter.onCloseAllowedChanged();
        } else {
            // closing is not allowed yet
            startCloseDelay();
        }

        // Display start is the base for the dismissal duration and the incentivized watch time;
        // onAdContainerVisible moves it forward whenever the ad comes back into view.
        mDisplayStartTime = System.currentTimeMillis();
        setAdImpressionDetails();

        // CASE: Skip duplicate impression reports (one per mRequestId)
        if (!mReportedImpression) {
            mReportedImpression = true;
            getReportService().reportDisplayedAd(mAdResult.ad, System.currentTimeMillis() - mAttemptStartTime,
                    System.currentTimeMillis() - mOpenContainerTime, 0);

            // Each adapter getter is guarded on its own, so a getter that throws leaves its
            // placeholder text and the impression is still reported.
            String networkRequestId = "networkRequestID_missing";
            try {
                networkRequestId = mCreativeAdapter.getNetworkRequestID();
            } catch (Exception e) {

            }

            String networkType = "networkType_missing";
            try {
                networkType = mCreativeAdapter.getNetworkType();
            } catch (Exception e) {

            }

            String networkCreativeId = "networkCreativeId_missing";
            try {
                networkCreativeId = mCreativeAdapter.getNetworkCreativeId();
            } catch (Exception e) {

            }

            String adGroupId = "adGroupId_missing";
            try {
                adGroupId = mCreativeAdapter.getAdGroupId();
            } catch (Exception e) {

            }

            // both precache and real time load activations need the impression
            // counted
            getReportService().reportImpression(mAdResult.ad, networkType, networkCreativeId);

            // time from precache completion to impression
            long msToPrecache = 0;
            // Example: a precache that finished at 10,000 ms and an impression at 25,000 ms gives
            // 15,000; when show started the load, the value stays 0.
            if (mIsPrecache) {
                msToPrecache = System.currentTimeMillis() - mLoadCompleteTime;
            }

            getReportService().reportImpressionDetails(mAdResult.ad.getImpressionId(), msToPrecache, networkRequestId,
                    networkType, networkCreativeId, adGroupId);

        }

        notifyDelegateDisplayedAd();
    }

    /**
     * Destroys the current creative adapter, if any.
     */
    void destroyCreativeAdapter() {
        if (mCreativeAdapter == null) {
            return;
        }

        onBeforeDestroy(mCreativeAdapter);

        mCreativeAdapter.destroyAd();
        mCreativeAdapter = null;
    }

    /**
     * A non-forced reset clears per-request fields only when an ad is waiting, opening or
     * displayed.
     */
    void reset() {
        reset(false);
    }

    void reset(boolean forceReset) {
        // Volume is restored on every reset, whatever the state.
        mVolumeSettings.restoreVolume();

        // CASE: For displayed ads, report and notify the dismissal
        if (mDisplayState == DisplayState.DISPLAYED_AD) {
            getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);
            notifyDelegateDismissedAd();
        }

        if (mCreativeAdapter != null) {
            // The adapter is destroyed on the handler's thread; from any other thread the work is
            // posted, and the posted task reads mCreativeAdapter when it runs.
            if (Looper.myLooper() == getHandler().getLooper()) {
                destroyCreativeAdapter();
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        destroyCreativeAdapter();
                    }
                });
            }
        }

        // With an IDLE display and no force, the load state, request id and ad result survive. For
        // example, destroy on an idle controller only tears down the adapter and dialog here.
        if (forceReset || mDisplayState != DisplayState.IDLE) {
            mDisplayState = DisplayState.IDLE;
            mLoadState = LoadState.IDLE;

            mRestartState = AdEvent.RestartState.Never;

            // CASE: the ad has been told to be destroyed. Reset the state,
            // minus the mDestroyDeferred flag. Then issue a Destroy command now
            // that there is no active ad.
            if (mDestroyDeferred) {
                mDestroyDeferred = false;
                destroy();
                return;
            }

            mAdResult = null;
            mRequestId = null;
            mAdContainer = null;
            mReportedImpression = false;
            mAdCompleted = false;
            mFailedLoadAdCause = null;
            mCreativesAttempted = 0;
            mLoadCompleteTime = 0;
            mLastContainerHiddenTime = 0;
            mLastContainerVisibleTime = 0;
            mOpenContainerTime = 0;
            mProviderFailed = false;
            mClientTargetingFailed = false;

            dismissProgressDialog();

            cancelDisplayTimeout();
            cancelCreativeLoadTimeout();
            cancelCloseDelay();
            cancelPendingReportBackgrounded();
        }

        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        mRewardCreditGranted = false;
    }

    /**
     * Tears the controller down and unregisters it, or defers the teardown to the next reset while
     * an ad is still waiting, opening or displayed.
     */
    public void destroy() {
        // CASE: While displaying or opening an ad, do not destroy the current
        // ad. Issue a deferred destroy instead.
        if (getDisplayState() != DisplayState.IDLE) {
            mDestroyDeferred = true;
            return;
        }

        // A ready ad that was never shown is reported as discarded, timed from the moment its load
        // completed.
        if (mLoadState == LoadState.AD_READY) {
            getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime,
                    AdEvent.DiscardCause.Destroyed);
        }

        reset();

        // After this call the container can no longer find this controller by its delegate id.
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }

    /**
     * If there is a currently active ad, and no rewards have been properly
     * credited yet, then prompt the user to make sure that they really want to
     * cancel their rewards.
     */
    protected void handleIncentivizedCloseBeforeCredit() {
        if (getAdContainer() != null) {
            if (mConfirmDismissDialog != null) {
                mConfirmDismissDialog.dismiss();
                mConfirmDismissDialog = null;
            }
            final long msWatched = System.currentTimeMillis() - getDisplayStartTime();
            // Watched time in whole seconds. Example: 12,500 ms on screen gives 12.
            final long durationInAd = msWatched / 1000;
            mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(
                    getAdContainer().getContext(),
                    mAdResult.ad,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // The first listener reports true and ends the ad without continuing
                            // to load.
                            getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, true);
                            di.dismiss();
                            adCompleted(false);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // The second listener reports false and resumes the creative, which
                            // onAdHidden below paused.
                            getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, false);
                            mCreativeAdapter.onAdVisible();
                        }
                    });
            mConfirmDismissDialog.show();
            mCreativeAdapter.onAdHidden();
        }
    }

    /**
     * Shows a non-cancelable loading dialog while the ad is loading.
     *
     * @param activity the activity to show the dialog in, or null to use the activity context
     */
    private void presentLoadingDialog(Activity activity) {

        // A null activity falls back to the activity context, as happens when onLoadedAd opens the
        // container.
        Context context = activity == null ? getActivityContext() : activity;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        // Dimming is removed so the screen behind stays as it is while loading.
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // CASE: the user cannot cancel the loading dialog
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Dismisses the loading dialog if we are cancelling or if the creative is ready to be displayed.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                // this can happen if the activity goes away while the ad is in progress
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
            }
            mProgressDialog = null;
        }
    }

    /**
     * Moves the display state to OPENING_CONTAINER and opens the right kind of container; a second
     * call while already opening is ignored so two containers are never opened.
     */
    private void presentContainer(Activity activity) {
        Context contextToUse = activity;
        if (mDisplayState == DisplayState.OPENING_CONTAINER) {
            return; // We already called open container.  Do not recreate ad
                    // container
        }

        mDisplayState = DisplayState.OPENING_CONTAINER;
        mOpenContainerTime = System.currentTimeMillis();

        // The volume set here stays in effect until reset restores it.
        mVolumeSettings.setDesiredVolume(this.getVolumeForAd());

        if (mAdResult.ad.isIncentivized()) {
            getReportService().reportActivityStarted(mAdResult.ad);
        }

        long msToShow = System.currentTimeMillis() - mAttemptStartTime;
        getReportService().reportShowLineItem(getAd(mAdResult), msToShow);

        if (activity == null) {
            contextToUse = getActivityContext();
        }

        // direct ads show themselves; others are shown in a translucent dialog
        // or in the interstitial activity
        if (isDirect()) {
            mCreativeAdapter.showDirectAd();
        } else if (mCreativeAdapter != null && mCreativeAdapter.isAdTranslucent() && contextToUse instanceof Activity) {
            InterstitialTranslucentDialog dialog = new InterstitialTranslucentDialog(contextToUse,
                    mInterstitialContainerDelegateId.getId());
            dialog.show();
        } else {
            Intent intent = new Intent(contextToUse, InterstitialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(
                    InterstitialActivity.EXTRA_DELEGATE_ID,
                    mInterstitialContainerDelegateId.getId());
            contextToUse.startActivity(intent);
        }
    }

    /**
     * Saves details of the last full-screen impression to local storage; network and creative id
     * are filled in only when the integration class loads by name and the current adapter is an
     * instance of it, and stay null otherwise.
     */
    private void setAdImpressionDetails() {
        String network = null;
        String networkCreativeId = null;

        Class<?> mopubInterstitialCreativeAdapterClass =
                ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubInterstitialCreativeAdapter");

        if (mopubInterstitialCreativeAdapterClass != null
                && mopubInterstitialCreativeAdapterClass.isAssignableFrom(mCreativeAdapter.getClass())) {
            network = (String) new ReflectionMethod(mopubInterstitialCreativeAdapterClass, "getNetwork")
                    .invokeObject(mCreativeAdapter);
            networkCreativeId = (String) new ReflectionMethod(mopubInterstitialCreativeAdapterClass,
                    "getNetworkCreativeId").invokeObject(mCreativeAdapter);
        }

        DefaultAdLocalStorage.setLastFullscreenAdImpressionDetails(getActivityContext(),
                new AdImpressionDetails(mAdResult.ad, network, networkCreativeId));
    }

    // get the currently set ready-to-show ad request Id or generate one
    protected String getAndUpdateRequestId() {
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    @Override
    public void onLoadedAd(CreativeAdapter triggeringAd) {
        if (mCreativeAdapter != triggeringAd) {
            return;
        }

        mLoadState = LoadState.AD_READY;
        mLoadCompleteTime = System.currentTimeMillis();

        getReportService().reportLoadedAd(mAdResult.ad, mIsPrecache, false,
                System.currentTimeMillis() - mLoadStartTime, System.currentTimeMillis() - mLoadCreativeStartTime,
                mCreativesAttempted, mDisplayState.getEventState(), mRestartState);

        getReportService().reportLoadedAdDetails(mAdResult.ad, mRequestId, triggeringAd.getNetworkRequestID(), triggeringAd.getNetworkType(),
                triggeringAd.getNetworkCreativeId(), triggeringAd.getAdGroupId());

        notifyDelegateLoadedAd();

        // CASE: if the call to show() was deferred, do it at load complete.
        if (getDisplayState() == DisplayState.WAITING_FOR_AD) {
            dismissProgressDialog();
            presentContainer(null);
        }
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter triggeringAd, String errorMessage) {
        if (mCreativeAdapter != triggeringAd) {
            return;
        }

        cancelCreativeLoadTimeout();

        // Third-party line items only set mProviderFailed, so the cause passed on is whatever
        // mFailedLoadAdCause already holds; the other branch sets LoadLineItemFailed.
        if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ProviderFailed, errorMessage);

        } else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.LoadContentFailed, errorMessage);
        }

        handleAdLoadFailure(mFailedLoadAdCause, errorMessage);
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter triggeringAd) {
        if (mCreativeAdapter != triggeringAd) {
            return;
        }

        adDidAppear();
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter triggeringAd) {
        if (mCreativeAdapter != triggeringAd) {
            return;
        }

        handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd", false);
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter triggeringAd) {
        if (mCreativeAdapter != triggeringAd) {
            return;
        }

        adCompleted(false);
    }

    @Override
    public void onClickedAd(CreativeAdapter triggeringAd) {
        if (mAdResult.ad.shouldCloseOnClickthrough()) {
            if (mAdContainer != null) {
                mAdContainer.closeAd();
            }
        }
    }

    @Override
    public void onAdContainerCreated(AdContainer adContainer) {
        // A container that arrives without a ready ad is closed at once and never stored, so no
        // later container callback matches it.
        if (mLoadState != LoadState.AD_READY) {
            adContainer.closeAd();
            return;
        }

        this.mAdContainer = adContainer;

        // The ad may have completed while the container was being opened.
        if (mAdCompleted) {
            mAdContainer.closeAd();

            reset();
        } else {
            // Show the creative in the new container.
            onBeforeShow(mCreativeAdapter, adContainer);
            mCreativeAdapter.showAd(mAdContainer);
            adDidAppear();
        }
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        if (mAdContainer != adContainer) {
            return;
        }

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdVisible();
        }

        mLastContainerVisibleTime = System.currentTimeMillis();
        if (mDisplayState == DisplayState.DISPLAYED_AD) {
            mDisplayStartTime = System.currentTimeMillis();
        }

        if (mLastContainerHiddenTime != 0) {
            getReportService().reportResumedAd(mAdResult.ad, mDisplayState.getEventState(), mLastContainerVisibleTime
                    - mLastContainerHiddenTime, false);
        }
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        if (mAdContainer != adContainer) {
            return;
        }

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }

        mLastContainerHiddenTime = System.currentTimeMillis();

        if (mLastContainerVisibleTime != 0) {
            // Values are captured now, at hide time. Example: display started at 20,000 ms and
            // hidden at 50,000 ms gives 30,000, counted as backgrounded time only when the ad had
            // been displayed.
            final long timeSinceShowMs = mLastContainerHiddenTime - mDisplayStartTime;
            long timeSinceDisplayedMs = 0;

            if (mDisplayState == DisplayState.DISPLAYED_AD) {
                timeSinceDisplayedMs = timeSinceShowMs;
            }
            final long backgroundedTimeMs = timeSinceDisplayedMs;

            final AdEvent.DisplayState displayState = mDisplayState.getEventState();
            final long remainingDurationMs = 0;
            final long timeToShowMs = timeSinceShowMs;

            // Only one backgrounded report is pending at a time; a newer hide replaces the older
            // one.
            cancelPendingReportBackgrounded();

            // Report the backgrounding after a delay, unless it is cancelled first.
            mReportBackgroundedAdRunnable = new Runnable() {
                @Override
                public void run() {
                    // The report is skipped if a reset has cleared the ad result by the time the
                    // delay ends.
                    if (mAdResult != null) {
                        getReportService().reportBackgroundedAd(mAdResult.ad, displayState, remainingDurationMs,
                                timeToShowMs, backgroundedTimeMs);
                    }
                }
            };

            int reportBackgroundedDelayMs = 10000;
            getHandler().postDelayed(mReportBackgroundedAdRunnable, reportBackgroundedDelayMs);

        }
    }

    /**
     * Removes the pending report from the handler if there is one, and always clears the field.
     */
    private void cancelPendingReportBackgrounded() {
        if (mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }
        mReportBackgroundedAdRunnable = null;
    }

    @Override
    public void onAdContainerDestroyed(AdContainer adContainer) {
        if (mAdContainer != adContainer) {
            return;
        }

        adCompleted(false);
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        if (mAdContainer != adContainer) {
            return;
        }

        if (isCloseAllowed()) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.requestClose();
            } else {
                adCompleted(false);
            }
        }
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        }
        if (!mRewardCreditGranted) {
            mRewardCreditGranted = true;

            LineItem ad = null;
            if (mAdResult != null) {
                ad = mAdResult.ad;
            }

            // CASE: no ad to credit
            if (ad == null) {
                return;
            }

            // Rewards with no worth are not reported, queued or announced.
            IncentivizedReward incentivizedReward = ad.getIncentivizedReward();
            if (incentivizedReward == null || !incentivizedReward.hasWorth()) {
                return;
            }

            getReportService().reportActivityClientComplete(ad);
            if (mIncentivizedCreditQueue != null) {
                mIncentivizedCreditQueue.addCredit(ad.getIncentivizedCredit());
            }

            mCreativeAdapter.showToast(ad.getIncentivizedCongratsMsg(), ad.getToastDuration());
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter triggeringAd) {
        if (mRewardCreditGranted || !mAdResult.ad.isIncentivized()) {
            if (mAdContainer != null) {
                mAdContainer.closeAd();
            }
        } else {
            handleIncentivizedCloseBeforeCredit();
        }
    }

    /**
     * Without an adapter the ad is treated as non-direct.
     */
    protected final boolean isDirect() {
        return mCreativeAdapter != null ? mCreativeAdapter.isDirect() : false;
    }

    /**
     * Hooks that subclasses can override: adDidAppear starts the close delay when closing is not
     * yet allowed, and reset or continue-loading cancels it.
     */
    void cancelCloseDelay() {
    }

    void startCloseDelay() {
    }

    @Override
    public void handleSerialW2EProceed() {
    }

    /**
     * Delegate notifications; this class decides when each fires, and subclasses decide whom to
     * tell.
     */
    abstract void notifyDelegateDismissedAd();

    abstract void notifyDelegateDisplayedAd();

    abstract void notifyDelegateFailedMemoryThreshold(String action);

    abstract void notifyDelegateFailedToDisplayAd(boolean continuingLoading);

    abstract void notifyDelegateFailedToLoadAd();

    abstract void notifyDelegateLoadedAd();

    abstract void notifyDelegateSkippedAd();

    /**
     * Subclasses own the timers; loadAdCreative and show start them, while adDidAppear,
     * onFailedToLoadAd, reset and the continue-loading path cancel them.
     */
    abstract void startCreativeLoadTimeout();

    abstract void cancelCreativeLoadTimeout();

    abstract void startDisplayTimeout();

    abstract void cancelDisplayTimeout();

    /**
     * Called once per cycle from adCompleted, before the container is closed and the state reset.
     */
    protected void onAdCompleted() {
        // Left empty. Override if necessary.
    }
}
