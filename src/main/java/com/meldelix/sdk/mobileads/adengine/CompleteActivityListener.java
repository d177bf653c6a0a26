package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Told on the main looper how a credit's validation ended.
 */
public interface CompleteActivityListener {
    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String failureCode, String message);
}
