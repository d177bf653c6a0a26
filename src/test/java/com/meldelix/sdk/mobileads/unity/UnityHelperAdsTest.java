/*
 * Drives UnityHelper's ad entry points end to end against UnityTestRig's local ad server. setUp
 * starts a session and waits for it. Each test then acts through UnityHelper and awaits the named
 * messages UnityHelper sends toward Unity. Activities the code asks to start are built here from
 * the recorded intent. In INSTRUMENTATION_TEST looper mode the test body runs off the main thread,
 * so view and activity work is wrapped in UnityTestRig.onMain.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDebug;

/** Banner, interstitial, prestitial, rewarded, credit validation and the memory threshold through UnityHelper. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHelperAdsTest {
    /**
     * Built new for every test: setUp creates it and waits for the session, and tearDown releases
     * it.
     */
    private UnityTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new UnityTestRig();
        rig.startAndAwaitSession();
    }

    @After
    public void tearDown() throws Exception {
        rig.tearDown();
    }

    /** Robolectric does not start activities: builds the InterstitialActivity the code asked for. */
    private ActivityController<InterstitialActivity> buildStartedInterstitial() throws Exception {
        // nextStartedActivity gives the next intent the code passed to startActivity, so the
        // target class is checked before the activity is built.
        final Intent intent = rig.nextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with that intent on the main
        // thread.
        return UnityTestRig.onMain(() -> Robolectric.buildActivity(InterstitialActivity.class, intent).setup());
    }

    /** The user presses back; a finished activity goes through its end of life as on a device. */
    private static void pressBack(final ActivityController<InterstitialActivity> controller) throws Exception {
        UnityTestRig.onMain(() -> {
            controller.get().onBackPressed();
            // Only a finishing activity goes through pause, stop and destroy; a back press that
            // opens a dialog instead leaves it running.
            if (controller.get().isFinishing()) controller.pause().stop().destroy();
            return null;
        });
    }

    /**
     * Depth-first with the parent checked before its children; returns the first view of the type,
     * or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void bannerShowsAnImageAndAClickOpensTheBrowser() throws Exception {
        final BannerView banner = UnityHelper.createBannerView(rig.activity, "banner");
        UnityHelper.setFrame(rig.activity, banner, 0, 100, 320, 50);
        UnityHelper.showBannerAd(banner);
        UnityTestRig.await("OnBannerAdDisplayed");

        // The click goes to the banner's image view and leads to a browser intent whose URL ends
        // with the line item id 101 as a query.
        UnityTestRig.onMain(() -> find(banner, ImageView.class).performClick());
        UnityTestRig.await("OnBannerAdClicked");
        Intent browser = rig.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/click?li=101"));

        UnityHelper.hide(banner);
        // hide makes the banner's parent container GONE, not the banner itself, and destroy then
        // detaches the banner from that parent.
        assertEquals(View.GONE, ((View) banner.getParent()).getVisibility());
        UnityHelper.destroyBannerAd(banner);
        assertNull(banner.getParent());

        // A slot with no inventory on the server ends in OnBannerAdFailedToDisplay.
        BannerView empty = UnityHelper.createBannerView(rig.activity, "noSuchSlot");
        UnityHelper.setFrame(rig.activity, empty, 0, 0, 320, 50);
        UnityHelper.showBannerAd(empty);
        UnityTestRig.await("OnBannerAdFailedToDisplay");
    }

    @Test
    public void interstitialFallsBackLoadsShowsAndDismisses() throws Exception {
        InterstitialAd ad = UnityHelper.createInterstitialAd(rig.activity, "interstitial");
        // precache loads without showing, and availability is checked only after
        // OnInterstitialAdLoaded arrives.
        UnityHelper.precacheInterstitialAd(ad);
        UnityTestRig.await("OnInterstitialAdLoaded");
        assertTrue(UnityHelper.isInterstitialAdAvailable(ad));
        // The first line item's image is missing; the second one loaded.
        assertTrue(rig.server.gets.contains("/creatives/missing.png"));
        assertTrue(UnityHelper.getOfferImageURL(ad).endsWith("/creatives/banner.png"));

        UnityHelper.showInterstitialAd(ad);
        // showInterstitialAd only asks for the activity; the displayed message comes once the
        // activity has been built here.
        ActivityController<InterstitialActivity> shown = buildStartedInterstitial();
        UnityTestRig.await("OnInterstitialAdDisplayed");
        assertNotNull(find(shown.get().getWindow().getDecorView(), ImageView.class));

        // Backing out finishes the activity and brings the dismissed message, and only then is the
        // ad destroyed.
        pressBack(shown);
        UnityTestRig.await("OnInterstitialAdDismissed");
        UnityHelper.destroyInterstitialAd(ad);
    }

    @Test
    public void prestitialShowsWhenLoadedAndIsSkippedWithoutAd() throws Exception {
        PrestitialAd none = UnityHelper.createPrestitialAd(rig.activity, "noSuchSlot");
        // With nothing loaded, showIfAvailable reports a skip and starts no activity, so
        // nextStartedActivity gives null.
        UnityHelper.showIfAvailable(none);
        UnityTestRig.await("OnPrestitialAdSkipped");
        assertNull(rig.nextStartedActivity());

        PrestitialAd ad = UnityHelper.createPrestitialAd(rig.activity, "prestitial");
        UnityHelper.precachePrestitialAd(ad);
        UnityTestRig.await("OnPrestitialAdLoaded");
        assertTrue(UnityHelper.isPrestitialAdAvailable(ad));
        UnityHelper.showIfAvailable(ad);
        buildStartedInterstitial();
        UnityTestRig.await("OnPrestitialAdDisplayed");
        UnityHelper.destroyPrestitialAd(ad);
    }

    @Test
    public void failedLoadIsPrecachedAgainOnceTheSlotIsFilled() throws Exception {
        // The "later" slots have no inventory at first, so both precaches fail.
        InterstitialAd interstitial = UnityHelper.createInterstitialAd(rig.activity, "laterInterstitial");
        RewardedAd rewarded = UnityHelper.createRewardedAd(rig.activity, "laterRewarded");
        UnityHelper.precacheInterstitialAd(interstitial);
        UnityHelper.precacheRewardedAd(rewarded);
        UnityTestRig.await("OnInterstitialAdFailedToLoad");
        UnityTestRig.await("OnRewardedAdFailedToLoad");

        // Copying the filled slots under the later names fills them on the server for the requests
        // that follow.
        JSONObject slots = rig.server.inventory.getJSONObject("slots");
        slots.put("laterInterstitial", slots.get("interstitial"));
        slots.put("laterRewarded", slots.get("rewarded"));
        // The rewarded ad resets from FAILED on the first call and loads on the next.
        UnityHelper.precacheInterstitialAd(interstitial);
        UnityHelper.precacheRewardedAd(rewarded);
        UnityHelper.precacheRewardedAd(rewarded);
        UnityTestRig.await("OnInterstitialAdLoaded");
        UnityTestRig.await("OnRewardedAdLoaded");
        assertTrue(UnityHelper.isInterstitialAdAvailable(interstitial));
        assertTrue(UnityHelper.isAvailable(rewarded));
    }

    /** Loads and shows the rewarded video, plays it to its end and closes it. */
    private RewardedAd watchRewardedVideo() throws Exception {
        return watchRewardedVideo(true);
    }

    /**
     * toItsEnd chooses between playing to the end, which gives credit, and closing early through
     * the confirm dialog, which gives none.
     */
    private RewardedAd watchRewardedVideo(boolean toItsEnd) throws Exception {
        RewardedAd ad = UnityHelper.createRewardedAd(rig.activity, "rewarded");
        UnityHelper.precacheRewardedAd(ad);
        UnityTestRig.await("OnRewardedAdLoaded");
        assertTrue(UnityHelper.isAvailable(ad));
        assertTrue(UnityHelper.getOfferImageURL(ad).endsWith("/creatives/banner.png"));
        IncentivizedReward reward = UnityHelper.getReward(ad);
        assertEquals("coins", UnityHelper.getRewardType(reward));
        assertEquals("10", UnityHelper.getRewardValue(reward));
        assertNotNull(UnityHelper.getValiditySignature(reward));
        UnityHelper.didOfferAd(ad);
        UnityHelper.showRewardedAd(ad, rig.activity);
        final ActivityController<InterstitialActivity> shown = buildStartedInterstitial();
        UnityTestRig.await("OnRewardedAdDisplayed");
        if (!toItsEnd) {
            // Closed early: the confirm dialog's stop button gives up the reward.
            pressBack(shown);
            UnityTestRig.onMain(() -> {
                // The back press opens a confirm dialog instead of finishing; its positive button
                // stops the video, and only then is the activity finishing and taken down.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                if (shown.get().isFinishing()) shown.pause().stop().destroy();
                return null;
            });
            return ad;
        }

        // Robolectric plays no video: its shadow ends it.
        UnityTestRig.onMain(() -> {
            VideoView video = find(shown.get().getWindow().getDecorView(), VideoView.class);
            // Calling the VideoView's completion listener directly ends playback, and the credit
            // message follows.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            return null;
        });
        UnityTestRig.await("OnCreditAvailable");
        pressBack(shown);
        return ad;
    }

    @Test
    public void rewardedVideoGivesCreditAtItsEnd() throws Exception {
        RewardedAd ad = watchRewardedVideo();
        // This relies on await returning a message that has already arrived, since
        // watchRewardedVideo awaited it first. The credit message has six ':' fields, and the
        // third is a key in the server's credit map.
        String[] credit = UnityTestRig.await("OnCreditAvailable").split(":");
        assertEquals(6, credit.length);
        assertTrue(rig.server.credits.containsKey(credit[2]));
        // The dismissal message ends in ":1" once credit was given, and in ":0" in the early-close
        // test.
        assertTrue(UnityTestRig.await("OnRewardedAdDismissed").endsWith(":1"));
        UnityHelper.destroyRewardedAd(ad);
    }

    @Test
    public void rewardedClosedEarlyAfterTheConfirmDialogGivesNoCredit() throws Exception {
        watchRewardedVideo(false);
        assertTrue(UnityTestRig.await("OnRewardedAdDismissed").endsWith(":0"));
        // received tells whether a message of that name has arrived at all.
        assertFalse(UnityTestRig.received("OnCreditAvailable"));
    }

    @Test
    public void creditValidatesOnceAndFailsWhenClaimedAgain() throws Exception {
        watchRewardedVideo();
        // The credit message's first field is the hash that keys UnityHelper's credit map.
        int creditHash = Integer.parseInt(UnityTestRig.await("OnCreditAvailable").split(":")[0]);
        IncentivizedCredit credit = UnityHelper.getCreditFromMap(creditHash);

        UnityHelper.validateCredit(rig.activity, credit);
        // The success message holds the credit hash and the reward hash, separated by a comma, and
        // the reward hash keys the reward map.
        String[] hashes = UnityTestRig.await("OnValidationSuccess").split(",");
        assertEquals(String.valueOf(creditHash), hashes[0]);
        IncentivizedReward reward = UnityHelper.getRewardFromMap(Integer.parseInt(hashes[1]));
        assertEquals("10", reward.getValue());

        UnityHelper.validateCredit(rig.activity, credit);
        // Validating the same credit a second time fails, with 40964 in the failure message.
        assertTrue(UnityTestRig.await("OnValidationFailure").contains("40964"));

        UnityHelper.notifyCreditProcessed(credit);
        UnityHelper.destroyCredit(credit);
        UnityHelper.destroyReward(reward);
        // After destroyCredit and destroyReward, neither hash resolves any longer.
        assertNull(UnityHelper.getCreditFromMap(creditHash));
        assertNull(UnityHelper.getRewardFromMap(Integer.parseInt(hashes[1])));
    }

    /** Robolectric reports no process memory: this shadow makes the process use 1 GB. */
    @Implements(Debug.class)
    public static class ShadowDebugHighPss extends ShadowDebug {
        @Implementation
        protected static long getPss() {
            // Debug.getPss reports kilobytes, so 1024 * 1024 kB is the 1 GB named above.
            return 1024L * 1024L;
        }
    }

    @Test
    @Config(shadows = ShadowDebugHighPss.class)
    public void memoryThresholdRefusesPrecacheAndReportsStats() throws Exception {
        UnityHelper.enableMemoryThreshold(true);
        // A threshold of 512 * 1024 kB is half of the 1048576 kB the shadow reports, so precache
        // is refused.
        UnityHelper.setMemoryThresholdValue(512L * 1024L);

        InterstitialAd ad = UnityHelper.createInterstitialAd(rig.activity, "interstitial");
        UnityHelper.precacheInterstitialAd(ad);

        UnityTestRig.await("OnInterstitialAdFailedMemoryThreshold");
        assertFalse(UnityHelper.isInterstitialAdAvailable(ad));
        assertEquals(512L * 1024L, rig.awaitReport("memoryStats").getLong("memoryThreshold"));
        // The refusal comes before any request, so no selectAds call reaches the server, and the
        // memoryStats report carries the threshold that was set.
        assertTrue(rig.server.callsTo("selectAds").isEmpty());
    }
}
