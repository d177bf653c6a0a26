/*
 * Wraps one custom content line item that the game renders itself. Getters give the slot name, the
 * line item id and the JSON payload. The track methods send report events under fixed event names
 * through the shared AdReportService. trackAndHandleClicked reports the click first, then opens
 * the URL in the browser, then tells the delegate, when there is one, whether the launch worked.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import org.json.JSONObject;

/**
 * One custom content line item: its JSON payload, which the game renders itself, and the tracking
 * calls the game makes while showing it.
 */
public class CustomContent {

    private final Context mContext;
    private final LineItem mLineItem;
    private final String mAdSlotName;
    private final JSONObject mJsonPayload;
    private final AdReportService mReportService;
    private final CustomContentDelegate mDelegate;

    CustomContent(Context context, LineItem lineItem, String adSlotName, JSONObject jsonPayload,
                  AdReportService reportService, CustomContentDelegate delegate) {
        mContext = context;
        mLineItem = lineItem;
        mAdSlotName = adSlotName;
        mJsonPayload = jsonPayload;
        mReportService = reportService;
        mDelegate = delegate;
    }

    public long getLineItemID() {
        return mLineItem.getLineItemId();
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public JSONObject getJsonPayload() {
        return mJsonPayload;
    }

    public void trackDisplayed() {
        // A display event carries neither a URL nor a cause, so both are passed as null.
        mReportService.reportCustomContent("customContentDisplayed", mAdSlotName, mLineItem, null, null);
    }

    public void trackFailedToDisplay(AdEvent.FailedAdCause cause, String url) {
        // The cause is reported by its enum name, for example "LoadFailed". A null cause sends
        // null.
        mReportService.reportCustomContent("customContentFailedToDisplay", mAdSlotName, mLineItem, url,
                cause != null ? cause.name() : null);
    }

    public void trackClicked(String url) {
        mReportService.reportCustomContent("customContentClicked", mAdSlotName, mLineItem, url, null);
    }

    /**
     * Tracks the click, opens the URL in the browser and tells the delegate whether that worked.
     */
    public void trackAndHandleClicked(String url) {
        trackClicked(url);
        // The timestamp is taken before the browser launch. The delegate receives the moment the
        // click was handled, not the moment the launch returned.
        long timestamp = System.currentTimeMillis();
        boolean opened = IntentHelper.launchBrowser(mContext, url);
        // The click is already reported even when no delegate hears the outcome.
        if (mDelegate == null) {
            return;
        }
        if (opened) {
            mDelegate.onHandledClick(mAdSlotName, timestamp, url);
        } else {
            mDelegate.onFailedHandleClick(mAdSlotName, timestamp, url, "Failed to open URL");
        }
    }
}
