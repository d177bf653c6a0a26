/*
 * Issues one ad selection on start for the single slot ZAPConstants.STANDIN_AD, with a fresh
 * random request id and the configured maximum of banner line items. The answer is only logged as
 * a count of line items. Every other lifecycle method and id setter does nothing.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.resource.ZAPConstants;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Loads the stand-in ad slot through the ad engine when started, and logs what came back.
 */
class DefaultAdStandInLoadService implements AdStandInLoadService, SelectAdsListener
{
	private static final String LOG_TAG = "DefaultAdStandInLoadService";

	/** The remote service. */
	private final AdRemoteService mRemoteService;

	/** The ad configuration. */
	private final AdConfiguration mConfiguration;

	DefaultAdStandInLoadService(AdRemoteService remoteService, AdConfiguration configuration)
	{
		mRemoteService = remoteService;
		mConfiguration = configuration;
	}

	@Override
	public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions)
	{
		// Each start sends a new request with a new id.
		mRemoteService.selectAds(Collections.singletonList(ZAPConstants.STANDIN_AD), UUID.randomUUID().toString(),
				null, mConfiguration.getMaxBannerLineItems(), this);
	}

	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> results)
	{
		// Only the first slot result is read. A null or empty list, or a result without ads, logs
		// 0 line items.
		AdSlotResult result = results != null && !results.isEmpty() ? results.get(0) : null;
		if(AdLog.isEnabled())
			AdLog.d(LOG_TAG, "Stand-in ad load " + requestId + " gave " + (result != null && result.ads != null ? result.ads.size() : 0) + " line items");
	}

	@Override
	public void setPlayerId(String playerId)
	{
	}

	@Override
	public void setSnid(int snid)
	{
	}

	@Override
	public void setZid(String zid)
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
}
