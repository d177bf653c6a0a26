/*
 * Callback for completed ad selection, receiving the request id and per-slot results, plus setters
 * for player identifiers.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

public interface SelectAdsListener {
    void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults);

    void setPlayerId(String playerId);

    void setSnid(int snid);

    void setZid(String zid);
}
