/*
 * Records ad lifecycle events as AdEvent records in local storage and uploads them in batches
 * through the remote service. Each report method builds an AdEvent with a fixed type name and
 * key/value fields, then passes it to add, which stores it and requests an upload. Uploads run on
 * the main looper through one shared runnable. mUploadScheduled collapses repeated requests into
 * one post, and mUploading keeps at most one reportEvents call in flight. A batch is marked
 * pending while it is sent. On success it is deleted; on failure it is either dropped or returned
 * to the queue with raised attempt counts. Nothing is recorded before start or after destroy, and
 * no upload runs while paused.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The default report service. Each report call becomes an AdEvent kept in the local storage;
 * stored events are uploaded in batches through the remote service on the main looper.
 */
class DefaultAdReportService implements AdReportService, ReportEventsListener
{
	private static final String LOG_TAG = "DefaultAdReportService";

	/** The most events sent in one report call. */
	private static final int MAX_EVENTS_PER_UPLOAD = 50;

	/** The local storage of the events. */
	private final AdLocalStorage mLocalStorage;

	/** The remote service the events are reported through. */
	private final AdRemoteService mRemoteService;

	/** The main looper handler, set in start(). */
	private Handler mHandler;

	/** If events are recorded (between start and destroy). */
	private volatile boolean mStarted;

	/** If paused; no upload runs while paused. */
	private boolean mPaused;

	/** If an upload is posted and not yet run. */
	private boolean mUploadScheduled;

	/** If a report call is in flight. */
	private volatile boolean mUploading;

	/** Runs one upload. */
	private final Runnable mUploadRunnable = new Runnable() {
		@Override
		public void run()
		{
			// The flag is cleared before uploading, under the same lock scheduleUpload uses, so a
			// request made during or after this run can post the runnable again.
			synchronized(DefaultAdReportService.this) {
				mUploadScheduled = false;
			}
			// uploadEvents may return without sending (not started, paused, a call in flight, or
			// nothing stored). In that case nothing is posted until the next add, resume, start or
			// success callback.
			uploadEvents();
		}
	};

	/**
	 * Only stores the collaborators. Events are neither stored nor sent until start is called.
	 */
	DefaultAdReportService(AdLocalStorage localStorage, AdRemoteService remoteService)
	{
		mLocalStorage = localStorage;
		mRemoteService = remoteService;
	}

	@Override
	public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions)
	{
		// Every upload is posted to this main-looper handler, so uploadEvents and the report
		// callbacks it triggers start on the main thread, whichever thread called a report method.
		mHandler = new Handler(Looper.getMainLooper());
		// mStarted is set before scheduleUpload; otherwise the posted upload would see it false
		// and return. The first upload sends whatever non-pending events the storage already
		// holds.
		mStarted = true;
		mPaused = false;
		scheduleUpload();
	}

	/**
	 * The delegate is not used by this service, so a new one is ignored.
	 */
	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{
	}

	@Override
	public void pause()
	{
		// An upload already in flight is not cancelled, and its callback still updates the
		// storage. Only the posted, not-yet-run upload is removed.
		mPaused = true;
		if(mHandler != null)
			mHandler.removeCallbacks(mUploadRunnable);
		// Clearing the flag is required: after removeCallbacks the runnable will never run to
		// clear it, and scheduleUpload would otherwise keep returning early after resume.
		synchronized(this) {
			mUploadScheduled = false;
		}
	}

	@Override
	public void resume()
	{
		mPaused = false;
		// Posts an upload at once so events stored while paused are sent.
		scheduleUpload();
	}

	@Override
	public void destroy()
	{
		// With mStarted false, add drops new events and the callbacks of an in-flight call leave
		// the storage as it is. A null handler makes scheduleUpload a no-op until start creates a
		// new one.
		mStarted = false;
		if(mHandler != null)
			mHandler.removeCallbacks(mUploadRunnable);
		mHandler = null;
	}

	// Upload

	/**
	 * Post one upload on the main looper, unless one is already posted.
	 */
	private void scheduleUpload()
	{
		// The handler is read once, so the null test and the post use the same object even if
		// destroy clears the field in between.
		Handler handler = mHandler;
		synchronized(this) {
			// Repeated requests collapse into one post. For example, ten add calls before the main
			// looper runs the runnable give a single upload.
			if(handler == null || mUploadScheduled)
				return;
			mUploadScheduled = true;
		}
		// Posting happens outside the lock; only the flag needs guarding.
		handler.post(mUploadRunnable);
	}

	/**
	 * Send the oldest non-pending events, marked pending while the call is in flight.
	 */
	private void uploadEvents()
	{
		// mUploading is the in-flight guard. The next batch is requested from onReportedEvents
		// once this one is confirmed.
		if(!mStarted || mPaused || mUploading)
			return;
		List<AdEvent> events = mLocalStorage.getNonPendingEvents();
		if(events == null || events.isEmpty())
			return;
		// Example: with 120 non-pending events the first 50 are sent. Each success schedules the
		// next upload, so the batches are 50, 50, then 20. The sublist is copied because subList
		// is only a view backed by the storage's list.
		if(events.size() > MAX_EVENTS_PER_UPLOAD)
			events = new ArrayList<AdEvent>(events.subList(0, MAX_EVENTS_PER_UPLOAD));
		// Marking the batch pending before the call keeps these events out of later
		// getNonPendingEvents results while they are in flight.
		mLocalStorage.setEventsPending(events);
		// Set before reportEvents, so a callback that arrives during the call clears the flag
		// rather than having it set again afterwards.
		mUploading = true;
		mRemoteService.reportEvents(events, this);
	}

	@Override
	public void onReportedEvents(List<AdEvent> events)
	{
		// Cleared before the mStarted test, so a later start is not blocked by a call that
		// finished after destroy.
		mUploading = false;
		if(!mStarted)
			return;
		// Only the confirmed batch is deleted; events added meanwhile stay non-pending.
		mLocalStorage.deleteEvents(events);
		// events added while the call was in flight go next
		scheduleUpload();
	}

	/**
	 * A failed batch is kept with raised attempt counts and sent with the next upload, unless the
	 * ad engine says it must not be retried.
	 */
	@Override
	public void onFailedToReportEvents(List<AdEvent> events, boolean shouldRetry, String errorMessage)
	{
		mUploading = false;
		if(AdLog.isEnabled())
			AdLog.d(LOG_TAG, "Failed to report " + events.size() + " events (retry " + shouldRetry + "): " + errorMessage);
		// After destroy, the failed batch is left in the storage as it is.
		if(!mStarted)
			return;
		if(!shouldRetry)
		{
			// A batch the remote service says must not be retried is dropped for good.
			mLocalStorage.deleteEvents(events);
			return;
		}
		// Example: an event that failed twice goes from attempt count 2 to 3. resetEvents makes
		// the batch non-pending again, so the next upload picks it up, and updateEventAttemptCount
		// writes the raised counts to storage. No upload is posted here; the next add, resume or
		// start posts one.
		for(AdEvent event : events)
			event.setAttemptCount(event.getAttemptCount() + 1);
		mLocalStorage.resetEvents(events);
		mLocalStorage.updateEventAttemptCount(events);
	}

	// Events

	/**
	 * Store the event and schedule an upload.
	 */
	private void add(AdEvent event)
	{
		// Events reported before start or after destroy are dropped without being stored.
		if(!mStarted)
			return;
		mLocalStorage.addEvent(event);
		scheduleUpload();
	}

	/**
	 * Copies the line item's eight identifying fields into the event. A null line item yields an
	 * event holding only its type.
	 */
	private static AdEvent lineItemEvent(String type, LineItem lineItem)
	{
		AdEvent event = new AdEvent(type);
		if(lineItem != null)
			event.put("slotName", lineItem.getAdSlotName()).put("slotType", lineItem.getAdSlotType())
					.put("impressionId", lineItem.getImpressionId()).put("requestId", lineItem.getRequestId())
					.put("lineItemId", lineItem.getLineItemId()).put("creativeId", lineItem.getCreativeId())
					.put("creativeType", lineItem.getAdCreativeType()).put("providerId", lineItem.getProviderId());
		return event;
	}

	private static AdEvent slotEvent(String type, String slotName, AdSlotResult result)
	{
		// The slot name, and below the result's request id, are put after the fields of result.ad
		// that use the same keys. A null result gives an event with the slot name only.
		AdEvent event = lineItemEvent(type, result != null ? result.ad : null).put("slotName", slotName);
		if(result != null)
			event.put("requestId", result.requestId).put("unfulfilledBitmask", result.serverUnfulfilledBitmask);
		return event;
	}

	@Override
	public void reportInitialized()
	{
		add(new AdEvent("initialized"));
	}

	@Override
	public void reportMobileSessionStart()
	{
		add(new AdEvent("mobileSessionStart"));
	}

	@Override
	public void reportSelectAdsCompleted(List<String> slotNames, String requestId, long totalMs, long callMs,
			long authMs, long prepareSelectAdsMs, long csRatingWaitMs)
	{
		// Records the timings of a successful ad selection against the request id and the slots
		// asked for.
		add(new AdEvent("selectAdsCompleted").put("slotNames", slotNames).put("requestId", requestId)
				.put("totalMs", totalMs).put("callMs", callMs).put("authMs", authMs)
				.put("prepareSelectAdsMs", prepareSelectAdsMs).put("csRatingWaitMs", csRatingWaitMs));
	}

	@Override
	public void reportSelectAdsFailed(List<String> slotNames, String requestId, long totalMs, long callMs,
			long authMs, long prepareSelectAdsMs, AdEvent.FailedSelectAdsCause cause, String errorMessage)
	{
		add(new AdEvent("selectAdsFailed").put("slotNames", slotNames).put("requestId", requestId)
				.put("totalMs", totalMs).put("callMs", callMs).put("authMs", authMs)
				.put("prepareSelectAdsMs", prepareSelectAdsMs).put("cause", cause).put("errorMessage", errorMessage));
	}

	@Override
	public void reportLoadAd(String slotName, LineItem.AdSlotType slotType, String requestId, boolean isPrecache)
	{
		// Records a load request for a slot before any line item is known.
		add(new AdEvent("loadAd").put("slotName", slotName).put("slotType", slotType).put("requestId", requestId)
				.put("isPrecache", isPrecache));
	}

	@Override
	public void reportLoadLineItem(LineItem lineItem, long loadMs, int creativesAttempted)
	{
		// Line item fields plus how long the load took and how many creatives were tried.
		add(lineItemEvent("loadLineItem", lineItem).put("loadMs", loadMs).put("creativesAttempted", creativesAttempted));
	}

	@Override
	public void reportFailedLoadLineItem(String slotName, String requestId, LineItem lineItem, long loadMs,
			AdEvent.FailedLoadLineItemCause cause, String errorMessage)
	{
		// This overload puts the given slot name and request id after the line item's own values.
		// The overload below keeps the line item's values.
		add(lineItemEvent("failedLoadLineItem", lineItem).put("slotName", slotName).put("requestId", requestId)
				.put("loadMs", loadMs).put("cause", cause).put("errorMessage", errorMessage));
	}

	@Override
	public void reportFailedLoadLineItem(LineItem lineItem, long loadMs, AdEvent.FailedLoadLineItemCause cause,
			String errorMessage)
	{
		add(lineItemEvent("failedLoadLineItem", lineItem).put("loadMs", loadMs).put("cause", cause)
				.put("errorMessage", errorMessage));
	}

	@Override
	public void reportLoadedAd(LineItem lineItem, boolean isPrecache, boolean fromCache, long loadMs,
			long loadCreativeMs, int creativesAttempted, AdEvent.DisplayState displayState,
			AdEvent.RestartState restartState)
	{
		// Records a loaded ad together with its cache origin, timings and display and restart
		// states.
		add(lineItemEvent("loadedAd", lineItem).put("isPrecache", isPrecache).put("fromCache", fromCache)
				.put("loadMs", loadMs).put("loadCreativeMs", loadCreativeMs).put("creativesAttempted", creativesAttempted)
				.put("displayState", displayState).put("restartState", restartState));
	}

	@Override
	public void reportLoadedAdDetails(LineItem lineItem, String requestId, String networkRequestId,
			String networkType, String networkCreativeId, String adGroupId)
	{
		add(lineItemEvent("loadedAdDetails", lineItem).put("requestId", requestId)
				.put("networkRequestId", networkRequestId).put("networkType", networkType)
				.put("networkCreativeId", networkCreativeId).put("adGroupId", adGroupId));
	}

	@Override
	public void reportFailedLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType,
			boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause cause, String errorMessage,
			int creativesAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState)
	{
		// Built from the slot result, so the failed load still carries the request id and
		// unfulfilled bitmask when a result exists.
		add(slotEvent("failedLoadAd", slotName, result).put("slotType", slotType).put("isPrecache", isPrecache)
				.put("loadMs", loadMs).put("cause", cause).put("errorMessage", errorMessage)
				.put("creativesAttempted", creativesAttempted).put("displayState", displayState)
				.put("restartState", restartState));
	}

	@Override
	public void reportContinueLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType,
			boolean isPrecache, long attemptMs, AdEvent.FailedLoadAdCause cause, String errorMessage,
			int creativesAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState,
			boolean firstFailure)
	{
		// Same fields as failedLoadAd, with attemptMs in place of loadMs and the firstFailure flag
		// added.
		add(slotEvent("continueLoadAd", slotName, result).put("slotType", slotType).put("isPrecache", isPrecache)
				.put("attemptMs", attemptMs).put("cause", cause).put("errorMessage", errorMessage)
				.put("creativesAttempted", creativesAttempted).put("displayState", displayState)
				.put("restartState", restartState).put("firstFailure", firstFailure));
	}

	@Override
	public void reportAttemptAd(String slotName, LineItem.AdSlotType slotType, String loadState, long loadMs,
			int attemptCount, String impressionId)
	{
		add(new AdEvent("attemptAd").put("slotName", slotName).put("slotType", slotType).put("loadState", loadState)
				.put("loadMs", loadMs).put("attemptCount", attemptCount).put("impressionId", impressionId));
	}

	@Override
	public void reportFailedAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, long attemptMs,
			int attemptCount, AdEvent.FailedAdCause cause, String errorMessage, long openContainerToFailMs)
	{
		add(slotEvent("failedAd", slotName, result).put("slotType", slotType).put("attemptMs", attemptMs)
				.put("attemptCount", attemptCount).put("cause", cause).put("errorMessage", errorMessage)
				.put("openContainerToFailMs", openContainerToFailMs));
	}

	@Override
	public void reportUnfulfilled(String slotName, String impressionId, String unfulfilledBitmask)
	{
		add(new AdEvent("unfulfilled").put("slotName", slotName).put("impressionId", impressionId)
				.put("unfulfilledBitmask", unfulfilledBitmask));
	}

	@Override
	public void reportUnavailable(String slotName, String impressionId, AdSlotResult result, AdEvent.FailedAdCause cause)
	{
		// Built from the slot result, with the impression id and cause added.
		add(slotEvent("unavailable", slotName, result).put("impressionId", impressionId).put("cause", cause));
	}

	@Override
	public void reportDisplayedAd(LineItem lineItem, long attemptMs, long loadCompleteMs, int attemptCount)
	{
		add(lineItemEvent("displayedAd", lineItem).put("attemptMs", attemptMs).put("loadCompleteMs", loadCompleteMs)
				.put("attemptCount", attemptCount));
	}

	@Override
	public void reportImpression(LineItem lineItem, String networkType, String networkCreativeId)
	{
		add(lineItemEvent("impression", lineItem).put("networkType", networkType)
				.put("networkCreativeId", networkCreativeId));
	}

	@Override
	public void reportImpressionDetails(String impressionId, long msToPrecache, String networkRequestId,
			String networkType, String networkCreativeId, String adGroupId)
	{
		add(new AdEvent("impressionDetails").put("impressionId", impressionId).put("msToPrecache", msToPrecache)
				.put("networkRequestId", networkRequestId).put("networkType", networkType)
				.put("networkCreativeId", networkCreativeId).put("adGroupId", adGroupId));
	}

	@Override
	public void reportHiddenImpression(LineItem lineItem, long loadMs, String loadState)
	{
		add(lineItemEvent("hiddenImpression", lineItem).put("loadMs", loadMs).put("loadState", loadState));
	}

	@Override
	public void reportDiscardedAd(LineItem lineItem, long loadCompleteMs, AdEvent.DiscardCause cause)
	{
		add(lineItemEvent("discardedAd", lineItem).put("loadCompleteMs", loadCompleteMs).put("cause", cause));
	}

	@Override
	public void reportDismissedAd(LineItem lineItem, long displayMs)
	{
		add(lineItemEvent("dismissedAd", lineItem).put("displayMs", displayMs));
	}

	@Override
	public void reportShowLineItem(LineItem lineItem, long msToShow)
	{
		add(lineItemEvent("showLineItem", lineItem).put("msToShow", msToShow));
	}

	@Override
	public void reportClick(LineItem lineItem, String clickUrl)
	{
		add(lineItemEvent("click", lineItem).put("clickUrl", clickUrl));
	}

	@Override
	public void reportPrompted(LineItem lineItem)
	{
		add(lineItemEvent("prompted", lineItem));
	}

	@Override
	public void reportActivityStarted(LineItem lineItem)
	{
		add(lineItemEvent("activityStarted", lineItem));
	}

	@Override
	public void reportActivityClientComplete(LineItem lineItem)
	{
		add(lineItemEvent("activityClientComplete", lineItem));
	}

	@Override
	public void reportActivityCancelDialog(LineItem lineItem, long durationInAd, boolean confirmed)
	{
		add(lineItemEvent("activityCancelDialog", lineItem).put("durationInAd", durationInAd).put("confirmed", confirmed));
	}

	@Override
	public void reportActivityRewardValidationStarted(String slotName, String impressionId)
	{
		add(new AdEvent("activityRewardValidationStarted").put("slotName", slotName).put("impressionId", impressionId));
	}

	@Override
	public void reportActivityRewardValidationSuccess(String slotName, String impressionId)
	{
		add(new AdEvent("activityRewardValidationSuccess").put("slotName", slotName).put("impressionId", impressionId));
	}

	@Override
	public void reportActivityRewardValidationFailed(String slotName, String impressionId)
	{
		add(new AdEvent("activityRewardValidationFailed").put("slotName", slotName).put("impressionId", impressionId));
	}

	@Override
	public void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long backgroundedMs,
			boolean restarted)
	{
		add(lineItemEvent("resumedAd", lineItem).put("displayState", displayState).put("backgroundedMs", backgroundedMs)
				.put("restarted", restarted));
	}

	@Override
	public void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long remainingDurationMs,
			long timeToShowMs, long backgroundedTimeMs)
	{
		add(lineItemEvent("backgroundedAd", lineItem).put("displayState", displayState)
				.put("remainingDurationMs", remainingDurationMs).put("timeToShowMs", timeToShowMs)
				.put("backgroundedTimeMs", backgroundedTimeMs));
	}

	@Override
	public void reportEnableRotation(String slotName, int visibleCount, long lastLoadOrHideEndedAgo)
	{
		add(new AdEvent("enableRotation").put("slotName", slotName).put("visibleCount", visibleCount)
				.put("lastLoadOrHideEndedAgo", lastLoadOrHideEndedAgo));
	}

	@Override
	public void reportStoppedRotation(String slotName, String requestId, AdSlotResult result, String cause,
			int renderCount, long rotationDuration)
	{
		// The requestId argument is put after slotEvent's own request id and so comes last for
		// that key.
		add(slotEvent("stoppedRotation", slotName, result).put("requestId", requestId).put("cause", cause)
				.put("renderCount", renderCount).put("rotationDuration", rotationDuration));
	}

	@Override
	public void reportDisableRotation(String slotName, String requestId, AdSlotResult result, int renderCount,
			long rotationDuration)
	{
		add(slotEvent("disableRotation", slotName, result).put("requestId", requestId).put("renderCount", renderCount)
				.put("rotationDuration", rotationDuration));
	}

	@Override
	public void reportMemoryStats(String slotName, String impressionId, AdEvent.MemoryState memoryState, Long usedPss,
			Long availablePss, long memoryThreshold, Long thresholdPss, Long totalDeviceMem, String message)
	{
		// The Long arguments are boxed, so any of them may be null in the stored event.
		add(new AdEvent("memoryStats").put("slotName", slotName).put("impressionId", impressionId)
				.put("memoryState", memoryState).put("usedPss", usedPss).put("availablePss", availablePss)
				.put("memoryThreshold", memoryThreshold).put("thresholdPss", thresholdPss)
				.put("totalDeviceMem", totalDeviceMem).put("message", message));
	}

	@Override
	public void reportCustomContent(String eventType, String slotName, LineItem lineItem, String url, String cause)
	{
		// The caller picks the event type, so any type name can be stored through this method.
		add(lineItemEvent(eventType, lineItem).put("slotName", slotName).put("url", url).put("cause", cause));
	}

	@Override
	public void reportTrackCall(String... values)
	{
		// The varargs array is wrapped as a fixed-size list view; a null array stores a null
		// value.
		add(new AdEvent("trackCall").put("values", values != null ? Arrays.asList(values) : null));
	}
}
