/*
 * Bridges a Unity game to the ads SDK through static methods that Unity calls from its own thread.
 * Most of them wrap their work in a Callable and block in waitForRunOnUiThread until it has run on
 * the Android UI thread, using the activity that start stores, so start has to run before them.
 * Each ad is created with a delegate that reports events to the Unity object named by
 * MeldelixMobileAdsObject. A banner is placed by wrapping it in a RelativeLayout that is added to
 * the activity's content. Rewards and custom content are kept in static tables keyed by hash code
 * or line item id; Unity receives only those keys and passes them back to look objects up, track
 * them or drop them.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Used only as a holder of static state and helpers; start creates one instance with new, and
 * later calls hand that instance to waitForRunOnUiThread as the activity whose UI thread runs
 * their work.
 */
public class UnityHelper extends UnityPlayerNativeActivity {
    /**
     * Environment names that setEnvironment matches exactly; any other string is treated the same
     * as PRODUCTION.
     */
    private static final String PRODUCTION = "production";
    private static final String STAGING = "staging";

    private static final String TAG = "UnityHelper";

    /**
     * Set by start and read by nearly every UI-thread call. Before start it is null, and
     * activity.runOnUiThread in waitForRunOnUiThread then throws outside its try block.
     */
    private static UnityHelper sSharedHelper;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage and delegate callback
     * built in this class.
     */
    private static String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";

    //A map from incentivized activity credit hashcodes to incentivized activity credit objects
    public static Hashtable<Integer, IncentivizedCredit> sCreditMap;
    //A map from rewarded activity reward hashcodes to reward objects
    public static Hashtable<Integer, IncentivizedReward> sRewardMap;

    //Delegate handed to MeldelixAdsManager on start
    public static UnityAdsDelegate adsDelegate;

    /**
     * Holds a strong reference to each custom content delegate from createCustomContentLoader
     * until destroyCustomContentLoader takes it out of the list.
     */
    public static ArrayList<CustomContentDelegate> customContentDelegateArrayList;

    /**
     * Maps a line item id to its CustomContent. addToCustomContentHashMapAndReturnMessage creates
     * and fills it, and the track and destroy methods look entries up by parsing the id string
     * Unity sends back.
     */
    public static Hashtable<Long, CustomContent> sCustomContentLineItemMap;

    /**
     * Runs the callable on the activity's UI thread and blocks the caller until it finishes, then
     * returns its result. On the UI thread itself, runOnUiThread runs the task at once, so get
     * does not deadlock. An exception thrown by the callable reaches get wrapped in an
     * ExecutionException. That exception, or an interrupt while waiting, is logged, and null is
     * returned instead of being passed to the caller.
     */
    public static <T> T waitForRunOnUiThread(Activity activity, Callable<T> callable) {
        FutureTask<T> futureTask = new FutureTask<T>(callable);
        activity.runOnUiThread(futureTask);

        try {
            // Blocks with no timeout, so the caller waits as long as the UI-thread work takes.
            return futureTask.get();
        } catch (Exception e) {
            Log.e(TAG, "There was an error waiting for future result.");
            e.printStackTrace();
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Setup Methods
    //////////////////////////////////////////////////////////////////////////////

    public static Activity getSharedHelper() {
        // Returns the helper that start created, or null before start has run.
        return sSharedHelper;
    }

    /**
     * Blocks until the manager has started on the UI thread. It passes the given activity, not
     * sSharedHelper, to waitForRunOnUiThread, because sSharedHelper is only assigned inside the
     * callable.
     */
    public static void start(final Activity context, final AnonymousAuthorizationProvider authProvider,
                             final String appId, final int platformId, final UnityTargetingContext targetingContext,
                             final ClientConfigOptions clientConfig)
    {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                // With a null context, auth provider or app id, nothing is set up: sSharedHelper
                // and adsDelegate stay as they were, and later calls depend on them.
                if (context == null || authProvider == null || appId == null) {
                    return null;
                }
                sSharedHelper = new UnityHelper();
                // The delegate is built before MeldelixAdsManager.start because start takes it. It
                // reports to the Unity object named by MeldelixMobileAdsObject.
                adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);
                MeldelixAdsManager.start(context, authProvider, appId, platformId, adsDelegate, clientConfig);

                // Runs only after MeldelixAdsManager.start has returned. If targetingContext is
                // null, the exception thrown here is caught and logged by waitForRunOnUiThread.
                targetingContext.addParametersToManager();
                return null;
            }
        };

        waitForRunOnUiThread(context, callable);
    }

    /**
     * Reuses the adsDelegate created by start, so it has to be called after start.
     */
    public static void startStandInAdLoad(final Activity context) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if (context == null) {
                    return null;
                }

                MeldelixAdsManager.startStandInAdLoad(context, adsDelegate);
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Lifecycle Methods
    //////////////////////////////////////////////////////////////////////////////

    public static void pause() {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                MeldelixAdsManager.pause();
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void resume() {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                MeldelixAdsManager.resume();
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Both status queries read the manager straight from the calling thread, without a trip to the
     * UI thread.
     */
    public static boolean isStarted() {
        return MeldelixAdsManager.wasStarted();
    }

    public static boolean isPaused() {
        return MeldelixAdsManager.isPaused();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Other Meldelix Ads Methods
    //////////////////////////////////////////////////////////////////////////////

    public static void notifyCreditProcessed(IncentivizedCredit credit){
        // A null credit is ignored and the manager is not told.
        if(credit != null){
            MeldelixAdsManager.onProcessedCredit(credit);
        }
    }

    /**
     * Chooses which plugin name AdEngineMethodCall uses. For example, "staging" selects
     * "adEngine-staging", while "production" or any other value such as "qa" selects "adEngine". A
     * switch on a null string throws NullPointerException.
     */
    public static void setEnvironment(String env) {
        switch (env) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION:
            default:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
        }
    }

    public static String version() {
        return MeldelixAdsManager.version();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Banner Methods
    //////////////////////////////////////////////////////////////////////////////

    public static BannerView createBannerView(final Context context, final String slotName) {
        Callable<BannerView> callable = new Callable<BannerView>() {
            @Override
            public BannerView call() {
                BannerView bannerView = MeldelixAdsManager.createBannerView((Activity) context, slotName);
                bannerView.setDelegate(new UnityBannerAdDelegate(bannerView, MeldelixMobileAdsObject));

                // Start invisible; it is made visible when the banner is shown.
                bannerView.setVisibility(View.INVISIBLE);
                return bannerView;
            }
        };
        return waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Returns the banner's wrapper only when its direct parent is a RelativeLayout, the kind
     * setupView creates; any other parent, or none, gives null.
     */
    private static RelativeLayout getBannerParent(BannerView nativeBanner) {
        ViewParent parent = nativeBanner.getParent();
        if (parent != null && parent instanceof RelativeLayout) {
            return (RelativeLayout) parent;
        } else {
            return null;
        }
    }

    /**
     * Moves and resizes the whole wrapper, not the banner inside it, by replacing the wrapper's
     * layout params. These are FrameLayout params with left and top margins, matching the kind
     * setupView adds it with.
     */
    private static void setFrameInternal(BannerView bannerView, int x, int y, int width, int height) {
        RelativeLayout parent = getBannerParent(bannerView);
        if (parent != null) {
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(width, height);
            bannerParams.setMargins(x, y, 0, 0);
            parent.setLayoutParams(bannerParams);
        }
    }

    /**
     * Puts the banner in a RelativeLayout and adds that to the activity with addContentView,
     * placed by left and top margins. An old wrapper is first emptied and detached from its
     * parent, so the same wrapper is never added twice.
     */
    private static void setupView(Context context, BannerView bannerView, int x, int y, int width, int height) {
        RelativeLayout bannerParent = getBannerParent(bannerView);
        if (bannerParent == null) {
            bannerParent = new RelativeLayout(context);
        } else {
            bannerParent.removeAllViews();
            ViewParent rootParent = bannerParent.getParent();
            if (rootParent instanceof ViewGroup) {
                ViewGroup nativeParent = (ViewGroup) rootParent;
                nativeParent.removeView(bannerParent);
            }
        }

        bannerParent.addView(bannerView);

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(width, height);
        bannerParams.setMargins(x, y, 0, 0);
        ((Activity) context).addContentView(bannerParent, bannerParams);

        // Keep the visibility of the parent in line with the banner
        bannerParent.setVisibility(bannerView.getVisibility());
    }

    /**
     * The first call builds the wrapper through setupView; later calls only move and resize it
     * through setFrameInternal. For example, setFrame(ctx, banner, 10, 20, 320, 50) first adds a
     * 320 by 50 wrapper 10 px from the left and 20 px from the top, and a second call with x 0
     * just shifts it.
     */
    public static void setFrame(final Context context, final BannerView bannerView, final int x, final int y,
                                final int width, final int height) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if (getBannerParent(bannerView) != null) {
                    setFrameInternal(bannerView, x, y, width, height);
                } else {
                    setupView(context, bannerView, x, y, width, height);
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Shows the banner only after setFrame has wrapped it. Before that the call does nothing, and
     * onViewShown is not called either.
     */
    public static void showBannerAd(final BannerView bannerView) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if(bannerView != null){
                    RelativeLayout parentView = getBannerParent(bannerView);
                    if (parentView != null) {
                        // The wrapper is set visible as well as the banner, since hide sets it
                        // GONE and setupView copies the INVISIBLE state the banner starts with.
                        parentView.setVisibility(View.VISIBLE);
                        bannerView.setVisibility(View.VISIBLE);
                        // Notify the banner ad object manually that its view was shown.
                        bannerView.onViewShown();
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void hide(final BannerView bannerView) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if(bannerView != null){
                    // Notify the banner ad object manually that its view was hidden.
                    bannerView.onViewHidden();

                    RelativeLayout parentView = getBannerParent(bannerView);
                    // GONE, unlike INVISIBLE, also frees the wrapper's layout space. The banner
                    // keeps its own visibility, so showBannerAd must set both views again.
                    // Before setFrame there is no wrapper, and the banner, created INVISIBLE,
                    // has nothing more to hide.
                    if (parentView != null) {
                        parentView.setVisibility(View.GONE);
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Destroys the banner, then empties its wrapper and detaches the wrapper from its parent view.
     * A banner that was never passed to setFrame is only destroyed.
     */
    public static void destroyBannerAd(final BannerView bannerView) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if (bannerView != null) {
                    bannerView.destroy();
                    RelativeLayout parentView = getBannerParent(bannerView);
                    if(parentView != null) {
                        parentView.removeAllViews();
                        ViewParent rootParent = parentView.getParent();
                        if (rootParent instanceof ViewGroup) {
                            ViewGroup nativeParent = (ViewGroup) rootParent;
                            nativeParent.removeView(parentView);
                        }
                    }
                }
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, callable);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Interstitial Methods
    //////////////////////////////////////////////////////////////////////////////

    public static InterstitialAd createInterstitialAd(Context context, String slotName) {
        InterstitialAd interstitialAd = null;
        if (slotName != null) {

            interstitialAd = MeldelixAdsManager.createInterstitialAd((Activity)context, slotName);
            interstitialAd.setDelegate(new UnityInterstitialAdDelegate(interstitialAd, MeldelixMobileAdsObject));
        }
        return interstitialAd;
    }

    public static void precacheInterstitialAd(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.precache();
        }
    }

    public static boolean isInterstitialAdAvailable(InterstitialAd interstitialAd) {
        // False for a null ad; otherwise it reports whether the ad has loaded.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * The null check outside the callable skips the UI-thread round trip when there is no ad.
     */
    public static void showInterstitialAd(final InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            Callable callable = new Callable() {
                @Override
                public Object call() {
                    if (interstitialAd != null) {
                        interstitialAd.show();
                    }
                    return null;
                }
            };
            waitForRunOnUiThread(sSharedHelper, callable);
        }
    }

    public static void destroyInterstitialAd(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * Gives the ad's offer image URL, or null when the ad is null.
     */
    public static String getOfferImageURL(InterstitialAd interstitialAd) {
        return interstitialAd != null ? interstitialAd.offerImageUrl() : null;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Prestitial Methods
    //////////////////////////////////////////////////////////////////////////////

    public static PrestitialAd createPrestitialAd(Context context, String slotName) {
        PrestitialAd prestitialAd = null;
        if (slotName != null) {
            prestitialAd = MeldelixAdsManager.createPrestitialAd((Activity)context, slotName);
            prestitialAd.setDelegate(new UnityPrestitialAdDelegate(prestitialAd, MeldelixMobileAdsObject));
        }
        return prestitialAd;
    }

    public static void precachePrestitialAd(PrestitialAd prestitialAd) {
        if (prestitialAd != null) {
            prestitialAd.precache();
        }
    }

    public static boolean isPrestitialAdAvailable(PrestitialAd prestitialAd) {
        return prestitialAd != null && prestitialAd.isLoaded();
    }

    /**
     * Unlike showInterstitialAd, the UI-thread round trip happens even for a null ad; the null
     * check is inside the callable.
     */
    public static void showIfAvailable(final PrestitialAd prestitialAd) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if (prestitialAd != null) {
                    prestitialAd.showIfAvailable();
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void destroyPrestitialAd(PrestitialAd prestitialAd) {
        if (prestitialAd != null) {
            prestitialAd.destroy();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Rewarded Methods
    //////////////////////////////////////////////////////////////////////////////

    public static RewardedAd createRewardedAd(Context context, String slotName) {
        RewardedAd rewardedAd = null;
        if (slotName != null) {
            rewardedAd = MeldelixAdsManager.createRewardedAd(context, slotName);
            rewardedAd.setDelegate(new UnityRewardedAdDelegate(rewardedAd, MeldelixMobileAdsObject));
        }
        return rewardedAd;
    }

    public static void precacheRewardedAd(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            rewardedAd.precache();
        }
    }

    public static boolean isAvailable (RewardedAd rewardedAd) {
        // Asks the ad for isAvailable, not isLoaded as the other ad kinds do, and gives false for
        // a null ad.
        return rewardedAd != null ? rewardedAd.isAvailable() : false;
    }

    /**
     * The ad is shown from the activity passed in, while the UI thread used is still the one
     * reached through sSharedHelper.
     */
    public static void showRewardedAd (final RewardedAd rewardedAd, final Activity activity) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                if (rewardedAd != null) {
                    rewardedAd.show(activity);
                }
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void destroyRewardedAd(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
    }

    public static String getOfferImageURL(RewardedAd rewardedAd) {
        return rewardedAd != null ? rewardedAd.offerImageUrl() : null;
    }


    /**
     * Both offer notices forward to the ad as is; the argument must be non-null.
     */
    public static void didOfferAd(RewardedAd rewardedAd){
        rewardedAd.didOfferAd();
    }

    public static void didNotOfferAd(RewardedAd rewardedAd){
        rewardedAd.didNotOfferAd();
    }

    /**
     * These accessors let Unity read a reward's fields one at a time, each giving null when its
     * argument is null.
     */
    public static IncentivizedReward getReward(RewardedAd rewardedAd){
        return rewardedAd != null ? rewardedAd.reward() : null;
    }

    public static String getValidity(IncentivizedReward reward){
        return reward != null ? reward.getValidity() : null;
    }

    public static String getValiditySignature(IncentivizedReward reward){
        return reward != null ? reward.getValiditySignature() : null;
    }

    public static String getRewardType(IncentivizedReward reward){
        return reward != null ? reward.getType() : null;
    }

    public static String getRewardValue(IncentivizedReward reward){
        return reward != null ? reward.getValue() : null;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Incentivized Methods
    //////////////////////////////////////////////////////////////////////////////

    public static void validateCredit(final Context context, final IncentivizedCredit credit){
        if (credit == null) {
            Log.e(TAG, "Failed to invoke completeActivity() since credit is null");
            return;
        }

        MeldelixAdsManager.completeActivity((Activity)context, credit, new CompleteActivityListener(){
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                // A reward with no value or no type is dropped without any message to Unity.
                if(credit == null || reward == null || reward.getValue() == null || reward.getType() == null){
                    return;
                }
                int creditHashCode = credit.hashCode();
                int rewardHashCode = reward.hashCode();
                if(sRewardMap == null){
                    sRewardMap = new Hashtable<>();
                }
                // Storing the reward by its hash code lets Unity fetch it later with
                // getRewardFromMap. A second reward with the same hash code replaces the first
                // one.
                sRewardMap.put(rewardHashCode, reward);

                // The message is "creditHash,rewardHash", for example "12345,67890".
                // UnitySendMessage calls OnValidationSuccess on the Unity object named by
                // MeldelixMobileAdsObject.
                String stringMessage = String.valueOf(creditHashCode) + "," + String.valueOf(rewardHashCode);
                Log.i(TAG, "completeActivity successful with credit.hash=" +  creditHashCode);
                UnityPlayer.UnitySendMessage(MeldelixMobileAdsObject, "OnValidationSuccess", stringMessage);
            }

            @Override
            public void onCompleteActivityFailure(String failureCode, String message) {
                // The failure message is "creditHash,failureCode-message", for example
                // "12345,E1-timeout" for failure code "E1" and message "timeout".
                String stringMessage = String.valueOf(credit.hashCode());
                Log.e(TAG, "completeActivity Failed. credit.hash:" + stringMessage + " Error: [" + failureCode + "-" + message + "]");
                stringMessage += "," + failureCode + "-" + message;
                UnityPlayer.UnitySendMessage(MeldelixMobileAdsObject, "OnValidationFailure", stringMessage);
            }
        });
    }

    /**
     * Looks up by the hash code Unity received in a message. It gives null if the map was never
     * created or has no such key.
     */
    public static IncentivizedCredit getCreditFromMap(int incentivizedCreditHashCode){
        return sCreditMap != null ? sCreditMap.get(incentivizedCreditHashCode) : null;
    }

    public static IncentivizedReward getRewardFromMap(int incentivizedRewardHashCode){
        return sRewardMap != null ? sRewardMap.get(incentivizedRewardHashCode) : null;
    }

    /**
     * Removes the credit only if the exact object is stored as a value, found by a linear equals
     * scan; the entry at its hash code is then removed.
     */
    public static void destroyCredit(IncentivizedCredit incentivizedCredit){
        //Remove credit from map if credit exists
        if(sCreditMap != null && sCreditMap.containsValue(incentivizedCredit)){
            int creditHashCode = incentivizedCredit.hashCode();
            sCreditMap.remove(creditHashCode);
        }
    }

    /**
     * Same rule as destroyCredit, applied to sRewardMap.
     */
    public static void destroyReward(IncentivizedReward incentivizedReward){
        //Remove reward from map if reward exists
        if(sRewardMap != null && sRewardMap.containsValue(incentivizedReward)){
            int rewardHashCode = incentivizedReward.hashCode();
            sRewardMap.remove(rewardHashCode);
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    // Custom Content Methods
    //////////////////////////////////////////////////////////////////////////////

    public static UnityCustomContentDelegate createCustomContentLoader() {
        Callable<UnityCustomContentDelegate> customContentDelegateCallable = new Callable<UnityCustomContentDelegate>(){
            @Override
            public UnityCustomContentDelegate call() {
                if(customContentDelegateArrayList == null){
                    customContentDelegateArrayList = new ArrayList<>();
                }
                UnityCustomContentDelegate customContentDelegate = new UnityCustomContentDelegate(MeldelixMobileAdsObject);
                customContentDelegateArrayList.add(customContentDelegate);
                AdLog.d(TAG, "custom content delegate created");
                return customContentDelegate;
            }
        };
        return waitForRunOnUiThread(sSharedHelper, customContentDelegateCallable);
    }

    /**
     * Starts a load for the slot through the given delegate, which reports results to the Unity
     * object. The context has to be an Activity.
     */
    public static void loadCustomContent(final Context context, final UnityCustomContentDelegate customContentDelegate, final String slotName) {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() {
                MeldelixAdsManager.loadCustomContent((Activity)context, customContentDelegate, slotName);
                AdLog.d(TAG, "load custom content called");
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void trackFailedToDisplayCustomContent(final String lineItemId, final String contentUrl) {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() {
                // Long.parseLong throws NumberFormatException for an id that is not a number. That
                // exception, and any other exception here, ends in the catch in
                // waitForRunOnUiThread and is logged. An unknown line item id only logs.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (customContent != null) {
                    customContent.trackFailedToDisplay(AdEvent.FailedAdCause.DisplayFailed, contentUrl);
                    AdLog.d(TAG, "custom content track failed to display called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Uses the same id lookup as trackFailedToDisplayCustomContent, so a bad id or a map that is
     * not yet filled is only logged.
     */
    public static void trackDisplayedCustomContent(final String lineItemId) {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() {
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (customContent != null) {
                    customContent.trackDisplayed();
                    AdLog.d(TAG, "custom content track displayed called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

   public static void trackAndHandleClickedCustomContent(final String lineItemId, final String contentUrl) {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() {
                // Calls trackAndHandleClicked with the content URL; trackClickedCustomContent
                // below calls trackClicked instead.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (customContent != null) {
                    customContent.trackAndHandleClicked(contentUrl);
                    AdLog.d(TAG, "custom content tracked and handled");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void trackClickedCustomContent(final String lineItemId, final String urlOfWebView) {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() {
                // A non-numeric id or a null map makes the callable throw, and the exception is
                // logged by waitForRunOnUiThread.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (customContent != null) {
                    customContent.trackClicked(urlOfWebView);
                    AdLog.d(TAG, "custom content track clicked");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * A null delegate, or one that is not in the list, leaves the list unchanged.
     */
    public static void destroyCustomContentLoader(final UnityCustomContentDelegate customContentDelegate) {
        Callable callable = new Callable() {
            @Override
            public Object call() {
                // Remove the customContentDelegate and release it for GC
                if(customContentDelegate != null){
                    if(customContentDelegateArrayList != null){
                        customContentDelegateArrayList.remove(customContentDelegate);
                    }
                    AdLog.d(TAG, "Custom Content delegate was removed from delegate arraylist, should be GC'd");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Runs on the caller's thread. It stores each item by line item id, where a repeated id
     * replaces the earlier item, and builds the message Unity parses. The message holds one entry
     * per item, "lineItemId:slotName:base64Json", joined by "|", for example
     * "42:top:<b64>|43:feed:<b64>". An empty list gives an empty string.
     */
    public static String addToCustomContentHashMapAndReturnMessage(List<CustomContent> customContentList){
        StringBuilder customContentDataStringBuilder = new StringBuilder();
        if(sCustomContentLineItemMap == null){
            sCustomContentLineItemMap = new Hashtable<>();
        }

        for(CustomContent customContent : customContentList){
            sCustomContentLineItemMap.put(customContent.getLineItemID(), customContent);
            byte[] encodedBytes = null;
            try {
                // The JSON payload is encoded as UTF-8 and then Base64 with the DEFAULT flag, so
                // the ':' and '|' separators never appear inside the payload.
                encodedBytes = Base64.encode(customContent.getJsonPayload().toString().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                AdLog.e(TAG,"Base64 encoding JSON payload failed due to Unsupported Encoding Exception");
            }

            // Only the first entry is written without a leading "|", so separators appear between
            // entries and never at the start.
            if(customContentDataStringBuilder.length() == 0){
                customContentDataStringBuilder.append(customContent.getLineItemID() + ":" + customContent.getAdSlotName() + ":" + new String(encodedBytes));
            } else{
                customContentDataStringBuilder.append("|" + customContent.getLineItemID() + ":" + customContent.getAdSlotName() + ":" + new String(encodedBytes));
            }
        }

        return customContentDataStringBuilder.toString();
    }

    /**
     * Removes the entry for the parsed id; an unknown id changes nothing. A non-numeric id, or a
     * map that does not yet exist, throws inside the callable, and the exception is logged.
     */
    public static void destroyCustomContent(final String lineItemId) {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() {
                sCustomContentLineItemMap.remove(Long.parseLong(lineItemId));
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Other Methods
    //////////////////////////////////////////////////////////////////////////////

    public static void enableLog(boolean enabled) {
        AdLog.setEnabled(enabled);
    }

    public static void enableMemoryLog(boolean enabled) {
        AdLog.setMemoryLogEnabled(enabled);
    }

    public static void enableMemoryThreshold(boolean enabled){
        MeldelixAdsManager.setMemoryThresholdEnabled(enabled);
    }

    public static void setMemoryThresholdValue(long memoryThreshold){
        MeldelixAdsManager.setMemoryThreshold(memoryThreshold);
    }



}
