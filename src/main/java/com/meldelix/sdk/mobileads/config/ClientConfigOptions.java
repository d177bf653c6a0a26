package com.meldelix.sdk.mobileads.config;

/**
 * The client's configuration choices, set by the caller before the SDK starts.
 */
public class ClientConfigOptions
{
	/** If the stand-in ad load runs when the SDK starts. */
	private boolean mStandInAdLoadEnabled;

	/** If the banner rotation delay adapts to the load duration. */
	private boolean mAdaptiveRotateEnabled;

	/** If a hidden banner keeps loading its next ad. */
	private boolean mBannerHiddenLoadEnabled;

	/** If a full screen ad keeps loading after a failure. */
	private boolean mContinueLoadingEnabled;

	public boolean isStandInAdLoadEnabled()
	{
		return mStandInAdLoadEnabled;
	}

	public void setStandInAdLoadEnabled(boolean enabled)
	{
		mStandInAdLoadEnabled = enabled;
	}

	public boolean isAdaptiveRotateEnabled()
	{
		return mAdaptiveRotateEnabled;
	}

	public void setAdaptiveRotateEnabled(boolean enabled)
	{
		mAdaptiveRotateEnabled = enabled;
	}

	public boolean isBannerHiddenLoadEnabled()
	{
		return mBannerHiddenLoadEnabled;
	}

	public void setBannerHiddenLoadEnabled(boolean enabled)
	{
		mBannerHiddenLoadEnabled = enabled;
	}

	public boolean isContinueLoadingEnabled()
	{
		return mContinueLoadingEnabled;
	}

	public void setContinueLoadingEnabled(boolean enabled)
	{
		mContinueLoadingEnabled = enabled;
	}
}
