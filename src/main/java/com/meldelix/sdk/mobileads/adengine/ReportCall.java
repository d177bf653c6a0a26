/*
 * Builds the report call. Each event's JSON goes, in list order, into an "events" array next to
 * the shared arguments, and the answer is wrapped in a ReportResult made with the same context.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a batch of events to the ad engine.
 */
public class ReportCall extends AdEngineMethodCall<ReportResult> {
    private final List<AdEvent> mEvents;

    public ReportCall(Context context, List<AdEvent> events, int clientId) {
        super(context, "report", clientId);
        // The list is kept by reference and read only when the parameters are built, so its
        // contents at that time are what gets sent.
        mEvents = events;
    }

    @Override
    protected void addArguments(JSONObject args) throws JSONException {
        // An empty list sends an empty array.
        JSONArray events = new JSONArray();
        for (AdEvent event : mEvents) {
            events.put(event.toJSON());
        }
        args.put("events", events);
    }

    @Override
    public ReportResult createResult(SimpleHttpResponse httpResponse) {
        return new ReportResult(mContext, httpResponse);
    }
}
