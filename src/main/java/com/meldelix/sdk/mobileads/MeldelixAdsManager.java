package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.resource.ZAPConstants;

/**
 * The static entry point of the SDK. start builds the services and the ad factory once; every
 * other member works through that factory, so they must not be called before start.
 */
public class MeldelixAdsManager {

    /** Whether memory stats are gathered and reported around precache and show. */
    public static boolean memoryFeatureEnabled = false;

    /** Whether a banner cancels its pending creative loads when asked to. */
    public static boolean mopubBannerCancelBehavior = false;

    /** The ad factory, null until start. */
    private static AdFactory sAdFactory;

    /** The report service, kept for makeTrackCall. */
    private static AdReportService sReportService;

    /** The memory threshold handed to the memory checks. */
    private static long sMemoryThreshold = 0;

    /** Whether an ad is refused when memory is over the threshold. */
    private static boolean sMemoryThresholdEnabled = false;

    /**
     * Creates the services and the ad factory and starts them. Only the first call has an effect;
     * the factory can be started once.
     *
     * @param context The activity (or any context) of the game.
     * @param authProvider Gets the anonymous session; it tells the delegate how the session start went.
     * @param appId The application id.
     * @param platformId The client id sent with ad engine calls.
     * @param delegate The delegate for session, credit and mediator callbacks.
     * @param configOptions The configuration options, or null.
     */
    public static void start(Context context, AnonymousAuthorizationProvider authProvider, String appId,
                             int platformId, AdsDelegate delegate, ClientConfigOptions configOptions) {
        if (sAdFactory != null) {
            return;
        }
        ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();
        Context applicationContext = context.getApplicationContext();
        PrivacyConsent.getInstance().init(applicationContext);

        AdConfiguration configuration = new DefaultAdConfiguration();
        AdLocalStorage localStorage = new DefaultAdLocalStorage(configuration);
        AdRemoteService remoteService = new DefaultAdRemoteService(authProvider, configuration, platformId, null);
        AdReportService reportService = new DefaultAdReportService(localStorage, remoteService);
        remoteService.setReportService(reportService);

        DefaultAdFactory.DefaultAdFactoryParameters params = new DefaultAdFactory.DefaultAdFactoryParameters();
        params.mConfiguration = configuration;
        params.mLocalStorage = localStorage;
        params.mRemoteService = remoteService;
        params.mReportService = reportService;
        params.mIncentivizedCreditQueue = new DefaultIncentivizedCreditQueue();
        params.mStandInLoadService = new DefaultAdStandInLoadService(remoteService, configuration);
        params.mClientConfigOptions = configOptions;
        params.mHandlerThread = new HandlerThread("MeldelixAdsHandlerThread");
        params.mAppId = appId;
        params.mClientId = platformId;

        sReportService = reportService;
        sAdFactory = new DefaultAdFactory(params);

        authProvider.setAdsDelegate(delegate);
        sAdFactory.start(applicationContext, delegate, configOptions);

        MeldelixMoPubMediator.getInstance().initialize(applicationContext, null, delegate);
        MeldelixMediationSettingsManager.getInstance().initialize(applicationContext);
    }

    public static boolean wasStarted() {
        return sAdFactory != null;
    }

    public static boolean isPaused() {
        return sAdFactory != null && sAdFactory.isPaused();
    }

    public static void pause() {
        if (sAdFactory != null) {
            sAdFactory.pause();
        }
    }

    public static void resume() {
        if (sAdFactory != null) {
            sAdFactory.resume();
        }
    }

    public static String version() {
        return ZAPConstants.ClientVersion;
    }

    /**
     * Adds a context parameter sent with every ad request.
     */
    public static void addGlobalContextParameter(String key, AdTargetingValue value) {
        sAdFactory.addGlobalContextParameter(key, value);
    }

    public static BannerView createBannerView(Activity activity, String slotName) {
        return sAdFactory.createBannerView(activity, slotName);
    }

    public static InterstitialAd createInterstitialAd(Activity activity, String slotName) {
        return sAdFactory.createInterstitialAd(activity, slotName);
    }

    public static PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        return sAdFactory.createPrestitialAd(activity, slotName);
    }

    public static RewardedAd createRewardedAd(Context context, String slotName) {
        return sAdFactory.createRewardedAd(context, slotName);
    }

    /**
     * Validates the credit with the ad engine; the listener hears the reward or the failure.
     */
    public static void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener) {
        sAdFactory.completeActivity(context, credit, listener);
    }

    public static void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName) {
        sAdFactory.loadCustomContent(activity, delegate, slotName);
    }

    /**
     * Tells the credit queue that the game has processed the credit.
     */
    public static void onProcessedCredit(IncentivizedCredit credit) {
        sAdFactory.getIncentivizedCreditQueue().onProcessedCredit(credit);
    }

    public static void startStandInAdLoad(Context context, AdsDelegate delegate) {
        sAdFactory.startStandInAdLoad(context.getApplicationContext(), delegate);
    }

    public static long getMemoryThreshold() {
        return sMemoryThreshold;
    }

    public static void setMemoryThreshold(long memoryThreshold) {
        sMemoryThreshold = memoryThreshold;
    }

    public static boolean isMemoryThresholdEnabled() {
        return sMemoryThresholdEnabled;
    }

    /**
     * Turns the memory threshold on or off, and with it the memory stats it is checked against.
     */
    public static void setMemoryThresholdEnabled(boolean enabled) {
        sMemoryThresholdEnabled = enabled;
        memoryFeatureEnabled = enabled;
    }

    /**
     * Reports the values as one track event.
     */
    public static void makeTrackCall(String... values) {
        if (sReportService != null) {
            sReportService.reportTrackCall(values);
        }
    }
}
