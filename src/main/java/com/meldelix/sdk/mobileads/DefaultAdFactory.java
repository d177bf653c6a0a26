package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.resource.ZAPConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the default implementation of the AdFactory class.
 */
public class DefaultAdFactory implements AdFactory
{
	/** The ad configuration settings. */
	private final AdConfiguration mConfiguration;
	
	/** The map of ad services, one service for each ad type. */
	private final HashMap<String, AdService> mAdServiceMap;
	
	/** The ad credit queue. */
	private final IncentivizedCreditQueue mIncentivizedCreditQueue;
	
	/** The local storage. */
	private final AdLocalStorage mLocalStorage;
	
	/** The ad remote service. */
	private final AdRemoteService mRemoteService;
	
	/** The ad report service. */
	private final AdReportService mReportService;
	
	/** The stand-in ad load service. */
	private final AdStandInLoadService mStandInLoadService;
	
	/**
	 * Started in start(), then quit and set to null in destroy(). Thread.start() throws if called
	 * twice, so start() may run only once per instance and never after destroy().
	 */
	private HandlerThread mHandlerThread;
	
	/** If this ad factory has been paused or not. */
	private boolean mPaused;
	
	/** Configuration choice options. */
	private final ClientConfigOptions mClientConfigOptions;
	
	/** The application id. */
	private final String mAppId;
	
	/** The client id. */
	private final int mClientId;
	
	/**
	 * Constructor for the DefaultAdFactory instances.
	 * 
	 * @param params The parameters for the DefaultAdFactory.
	 */
	DefaultAdFactory(DefaultAdFactoryParameters params)
	{
		// Initialize our member variables.
		mConfiguration = params.mConfiguration;
		mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;
		mLocalStorage = params.mLocalStorage;
		mRemoteService = params.mRemoteService;
		mReportService = params.mReportService;
		mClientConfigOptions = params.mClientConfigOptions;
		mStandInLoadService = params.mStandInLoadService;
		
		// save the adService map.
		if((params.mAdServices == null) || (params.mAdServices.isEmpty()))
			mAdServiceMap = null;
		else 
		{
			// The given map is copied, so later changes to params.mAdServices do not reach this
			// factory. A null or empty map is kept as null, and modifyAdService and every
			// controller must allow for that.
			mAdServiceMap = new HashMap<String, AdService>();
			mAdServiceMap.putAll(params.mAdServices);
		}
		
		// Get application and client ids.
		mAppId = params.mAppId;
		mClientId = params.mClientId;
		
		// Get the handlerThread.
		mHandlerThread = params.mHandlerThread;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#start(android.content.Context, com.meldelix.sdk.mobileads.AdsDelegate, com.meldelix.sdk.mobileads.config.ClientConfigOptions)
	 */
	@Override
	public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions configOptions)
	{
		// The handler thread is started before any service. Config updating and the initialized
		// report come only after every service has started.
		mHandlerThread.start();
		
		mConfiguration.start(applicationContext, delegate, configOptions);
		mLocalStorage.start(applicationContext, delegate, configOptions);
		mIncentivizedCreditQueue.start(applicationContext, delegate, configOptions);
		mRemoteService.start(applicationContext, delegate, configOptions);
		mReportService.start(applicationContext, delegate, configOptions);
		if((configOptions != null) && (configOptions.isStandInAdLoadEnabled()))
			mStandInLoadService.start(applicationContext, delegate, configOptions);
		// Only the "mopub" entry of the service map is started. Any other keys in the map are left
		// untouched by start().
		modifyAdService(applicationContext, delegate, configOptions, ZAPConstants.MOPUB_SDK, 1);
		
		mConfiguration.beginUpdatingConfig();
		mReportService.reportInitialized();
	}
	
	/**
	 * Modify an ad service.
	 * 
	 * @param context The context, needed to start the service.
	 * @param delegate The delegate, needed to set the delegate.
	 * @param configOptions The config options or null.
	 * @param networkId The key of the ad service in the ad service map.
	 * @param whatToDo 1 = start, 2 = set delegate, 3 = pause, 4 = resume, 5 = destroy.
	 */
	private void modifyAdService(Context context, AdsDelegate delegate, ClientConfigOptions configOptions,
			String networkId, int whatToDo) {
		
		// If the list of ad services is not set, void the call.
		if((mAdServiceMap == null) || (mAdServiceMap.isEmpty()))
			return;
		
		// If network id or whatToDo is bad, void the call.
		if((networkId == null) || (whatToDo > 5) || (whatToDo < 1))
			return;
		
		// If the given network id not found, void the call.
		if(!mAdServiceMap.containsKey(networkId))
			return;
		
		// Retrieve the ad service to modify.
		AdService service = mAdServiceMap.get(networkId);
		// A key mapped to null is treated the same as a missing key, and the call does nothing.
		if(service == null)
			return;
		
		// Codes outside 1 to 5 were rejected above, so the default branch is never reached. A null
		// context skips start and a null delegate skips the delegate change, so this path can
		// never clear a service's delegate.
		switch(whatToDo) {
		case 1:
			if(context != null)
				service.start(context, delegate, configOptions);
			break;
		case 2:
			if(delegate != null)
				service.setAdsDelegate(delegate);
			break;
		case 3:
			service.pause();
			break;
		case 4:
			service.resume();
			break;
		case 5:
			service.destroy();
			break;
		default:
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#destroy()
	 */
	@Override
	public void destroy()
	{
		// Every service is destroyed before the handler thread is quit.
		mConfiguration.destroy();
		mLocalStorage.destroy();
		mRemoteService.destroy();
		mReportService.destroy();
		if(mStandInLoadService != null)
			mStandInLoadService.destroy();
		mIncentivizedCreditQueue.destroy();
		// Only the "standInAd" and "mopub" entries are destroyed. A key that is absent from the
		// map is skipped without error.
		modifyAdService(null, null, null, ZAPConstants.STANDIN_AD, 5);
		modifyAdService(null, null, null, ZAPConstants.MOPUB_SDK, 5);
		
		mHandlerThread.quit();
		mHandlerThread = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#setAdsDelegate(com.meldelix.sdk.mobileads.AdsDelegate)
	 */
	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{
		mConfiguration.setAdsDelegate(delegate);
		mLocalStorage.setAdsDelegate(delegate);
		mRemoteService.setAdsDelegate(delegate);
		mReportService.setAdsDelegate(delegate);
		if(mStandInLoadService != null)
			mStandInLoadService.setAdsDelegate(delegate);
		mIncentivizedCreditQueue.setAdsDelegate(delegate);
		modifyAdService(null, delegate, null, ZAPConstants.STANDIN_AD, 2);
		// A null delegate reaches the other services but is dropped by modifyAdService, so the
		// "standInAd" and "mopub" services keep their previous delegate.
		modifyAdService(null, delegate, null, ZAPConstants.MOPUB_SDK, 2);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#getConfiguration()
	 */
	@Override
	public AdConfiguration getConfiguration()
	{
		return mConfiguration;
	}

	@Override
	public void addGlobalContextParameter(String key, AdTargetingValue value) {
		mRemoteService.addGlobalContextParameter(key, value);
	}
	
	@Override
	public void removeGlobalContextParameter(String key) {
		mRemoteService.removeGlobalContextParameter(key);
	}
	
	@Override
	public void removeAllGlobalContextParameters() {
		mRemoteService.removeAllGlobalContextParameters();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#createBannerView(android.app.Activity, java.lang.String)
	 */
	@Override
	public BannerView createBannerView(Activity activity, String slotName)
	{
		// Allocate a new banner view.
		BannerView bannerView = new BannerView(activity);
		
		// Initialize parameters for a banner controller.
		BannerControllerParameters params = new BannerControllerParameters();
		
		// Set support members.
		params.mRemoteService = mRemoteService;
		// Every controller built by this factory shares the factory's single remote, report and
		// configuration instances.
		params.mReportService = mReportService;
		params.mConfiguration = mConfiguration;

		// Set the slot params.
		params.mSlotName = slotName;
		params.mSlotType = LineItem.AdSlotType.Banner;
		params.mAppId = this.mAppId;
		params.mClientId = this.mClientId;
						
		// Set the ad container.
		params.mAdContainer = bannerView.getAdContainer();

		// Pass in adService map.
		params.mAdServiceMap = mAdServiceMap;
		
		// Unlike the full-screen and rewarded ads, a banner gets no incentivized credit queue. The
		// service map above is passed by reference and may be null.
		params.mClientConfigurationOptions = mClientConfigOptions;
		
		// Create a new banner controller.
		BannerController bannerController = new BannerController(activity, params);

		// Finally initialize our banner view with our banner controller.
		bannerView.initialize(bannerController, bannerController);
		
		return bannerView;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#createInterstitialAd(android.app.Activity, java.lang.String)
	 */
	@Override
	public InterstitialAd createInterstitialAd(Activity activity, String slotName)
	{
		// Initialize parameters for a interstitial controller.
		InterstitialControllerParameters params = new InterstitialControllerParameters();
		
		// Set support members.
		params.mRemoteService = mRemoteService;
		params.mReportService = mReportService;
		params.mConfiguration = mConfiguration;

		// Set the slot params.
		params.mSlotName = slotName;
		params.mSlotType = LineItem.AdSlotType.Interstitial;
		params.mAppId = this.mAppId;
		params.mClientId = this.mClientId;
		// The map is shared by reference, not copied. It is null when the factory was built with
		// no services.
		params.mAdServiceMap = mAdServiceMap;
		params.mClientConfigurationOptions = mClientConfigOptions;
		// Interstitial, prestitial and rewarded controllers all share the one credit queue held by
		// this factory.
		params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
				
		return new InterstitialController(activity, params);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#createPrestitialAd(android.app.Activity, java.lang.String)
	 */
	@Override
	public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
		// Initialize parameters for a prestitial controller.
		PrestitialControllerParameters params = new PrestitialControllerParameters();
		
		// Set support members.
		params.mRemoteService = mRemoteService;
		params.mReportService = mReportService;
		params.mConfiguration = mConfiguration;

		// Set the slot params.
		params.mSlotName = slotName;
		params.mSlotType = LineItem.AdSlotType.Prestitial;
		params.mAppId = this.mAppId;
		params.mClientId = this.mClientId;
		params.mAdServiceMap = mAdServiceMap;
		params.mClientConfigurationOptions = mClientConfigOptions;
		params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
				
		return new PrestitialController(activity, params);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#createRewardedAd(android.content.Context, java.lang.String)
	 */
	@Override
	public RewardedAd createRewardedAd(Context context, String slotName)
	{
		// Initialize parameters for a rewarded controller.
		RewardedControllerParameters params = new RewardedControllerParameters();
		
		// Set support members.
		params.mRemoteService = mRemoteService;
		params.mReportService = mReportService;
		params.mConfiguration = mConfiguration;

		// Set the slot params.
		params.mSlotName = slotName;
		params.mSlotType = LineItem.AdSlotType.Rewarded;
		params.mAppId = this.mAppId;
		params.mClientId = this.mClientId;
		params.mAdServiceMap = mAdServiceMap;
		params.mClientConfigurationOptions = mClientConfigOptions;
		params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
				
		return new RewardedController(context, params);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#getIncentivizedCreditQueue()
	 */
	@Override
	public IncentivizedCreditQueue getIncentivizedCreditQueue()
	{
		return mIncentivizedCreditQueue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#pause()
	 */
	@Override
	public void pause()
	{
		// If already paused, return with a no-op.
		if(mPaused)
			return;
		
		// The flag is set before forwarding here and cleared in resume() only after forwarding, so
		// a repeated pause or resume is a no-op.
		mPaused = true;
		
		mConfiguration.pause();
		mLocalStorage.pause();
		mRemoteService.pause();
		mReportService.pause();
		if(mStandInLoadService != null)
			mStandInLoadService.pause();
		mIncentivizedCreditQueue.pause();
		// Only the "mopub" ad service is paused or resumed. The "standInAd" entry is not touched.
		modifyAdService(null, null, null, ZAPConstants.MOPUB_SDK, 3);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#resume()
	 */
	@Override
	public void resume()
	{
		// If not paused, then return with no-op.
		if(!mPaused)
			return;
		
		mConfiguration.resume();
		mLocalStorage.resume();
		mRemoteService.resume();
		mReportService.resume();
		if(mStandInLoadService != null)
			mStandInLoadService.resume();
		mIncentivizedCreditQueue.resume();
		modifyAdService(null, null, null, ZAPConstants.MOPUB_SDK, 4);
		
		mPaused = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#isPaused()
	 */
	@Override
	public boolean isPaused()
	{
		return mPaused;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#setAdEngineUrlOverride(java.lang.String)
	 */
	@Override
	public void setAdEngineUrlOverride(String urlOverride)
	{
		mRemoteService.setAdEngineUrlOverride(urlOverride);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#startStandInAdLoad(android.content.Context, com.meldelix.sdk.mobileads.AdsDelegate)
	 */
	@Override
	public void startStandInAdLoad(Context applicationContext, AdsDelegate delegate)
	{
		// Uses the options given to the constructor, not those passed to start(). It starts the
		// service without checking isStandInAdLoadEnabled.
		if(mStandInLoadService != null)
			mStandInLoadService.start(applicationContext, delegate, mClientConfigOptions);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#completeActivity(android.content.Context, com.meldelix.sdk.mobileads.model.IncentivizedCredit, com.meldelix.sdk.mobileads.adengine.CompleteActivityListener)
	 */
	@Override
	public void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener) {
		mRemoteService.completeActivity(context, credit, listener);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.sdk.mobileads.AdFactory#loadCustomContent(android.app.Activity, com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate, java.lang.String)
	 */
	@Override
	public void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName) {

		// Initialize parameters for a custom content controller.
		CustomContentControllerParameters params = new CustomContentControllerParameters();
		
		// Set support members.
		params.mRemoteService = mRemoteService;
		params.mReportService = mReportService;
		params.mConfiguration = mConfiguration;

		// Set the slot params.
		params.mSlotName = slotName;
		params.mSlotType = LineItem.AdSlotType.CustomContent;
		params.mAppId = this.mAppId;
		params.mClientId = this.mClientId;
		params.mClientConfigurationOptions = mClientConfigOptions;
		
		// Set the delegate.
		params.delegate = delegate;
		
		// Custom content takes no ad service map or credit queue. The controller loads at once,
		// and this factory keeps no reference to it.
		CustomContentController controller = new CustomContentController(activity, params);
		controller.loadCustomContent();
	}
	
	/**
	 * A wrapper class for parameters to configure this DefaultAdFactory.
	 */
	static class DefaultAdFactoryParameters
	{
		/** The ad configuration instance. */
		AdConfiguration		mConfiguration;
		
		/** The map of ad services, one service for each ad type. */
		Map<String, AdService> mAdServices;
		
		/** The ad credit queue. */
		IncentivizedCreditQueue mIncentivizedCreditQueue;
		
		/** The ad local storage. */
		AdLocalStorage mLocalStorage;
		
		/** The ad remote service. */
		AdRemoteService mRemoteService;
		
		/** The ad report service. */
		AdReportService mReportService;
		
		/** The stand-in ad load service. */
		AdStandInLoadService mStandInLoadService;
		
		/** The configuration options. */
		ClientConfigOptions mClientConfigOptions;
		
		/** HandlerThread */
		HandlerThread mHandlerThread;
		
		/** The applicationId. */
		String mAppId;
		/** The client id. */
		int mClientId;		
	}
	
}
