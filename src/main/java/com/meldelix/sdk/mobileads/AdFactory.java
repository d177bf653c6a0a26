/*
 * Declares the SDK's entry point: start takes the same application context, delegate and client
 * options as each AdService's start, and the create methods build one ad object per slot name. The
 * global context parameter calls, the URL override and completeActivity have the same signatures
 * as calls on AdRemoteService, and pause, resume and destroy match those of AdService.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Creates the ad objects and drives the services behind them.
 */
public interface AdFactory
{
	void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions);

	void destroy();

	void setAdsDelegate(AdsDelegate delegate);

	AdConfiguration getConfiguration();

	void addGlobalContextParameter(String key, AdTargetingValue value);

	void removeGlobalContextParameter(String key);

	void removeAllGlobalContextParameters();

	/**
	 * Banner, interstitial and prestitial creation need an Activity, while a rewarded ad takes
	 * only a Context.
	 */
	BannerView createBannerView(Activity activity, String slotName);

	InterstitialAd createInterstitialAd(Activity activity, String slotName);

	PrestitialAd createPrestitialAd(Activity activity, String slotName);

	RewardedAd createRewardedAd(Context context, String slotName);

	IncentivizedCreditQueue getIncentivizedCreditQueue();

	void pause();

	void resume();

	boolean isPaused();

	void setAdEngineUrlOverride(String urlOverride);

	/**
	 * Unlike start, this takes no ClientConfigOptions.
	 */
	void startStandInAdLoad(Context applicationContext, AdsDelegate delegate);

	void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener);

	void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName);
}
