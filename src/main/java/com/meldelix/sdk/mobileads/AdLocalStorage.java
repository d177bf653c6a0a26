package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Local storage of the ad events waiting to be reported.
 */
public interface AdLocalStorage extends AdService
{
	/** Store a new event. */
	void addEvent(AdEvent event);

	/** Delete the given (pending) events. */
	void deleteEvents(List<AdEvent> events);

	/** @return The events not being reported now. */
	List<AdEvent> getNonPendingEvents();

	/** Mark the events as being reported. */
	void setEventsPending(List<AdEvent> list);

	/** Mark the events as not being reported. */
	void resetEvents(List<AdEvent> list);

	/** Mark every event as not being reported. */
	void resetAllEvents();

	/** Store the attempt counts of the events (new events are added). */
	void updateEventAttemptCount(List<AdEvent> list);
}
