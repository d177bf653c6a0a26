package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Receives the SDK wide notifications: credits, session start and mediator initialization.
 */
public interface AdsDelegate
{
	/** A credit is available to be processed. */
	void processCredit(IncentivizedCredit credit);

	/** The session started. */
	void sessionStartSuccessful(String log, String message);

	/** The session failed to start. */
	void sessionStartFailure(String log, String message);

	/** A mediator SDK finished its initialization. */
	void mediatorSdkInitializationFinished(String networkName, String initResultString);
}
