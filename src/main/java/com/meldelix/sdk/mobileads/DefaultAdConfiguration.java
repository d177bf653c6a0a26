package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The default ad configuration: fixed values the controllers and services read.
 */
public class DefaultAdConfiguration implements AdConfiguration
{
	/** The default banner rotation interval in seconds. */
	private static final int DEFAULT_BANNER_ROTATION_INTERVAL = 30;

	/** The provider timeout in seconds. */
	private static final int PROVIDER_TIMEOUT = 5;

	/** The maximum number of banner line items. */
	private static final int MAX_BANNER_LINE_ITEMS = 5;

	/** The maximum number of stored events. */
	private static final long EVENT_RECORD_MAX = 1000;

	/** The credit notification and validation retry limits. */
	private static final int CREDIT_RETRY_LIMIT = 3;
	private static final int CREDIT_VALIDATION_RETRY_LIMIT = 3;

	/** The credit validation delays in seconds. */
	private static final double CREDIT_VALIDATION_INITIAL_DELAY = 0;
	private static final double CREDIT_VALIDATION_RETRY_DELAY_BASE = 2;

	/** The selectAds retry delays. */
	private static final double SELECT_ADS_RETRY_DELAY_INITIAL = 1;
	private static final double SELECT_ADS_RETRY_DELAY_MULTIPLIER = 2;

	/** The configuration version. */
	private static final String CONFIG_VERSION = "1";

	/** The installed games (none known). */
	private final List<Long> mInstalledGames = new ArrayList<Long>();

	public DefaultAdConfiguration()
	{
	}

	@Override
	public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions)
	{
	}

	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void destroy()
	{
	}

	/**
	 * The values are fixed, so there is nothing to fetch.
	 */
	@Override
	public void beginUpdatingConfig()
	{
	}

	@Override
	public int getDefaultBannerRotationInterval()
	{
		return DEFAULT_BANNER_ROTATION_INTERVAL;
	}

	@Override
	public int getProviderTimeout()
	{
		return PROVIDER_TIMEOUT;
	}

	@Override
	public int getMaxBannerLineItems()
	{
		return MAX_BANNER_LINE_ITEMS;
	}

	@Override
	public long getEventRecordMax()
	{
		return EVENT_RECORD_MAX;
	}

	@Override
	public int getIncentivizedCreditRetryLimit()
	{
		return CREDIT_RETRY_LIMIT;
	}

	@Override
	public int getIncentivizedCreditValidationRetryLimit()
	{
		return CREDIT_VALIDATION_RETRY_LIMIT;
	}

	@Override
	public double getIncentivizedCreditValidationInitialDelayInSeconds()
	{
		return CREDIT_VALIDATION_INITIAL_DELAY;
	}

	@Override
	public double getIncentivizedCreditValidationRetryDelayBase()
	{
		return CREDIT_VALIDATION_RETRY_DELAY_BASE;
	}

	@Override
	public double getSelectAdsRetryDelayInitial()
	{
		return SELECT_ADS_RETRY_DELAY_INITIAL;
	}

	@Override
	public double getSelectAdsRetryDelayMultiplier()
	{
		return SELECT_ADS_RETRY_DELAY_MULTIPLIER;
	}

	@Override
	public boolean shouldRetryInterstitialLoad()
	{
		return true;
	}

	@Override
	public boolean shouldRetryRewardedLoad()
	{
		return true;
	}

	@Override
	public String getConfigVersion()
	{
		return CONFIG_VERSION;
	}

	@Override
	public List<Long> getXPromoInstalledGames()
	{
		return mInstalledGames;
	}
}
