package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Told on the main looper whether a batch of events reached the ad engine.
 */
public interface ReportEventsListener {
    void onReportedEvents(List<AdEvent> events);

    void onFailedToReportEvents(List<AdEvent> events, boolean shouldRetry, String errorMessage);
}
