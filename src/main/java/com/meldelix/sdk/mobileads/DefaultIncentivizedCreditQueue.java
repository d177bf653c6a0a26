package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each credit until the game has processed it, and hands the kept credits to the ads
 * delegate again (with a raised notification count) on start and resume.
 */
class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue
{
	/** The credits not yet processed. */
	private final List<IncentivizedCredit> mCredits = new ArrayList<IncentivizedCredit>();

	/** The ads delegate. */
	private AdsDelegate mDelegate;

	DefaultIncentivizedCreditQueue()
	{
	}

	@Override
	public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions)
	{
		mDelegate = delegate;
		notifyQueuedCredits();
	}

	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
		notifyQueuedCredits();
	}

	@Override
	public void destroy()
	{
		mDelegate = null;
	}

	@Override
	public void addCredit(IncentivizedCredit credit)
	{
		if(credit == null)
			return;
		synchronized(mCredits) {
			if(!mCredits.contains(credit))
				mCredits.add(credit);
		}
		if(mDelegate != null)
			mDelegate.processCredit(credit);
	}

	@Override
	public void onProcessedCredit(IncentivizedCredit credit)
	{
		synchronized(mCredits) {
			mCredits.remove(credit);
		}
	}

	/**
	 * Hand every queued credit to the delegate again, raising its notification count.
	 */
	private void notifyQueuedCredits()
	{
		List<IncentivizedCredit> credits;
		synchronized(mCredits) {
			credits = new ArrayList<IncentivizedCredit>(mCredits);
		}
		for(IncentivizedCredit credit : credits)
		{
			credit.setNotificationCount(credit.getNotificationCount() + 1);
			if(mDelegate != null)
				mDelegate.processCredit(credit);
		}
	}
}
