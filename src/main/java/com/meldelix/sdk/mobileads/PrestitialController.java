/*
 * Builds an interstitial slot that shows only an ad that was precached beforehand. showIfAvailable
 * checks isLoaded through shouldShowAd. Without a loaded ad it reports the ad as unavailable, with
 * a cause taken from the load state, and fires the skipped event instead of showing. Each
 * notifyDelegate override runs the inherited notification and then forwards the same event, with
 * the slot name, to the optional PrestitialAdDelegate given by setDelegate. That delegate also
 * supplies the playback volume while set, and destroy drops it unless destruction is deferred.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.model.AdEvent;

/**
 * A full-screen slot that shows only an ad precached beforehand; without one the show is
 * skipped.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd {
    /**
     * Optional, and every forward checks it for null, so events before setDelegate or after
     * destroy reach only the inherited notifications.
     */
    private PrestitialAdDelegate mPrestitialDelegate;

    public PrestitialController(Context context, PrestitialControllerParameters params) {
        super(context, params);
    }

    public void setDelegate(PrestitialAdDelegate delegate) {
        mPrestitialDelegate = delegate;
    }

    public void showIfAvailable() {
        showIfAvailable(null);
    }

    /**
     * Shows the loaded ad; otherwise nothing is shown and the delegate hears the ad was skipped.
     */
    public void showIfAvailable(Activity activity) {
        if (!shouldShowAd()) {
            // The cause follows the load state: LOADING_AD gives AdAbandoned, FAILED gives
            // LoadFailed, and every other state gives NoAd.
            AdEvent.FailedAdCause cause = getLoadState() == LoadState.LOADING_AD ? AdEvent.FailedAdCause.AdAbandoned
                    : getLoadState() == LoadState.FAILED ? AdEvent.FailedAdCause.LoadFailed : AdEvent.FailedAdCause.NoAd;
            // The unavailable report is sent before the delegate hears of the skip, with an
            // impression id derived from the current ad result and request id.
            getReportService().reportUnavailable(getAdSlotName(), getImpressionId(mAdResult, mRequestId), mAdResult, cause);
            notifyDelegateSkippedAd();
            return;
        }
        show(activity, true);
    }

    @Override
    protected boolean shouldShowAd() {
        // The show decision rests only on whether an ad is loaded, so a slot that is still loading
        // is skipped rather than waited for.
        return isLoaded();
    }

    @Override
    public void destroy() {
        super.destroy();
        // While the base class defers destruction, the delegate is kept so later events can still
        // reach it.
        if (!mDestroyDeferred) {
            mPrestitialDelegate = null;
        }
    }

    @Override
    public float getVolumeForAd() {
        // Without a delegate the inherited volume is used.
        return mPrestitialDelegate != null ? mPrestitialDelegate.getVolumeForAd(getAdSlotName()) : super.getVolumeForAd();
    }

    @Override
    void notifyDelegateLoadedAd() {
        // Each override runs the inherited notification before the prestitial delegate's, so base
        // listeners hear every event first.
        super.notifyDelegateLoadedAd();
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        super.notifyDelegateFailedToLoadAd();
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        super.notifyDelegateDisplayedAd();
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateDismissedAd() {
        super.notifyDelegateDismissedAd();
        if (mPrestitialDelegate != null) {
            // The reward flag held by the base class is passed on as rewardCreditGranted.
            mPrestitialDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(boolean continuingLoading) {
        super.notifyDelegateFailedToDisplayAd(continuingLoading);
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateSkippedAd() {
        super.notifyDelegateSkippedAd();
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onSkippedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String action) {
        super.notifyDelegateFailedMemoryThreshold(action);
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onFailedMemoryThreshold(action, getAdSlotName());
        }
    }

    @Override
    void notifyDelegateClickedAd() {
        super.notifyDelegateClickedAd();
        if (mPrestitialDelegate != null) {
            mPrestitialDelegate.onClickedAd(getAdSlotName());
        }
    }
}
