/*
 * Declares one report call for each step in an ad's life: selection, loading, attempts, display,
 * impressions, clicks, dismissal, banner rotation, rewarded activity and memory checks. Calls pass
 * the LineItem once one has been chosen. Before that they pass a slot name with a request id, an
 * AdSlotResult or an impression id. Failure calls pair an AdEvent cause enum with a free-text
 * error message, and durations are passed as long values.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;

/**
 * Turns what happens to ads into events reported to the ad engine.
 */
public interface AdReportService extends AdService
{
	void reportInitialized();

	void reportMobileSessionStart();

	/**
	 * The completed and failed calls share the same timing parameters; only the completed call
	 * adds csRatingWaitMs.
	 */
	void reportSelectAdsCompleted(List<String> slotNames, String requestId, long totalMs, long callMs, long authMs,
			long prepareSelectAdsMs, long csRatingWaitMs);

	void reportSelectAdsFailed(List<String> slotNames, String requestId, long totalMs, long callMs, long authMs,
			long prepareSelectAdsMs, AdEvent.FailedSelectAdsCause cause, String errorMessage);

	void reportLoadAd(String slotName, LineItem.AdSlotType slotType, String requestId, boolean isPrecache);

	void reportLoadLineItem(LineItem lineItem, long loadMs, int creativesAttempted);

	/**
	 * This overload also takes the slot name and request id alongside the line item; the overload
	 * below takes only the line item.
	 */
	void reportFailedLoadLineItem(String slotName, String requestId, LineItem lineItem, long loadMs,
			AdEvent.FailedLoadLineItemCause cause, String errorMessage);

	void reportFailedLoadLineItem(LineItem lineItem, long loadMs, AdEvent.FailedLoadLineItemCause cause,
			String errorMessage);

	void reportLoadedAd(LineItem lineItem, boolean isPrecache, boolean fromCache, long loadMs, long loadCreativeMs,
			int creativesAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

	/**
	 * Carries the mediation network's request id, type, creative id and ad group, which
	 * reportLoadedAd does not take.
	 */
	void reportLoadedAdDetails(LineItem lineItem, String requestId, String networkRequestId, String networkType,
			String networkCreativeId, String adGroupId);

	void reportFailedLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, boolean isPrecache,
			long loadMs, AdEvent.FailedLoadAdCause cause, String errorMessage, int creativesAttempted,
			AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

	/**
	 * Takes the same parameters as reportFailedLoadAd, but with attemptMs in place of loadMs and
	 * an extra firstFailure flag.
	 */
	void reportContinueLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, boolean isPrecache,
			long attemptMs, AdEvent.FailedLoadAdCause cause, String errorMessage, int creativesAttempted,
			AdEvent.DisplayState displayState, AdEvent.RestartState restartState, boolean firstFailure);

	/**
	 * Identifies the ad by impression id and a loadState string instead of a LineItem.
	 */
	void reportAttemptAd(String slotName, LineItem.AdSlotType slotType, String loadState, long loadMs,
			int attemptCount, String impressionId);

	void reportFailedAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, long attemptMs,
			int attemptCount, AdEvent.FailedAdCause cause, String errorMessage, long openContainerToFailMs);

	void reportUnfulfilled(String slotName, String impressionId, String unfulfilledBitmask);

	void reportUnavailable(String slotName, String impressionId, AdSlotResult result, AdEvent.FailedAdCause cause);

	void reportDisplayedAd(LineItem lineItem, long attemptMs, long loadCompleteMs, int attemptCount);

	/**
	 * The impression call takes the LineItem, while the details call below is keyed only by
	 * impression id.
	 */
	void reportImpression(LineItem lineItem, String networkType, String networkCreativeId);

	void reportImpressionDetails(String impressionId, long msToPrecache, String networkRequestId, String networkType,
			String networkCreativeId, String adGroupId);

	void reportHiddenImpression(LineItem lineItem, long loadMs, String loadState);

	void reportDiscardedAd(LineItem lineItem, long loadCompleteMs, AdEvent.DiscardCause cause);

	void reportDismissedAd(LineItem lineItem, long displayMs);

	void reportShowLineItem(LineItem lineItem, long msToShow);

	void reportClick(LineItem lineItem, String clickUrl);

	void reportPrompted(LineItem lineItem);

	void reportActivityStarted(LineItem lineItem);

	void reportActivityClientComplete(LineItem lineItem);

	/**
	 * The confirmed flag carries the user's answer to the cancel dialog.
	 */
	void reportActivityCancelDialog(LineItem lineItem, long durationInAd, boolean confirmed);

	/**
	 * The three reward validation calls take only a slot name and an impression id, with no
	 * LineItem.
	 */
	void reportActivityRewardValidationStarted(String slotName, String impressionId);

	void reportActivityRewardValidationSuccess(String slotName, String impressionId);

	void reportActivityRewardValidationFailed(String slotName, String impressionId);

	void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long backgroundedMs, boolean restarted);

	void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long remainingDurationMs,
			long timeToShowMs, long backgroundedTimeMs);

	/**
	 * The enable call takes a visible count, while the stop and disable calls take a render count
	 * and a rotation duration.
	 */
	void reportEnableRotation(String slotName, int visibleCount, long lastLoadOrHideEndedAgo);

	void reportStoppedRotation(String slotName, String requestId, AdSlotResult result, String cause,
			int renderCount, long rotationDuration);

	void reportDisableRotation(String slotName, String requestId, AdSlotResult result, int renderCount,
			long rotationDuration);

	/**
	 * The PSS values and total device memory are boxed Longs, so callers may pass null for them;
	 * memoryThreshold is a primitive and must always be given.
	 */
	void reportMemoryStats(String slotName, String impressionId, AdEvent.MemoryState memoryState, Long usedPss,
			Long availablePss, long memoryThreshold, Long thresholdPss, Long totalDeviceMem, String message);

	/** Custom content tracking (eventType customContentDisplayed, customContentFailedToDisplay, customContentClicked). */
	void reportCustomContent(String eventType, String slotName, LineItem lineItem, String url, String cause);

	/** A track call made by the game. */
	void reportTrackCall(String... values);
}
