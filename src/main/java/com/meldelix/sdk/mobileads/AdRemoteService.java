package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * The calls to the ad engine.
 */
public interface AdRemoteService extends AdService
{
	/** Set the ad engine URL override, null for the default. */
	void setAdEngineUrlOverride(String url);

	/** Set the report service told about the calls. */
	void setReportService(AdReportService service);

	/** Validate a credit with the ad engine. */
	void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener);

	/** Select ads for the slots. */
	void selectAds(List<String> slotNames, String adRequestId, AdTargetingParameters targetingParamOverrides,
			int maxLineItems, SelectAdsListener listener);

	/** Report the events. */
	void reportEvents(List<AdEvent> events, ReportEventsListener listener);

	/** Add a context parameter sent with every call. */
	void addGlobalContextParameter(String name, AdTargetingValue value);

	/** Remove a global context parameter. */
	void removeGlobalContextParameter(String name);

	/** Remove all global context parameters. */
	void removeAllGlobalContextParameters();
}
