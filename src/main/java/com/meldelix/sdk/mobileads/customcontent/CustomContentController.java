package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseAdSlotController;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Loads the line items of a custom content slot and hands them to the delegate as CustomContent,
 * one per line item whose CONTENT payload is a JSON object.
 */
public class CustomContentController extends BaseAdSlotController implements SelectAdsListener {

    private static final String LOG_TAG = "CustomContentController";

    /** How many line items selectAds may return for the slot. */
    private static final int MAX_LINE_ITEMS = 10;

    private final CustomContentDelegate mDelegate;

    /** The id of the running request; answers for other ids are ignored. */
    private String mRequestId;

    public CustomContentController(Activity activity, CustomContentControllerParameters params) {
        super(activity, params);
        mDelegate = params.delegate;
    }

    /**
     * Asks the ad engine for the slot's line items.
     */
    public void loadCustomContent() {
        mRequestId = UUID.randomUUID().toString();
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
                getLocalTargetingParameters(), MAX_LINE_ITEMS, this);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {
        if (mRequestId == null || !mRequestId.equals(requestId)) {
            return;
        }

        List<CustomContent> customContentList = new ArrayList<CustomContent>();
        String failure = "No custom content returned";
        for (AdSlotResult result : results) {
            if (!TextUtils.isEmpty(result.errorMessage)) {
                failure = result.errorMessage;
            }
            if (result.ads == null) {
                continue;
            }
            for (LineItem lineItem : result.ads) {
                if (!validateAdModel(lineItem).isValid() || !isClientTargetingValid(lineItem)) {
                    continue;
                }
                JSONObject payload = getJsonPayload(lineItem);
                if (payload != null) {
                    customContentList.add(new CustomContent(getActivityContext(), lineItem, getAdSlotName(),
                            payload, getReportService(), mDelegate));
                }
            }
        }

        if (mDelegate == null) {
            return;
        }
        if (customContentList.isEmpty()) {
            mDelegate.onFailedLoadCustomContent(getAdSlotName(), failure);
        } else {
            mDelegate.onLoadedCustomContent(customContentList, getAdSlotName());
        }
    }

    /**
     * Returns the line item's first CONTENT payload parsed as JSON, or null when it has none.
     */
    private JSONObject getJsonPayload(LineItem lineItem) {
        for (AdContent content : lineItem.getAdContents()) {
            if (content != null && content.getContentClass() == AdContent.ContentClass.CONTENT
                    && !TextUtils.isEmpty(content.getPayload())) {
                try {
                    return new JSONObject(content.getPayload());
                } catch (JSONException e) {
                    AdLog.w(LOG_TAG, "Custom content payload is not JSON: " + lineItem.getLineItemId());
                }
            }
        }
        return null;
    }
}
