package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Holds the credits earned until the game has processed them.
 */
public interface IncentivizedCreditQueue extends AdService
{
	/** Queue a credit and hand it to the ads delegate. */
	void addCredit(IncentivizedCredit credit);

	/** Take a processed credit out of the queue. */
	void onProcessedCredit(IncentivizedCredit credit);
}
