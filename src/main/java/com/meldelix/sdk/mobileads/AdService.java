package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/**
 * A service the ad factory starts, pauses, resumes and destroys together with the SDK.
 */
public interface AdService
{
	/**
	 * Start the service.
	 *
	 * @param applicationContext The application context.
	 * @param delegate The ads delegate.
	 * @param configOptions The client configuration options, or null.
	 */
	void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions);

	/**
	 * Set the ads delegate.
	 *
	 * @param delegate The ads delegate.
	 */
	void setAdsDelegate(AdsDelegate delegate);

	/** Pause the service. */
	void pause();

	/** Resume the service. */
	void resume();

	/** Destroy the service. */
	void destroy();
}
