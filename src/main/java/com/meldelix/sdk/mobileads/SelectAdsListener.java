package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

/**
 * Receives ad selection results and the player identifiers set on it.
 */
public interface SelectAdsListener {
    void onSelectAdsComplete(String str, List<AdSlotResult> list);

    void setPlayerId(String str);

    void setSnid(int i);

    void setZid(String str);
}
