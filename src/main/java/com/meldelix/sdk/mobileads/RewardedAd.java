/*
 * Contract for a rewarded ad slot: precache it, check availability, read its reward and offer
 * image, report whether it was offered, show it, and destroy it.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface RewardedAd {
    void destroy();

    void didNotOfferAd();

    void didOfferAd();

    boolean isAvailable();

    String offerImageUrl();

    void precache();

    IncentivizedReward reward();

    void setDelegate(RewardedAdDelegate rewardedAdDelegate);

    void show(Activity activity);
}
