package com.meldelix.sdk.mobileads;

import java.util.List;

/**
 * The ad configuration values read by the controllers and services.
 */
public interface AdConfiguration extends AdService
{
	/** Begin updating the configuration. */
	void beginUpdatingConfig();

	/** @return The default banner rotation interval in seconds. */
	int getDefaultBannerRotationInterval();

	/** @return The provider timeout in seconds. */
	int getProviderTimeout();

	/** @return The maximum number of banner line items per request. */
	int getMaxBannerLineItems();

	/** @return The maximum number of events kept in local storage. */
	long getEventRecordMax();

	/** @return How many times a credit is notified before validation fails for good. */
	int getIncentivizedCreditRetryLimit();

	/** @return The maximum number of credit validation attempts. */
	int getIncentivizedCreditValidationRetryLimit();

	/** @return The delay before the first credit validation, in seconds. */
	double getIncentivizedCreditValidationInitialDelayInSeconds();

	/** @return The base of the exponential credit validation retry delay. */
	double getIncentivizedCreditValidationRetryDelayBase();

	/** @return The initial selectAds retry delay in seconds. */
	double getSelectAdsRetryDelayInitial();

	/** @return The selectAds retry delay multiplier. */
	double getSelectAdsRetryDelayMultiplier();

	/** @return If an interstitial load may be retried. */
	boolean shouldRetryInterstitialLoad();

	/** @return If a rewarded load may be retried. */
	boolean shouldRetryRewardedLoad();

	/** @return The configuration version. */
	String getConfigVersion();

	/** @return The ids of the installed games, never null. */
	List<Long> getXPromoInstalledGames();
}
