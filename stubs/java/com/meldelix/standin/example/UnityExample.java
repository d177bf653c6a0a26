/*
 * Stand-in for a Unity game: the example that plays Unity's part against the SDK, for running here
 * (hosted by Robolectric through src/test/java/com/meldelix/standin/example/ExampleMain.java).
 */
package com.meldelix.standin.example;

import android.app.Activity;

import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityCustomContentDelegate;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.meldelix.sdk.mobileads.unity.UnityTargetingContext;
import com.meldelix.standin.server.AdEngineServer;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesInterstitial;
import com.unity3d.player.UnityPlayer;

import inapppurchase.meldelix.com.androidbillingpluginlibrary.GooglePlayBillingBridge;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Calls UnityHelper and GooglePlayBillingBridge from its own thread as a Unity game does. The
 * UnityPlayer stand-in prints each message Unity receives; this prints the steps between them.
 */
public class UnityExample {
    private static final String APP_ID = "example-app";
    private static final long WAIT_MS = 10000;

    /** The device's part, done by the host (Robolectric) where Android itself does not run here. */
    public interface Device {
        /** Opens the activity the SDK last started (null when none), as Android would. */
        Activity openStartedActivity() throws Exception;

        /** Takes an activity that finished itself through pause, stop and destroy, as Android would. */
        void endFinished(Activity activity) throws Exception;

        /** Lets time pass on the main looper (frames, timers), as it does on a device. */
        void passTime(long ms) throws Exception;
    }

    private static int sSeen;

    /** Runs the example on a thread of its own; UnityPlayer.currentActivity is the game's activity. */
    public static void run(final PrintStream out, final Device device) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        // A Unity game's scripts call plugins from Unity's own long-lived UnityMain thread. Here a
        // thread of that name lives for a single pass of play, and run blocks on join until it
        // ends. Any Throwable from play is kept in failure and rethrown on the caller's thread.
        Thread unity = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(out, device);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        }, "UnityMain");
        unity.start();
        unity.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void play(PrintStream out, Device device) throws Exception {
        final Activity activity = UnityPlayer.currentActivity;
        AdEngineServer server = new AdEngineServer(new File("stubs/inventory.json")).start();
        try {
            ApiCall.setDefaultURL(server.getBaseUrl());
            sSeen = UnityPlayer.messages.size();
            out.println("== ad engine and sign-in stand-in at " + server.getBaseUrl());

            out.println("== start");
            UnityTargetingContext targeting = new UnityTargetingContext();
            targeting.addParameter("user.level", 12);
            UnityHelper.start(activity, new AnonymousAuthorizationProvider(activity, APP_ID), APP_ID, 7,
                    targeting, new ClientConfigOptions());
            await(out, "OnSessionStartSuccess");
            out.println("isStarted=" + UnityHelper.isStarted() + " version=" + UnityHelper.version());

            out.println("== banner");
            BannerView banner = UnityHelper.createBannerView(activity, "banner");
            UnityHelper.setFrame(activity, banner, 0, 0, 320, 50);
            UnityHelper.showBannerAd(banner);
            out.println("device's part: a frame passes, which attaches the banner to the window");
            device.passTime(20);
            if (await(out, "OnBannerAdDisplayed") != null) {
                out.println("device's part: the 30 s rotation interval passes");
                device.passTime(30000);
                await(out, "OnBannerAdDisplayed");
            }
            UnityHelper.destroyBannerAd(banner);

            out.println("== interstitial (its first line item's image is missing, the next one shows)");
            InterstitialAd interstitial = UnityHelper.createInterstitialAd(activity, "interstitial");
            UnityHelper.precacheInterstitialAd(interstitial);
            if (await(out, "OnInterstitialAdLoaded") != null) {
                UnityHelper.showInterstitialAd(interstitial);
                Activity shown = device.openStartedActivity();
                await(out, "OnInterstitialAdDisplayed");
                out.println("device's part: the player closes the ad");
                close(device, shown);
                await(out, "OnInterstitialAdDismissed");
            }
            UnityHelper.destroyInterstitialAd(interstitial);

            out.println("== rewarded");
            RewardedAd rewarded = UnityHelper.createRewardedAd(activity, "rewarded");
            UnityHelper.precacheRewardedAd(rewarded);
            IncentivizedCredit credit = null;
            if (await(out, "OnRewardedAdLoaded") != null) {
                out.println("offer image " + UnityHelper.getOfferImageURL(rewarded) + ", reward "
                        + UnityHelper.getRewardValue(UnityHelper.getReward(rewarded)) + " "
                        + UnityHelper.getRewardType(UnityHelper.getReward(rewarded)));
                UnityHelper.didOfferAd(rewarded);
                UnityHelper.showRewardedAd(rewarded, activity);
                Activity shown = device.openStartedActivity();
                await(out, "OnRewardedAdDisplayed");
                out.println("device's part: Robolectric does not play video, so the example calls the"
                        + " video adapter's completion method as the player would at the video's end");
                completeVideo(rewarded);
                String available = await(out, "OnCreditAvailable");
                out.println("device's part: the player closes the ad");
                close(device, shown);
                await(out, "OnRewardedAdDismissed");
                if (available != null) {
                    credit = UnityHelper.getCreditFromMap(Integer.parseInt(available.split(":")[0]));
                }
            }

            out.println("== reward validation (the second claim of the same credit is refused)");
            if (credit != null) {
                UnityHelper.validateCredit(activity, credit);
                await(out, "OnValidationSuccess");
                UnityHelper.validateCredit(activity, credit);
                await(out, "OnValidationFailure");
                UnityHelper.notifyCreditProcessed(credit);
            }
            UnityHelper.destroyRewardedAd(rewarded);

            out.println("== custom content");
            UnityCustomContentDelegate loader = UnityHelper.createCustomContentLoader();
            UnityHelper.loadCustomContent(activity, loader, "customContent");
            String loaded = await(out, "OnCustomContentLoaded");
            if (loaded != null && loaded.split("\\|").length > 2) {
                String lineItemId = loaded.split("\\|")[2].split(":")[0];
                UnityHelper.trackDisplayedCustomContent(lineItemId);
                UnityHelper.trackAndHandleClickedCustomContent(lineItemId, server.getBaseUrl() + "/click?li=" + lineItemId);
                await(out, "OnHandledClick");
                UnityHelper.destroyCustomContent(lineItemId);
            }
            UnityHelper.destroyCustomContentLoader(loader);

            out.println("== billing (the Play Billing stand-in owns nothing and answers every purchase unpaid)");
            GooglePlayBillingBridge billing = new GooglePlayBillingBridge("BillingObserver", "no-key-stand-in",
                    "BillingObserver");
            billing.startServiceConnection();
            await(out, "Initialization");
            billing.getItemSkus("[\"coins_100\",\"vip_monthly\"]");
            await(out, "Products");
            billing.purchase("{\"product_id\":\"coins_100\"}", null, null);
            await(out, "Purchase");
            billing.destroy();

            UnityHelper.pause();
            out.println("== the stand-ins saw: " + server.callsTo("anonymousSignIn").size() + " sign-in, "
                    + server.callsTo("selectAds").size() + " selectAds, " + server.reports.size()
                    + " events reported, credits issued " + server.credits.size() + " / claimed "
                    + server.claimed.size() + "; MoPub consent calls " + PersonalInfoManager.sCalls
                    + ", AdMob npa bundles " + GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings.sNpaBundles);
        } finally {
            server.stop();
        }
    }

    /**
     * Waits for the next message to Unity whose method contains the text, and returns its
     * message (null after WAIT_MS, saying so).
     */
    private static String await(PrintStream out, String method) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (UnityPlayer.messages) {
                for (int i = sSeen; i < UnityPlayer.messages.size(); i++) {
                    String[] message = UnityPlayer.messages.get(i);
                    if (message[1].contains(method)) {
                        sSeen = i + 1;
                        return message[2];
                    }
                }
            }
            Thread.sleep(20);
        }
        out.println("(no " + method + " within " + WAIT_MS / 1000 + " s)");
        return null;
    }

    /** Closes a full-screen ad the way its close button does, on the main thread. */
    private static void close(Device device, final Activity shown) throws Exception {
        if (shown instanceof AdContainer) {
            UnityHelper.waitForRunOnUiThread(shown, new Callable<Object>() {
                @Override
                public Object call() {
                    ((AdContainer) shown).closeAd();
                    return null;
                }
            });
            device.endFinished(shown);
        }
    }

    /** Calls the shown video adapter's onVideoCompleted, as its player does at the video's end. */
    private static void completeVideo(Object controller) throws Exception {
        Field field = (Field) declared(controller.getClass(), "mCreativeAdapter", null);
        final Object adapter = field == null ? null : field.get(controller);
        final Method completed = adapter == null ? null
                : (Method) declared(adapter.getClass(), null, "onVideoCompleted");
        if (completed != null) {
            UnityHelper.waitForRunOnUiThread(UnityPlayer.currentActivity, new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return completed.invoke(adapter);
                }
            });
        }
    }

    /** The field or no-argument method of that name declared in the class or a superclass. */
    private static AccessibleObject declared(Class<?> type, String field, String method) {
        for (; type != null; type = type.getSuperclass()) {
            try {
                AccessibleObject member = field != null ? type.getDeclaredField(field) : type.getDeclaredMethod(method);
                member.setAccessible(true);
                return member;
            } catch (NoSuchFieldException | NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
