package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.unity.test.ANRTestActivity;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.time.Duration;

/** Custom content (with its failure paths), event upload, ad consent, the stand-in ad load and the ANR test through UnityHelper. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHelperServicesTest {
    private UnityTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new UnityTestRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.tearDown();
    }

    /** Loads the slot and returns the text after "hash|slot|" of OnCustomContentLoaded. */
    private String load(String slot) {
        // Each loader is new, and its hashCode opens every message about it, which tells loaders
        // apart.
        UnityCustomContentDelegate loader = UnityHelper.createCustomContentLoader();
        UnityHelper.loadCustomContent(rig.activity, loader, slot);
        String message = UnityTestRig.await("OnCustomContentLoaded");
        assertTrue(message.startsWith(loader.hashCode() + "|" + slot + "|"));
        // This skips the first two fields: for "7|customContent|a|b" the inner indexOf finds 1,
        // the outer finds 15, and the result is "a|b".
        return message.substring(message.indexOf('|', message.indexOf('|') + 1) + 1);
    }

    @Test
    public void customContentLoadsTracksAndHandlesClick() throws Exception {
        rig.startAndAwaitSession();
        // Items are separated by '|' and each reads "lineItemId:slot:payload", with the payload
        // being Base64 of UTF-8 JSON; the split limit of 3 leaves everything after the second
        // colon as the payload.
        String[] items = load("customContent").split("\\|");
        assertEquals(2, items.length);
        String[] first = items[0].split(":", 3);
        assertEquals("501", first[0]);
        assertEquals("customContent", first[1]);
        JSONObject payload = new JSONObject(new String(Base64.decode(first[2], Base64.DEFAULT), "UTF-8"));
        assertEquals("Daily bonus", payload.getString("title"));

        UnityHelper.trackDisplayedCustomContent("501");
        String url = payload.getString("url");
        UnityHelper.trackAndHandleClickedCustomContent("501", url);

        // The handled message has the slot at index 1 and the URL at index 3, and the click also
        // opens the URL in a browser.
        String[] handled = UnityTestRig.await("OnHandledClick").split("\\|");
        assertEquals("customContent", handled[1]);
        assertEquals(url, handled[3]);
        Intent browser = rig.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // Reports arrive as uploads to the rig's server, and awaitReport waits until one with that
        // name has come in.
        assertEquals(501, rig.awaitReport("customContentDisplayed").getLong("lineItemId"));
        assertEquals(url, rig.awaitReport("customContentClicked").getString("url"));
    }

    @Test
    public void customContentWithoutUsableItemsFailsToLoad() throws Exception {
        // badContent copies the first customContent item and sets its only content to a payload
        // that is not JSON. This is done before the session starts.
        rig.server.inventory.getJSONObject("slots").put("badContent", new JSONArray().put(
                new JSONObject(rig.server.inventory.getJSONObject("slots").getJSONArray("customContent").getJSONObject(0)
                        .toString()).put("contents", new JSONArray().put(
                        new JSONObject().put("class", "CONTENT").put("payload", "not json")))));
        rig.startAndAwaitSession();
        UnityCustomContentDelegate loader = UnityHelper.createCustomContentLoader();

        UnityHelper.loadCustomContent(rig.activity, loader, "noSuchSlot");
        // The index picks the nth message of that name: 0 for the first failure and 1 for the
        // second.
        assertTrue(UnityTestRig.await("OnCustomContentFailedToLoad", 0).startsWith(loader.hashCode() + "|noSuchSlot|"));
        UnityHelper.loadCustomContent(rig.activity, loader, "badContent");
        assertTrue(UnityTestRig.await("OnCustomContentFailedToLoad", 1).startsWith(loader.hashCode() + "|badContent|"));
        assertFalse(UnityTestRig.received("OnCustomContentLoaded"));
    }

    @Test
    public void customContentClickWithoutUrlIsNotHandled() {
        rig.startAndAwaitSession();
        load("customContent");

        UnityHelper.trackAndHandleClickedCustomContent("502", null);

        // A click with a null URL gives OnFailedHandleClick, with the slot between bars, and no
        // OnHandledClick.
        assertTrue(UnityTestRig.await("OnFailedHandleClick").contains("|customContent|"));
        assertFalse(UnityTestRig.received("OnHandledClick"));
    }

    @Test
    public void eventsAreUploadedAndAFailedUploadIsResent() throws Exception {
        rig.startAndAwaitSession();
        load("customContent");
        rig.awaitReport("mobileSessionStart");
        // The load's last event is sent before reports fail: a failed call schedules no new upload.
        rig.awaitReport("selectAdsCompleted");

        // While failReports is set, the server refuses report calls.
        rig.server.failReports = true;
        UnityHelper.trackDisplayedCustomContent("501");
        // This waits until a refused upload has carried the event, then 300 ms more, to see that
        // no accepted report came in between.
        UnityTestRig.until("a failed upload", () -> rig.server.callsTo("report").toString().contains("customContentDisplayed"));
        UnityTestRig.sleep(300);
        assertTrue(rig.reports("customContentDisplayed").isEmpty());

        rig.server.failReports = false;
        // The next event's upload carries the kept event with it, now marked as attempt 1.
        UnityHelper.trackClickedCustomContent("501", "http://127.0.0.1/x");
        rig.awaitReport("customContentClicked");
        assertEquals(1, rig.awaitReport("customContentDisplayed").getInt("attempt"));

        // Accepted events are deleted: the next upload carries only the new event.
        UnityHelper.trackFailedToDisplayCustomContent("501", "http://127.0.0.1/y");
        rig.awaitReport("customContentFailedToDisplay");
        assertEquals(1, rig.reports("customContentDisplayed").size());
        assertEquals(1, rig.reports("customContentClicked").size());
    }

    @Test
    public void adConsentFromTheAdEngineReachesMoPub() throws Exception {
        // The consent singleton's private status is set back to Unknown by reflection, and the
        // recorded consent calls and bundles are cleared, so earlier tests in the same process do
        // not decide the result.
        Field status = PrivacyConsent.class.getDeclaredField("mStatus");
        status.setAccessible(true);
        status.set(PrivacyConsent.getInstance(), PrivacyConsent.Status.Unknown);
        PersonalInfoManager.sCalls.clear();
        GooglePlayServicesMediationSettings.sNpaBundles.clear();

        rig.startAndAwaitSession();
        // The message reads "network:text".
        assertEquals("mopub:Initialization has been finished!", UnityTestRig.await("OnMediatorSdkInitializationFinished"));

        load("customContent");
        // The server's stored ad_consent with status Yes reaches PrivacyConsent and then the
        // mediation consent.
        UnityTestRig.until("consent granted", () -> PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.Yes
                && PersonalInfoManager.sConsent == Boolean.TRUE);

        // Storing status "No" and loading again revokes consent, and the last extras bundle
        // carries npa "1".
        rig.server.inventory.getJSONObject("clientStorage").getJSONObject("set").getJSONObject("ad_consent")
                .getJSONObject("value").put("status", "No");
        UnityHelper.loadCustomContent(rig.activity, UnityHelper.createCustomContentLoader(), "customContent");
        UnityTestRig.until("consent revoked", () -> PersonalInfoManager.sConsent == Boolean.FALSE
                && !GooglePlayServicesMediationSettings.sNpaBundles.isEmpty() && "1".equals(
                GooglePlayServicesMediationSettings.sNpaBundles.get(GooglePlayServicesMediationSettings.sNpaBundles.size() - 1)
                        .getString("npa")));
    }

    @Test
    public void standInAdLoadRunsThroughTheAdEngine() throws Exception {
        // With the option on, starting the session issues one selectAds for standInAd, and
        // startStandInAdLoad issues a second.
        ClientConfigOptions config = new ClientConfigOptions();
        config.setStandInAdLoadEnabled(true);
        rig.start(new UnityTargetingContext(), config);
        UnityTestRig.until("stand-in load at start", () -> standInSelects() == 1);

        UnityHelper.startStandInAdLoad(rig.activity);

        UnityTestRig.until("stand-in load on request", () -> standInSelects() == 2);
    }

    private int standInSelects() {
        int n = 0;
        for (JSONObject call : rig.server.callsTo("selectAds")) {
            // A selectAds call counts when the first slot name in the "slots" array of its "al"
            // object is standInAd.
            if ("standInAd".equals(call.optJSONObject("al").optJSONArray("slots").optString(0))) n++;
        }
        return n;
    }

    @Test
    public void anrTestMessagesReachTheAnrTestObject() {
        ANRTestActivity.setUpActivity(rig.activity);
        assertTrue(ANRTestActivity.getSharedHelper() != null);

        ANRTestActivity.startSendUnityMessage(3);
        // The main looper's clock does not run by itself under Robolectric.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // After 600 ms of main-looper time, exactly one "No wait 3" message has arrived; the
        // spammer messages keep coming and are waited for until there are at least 100.
        assertEquals(1, count("No wait 3"));
        UnityTestRig.until("a spammer batch", () -> count("Spammer startSendUnityMessage3") >= 100);
    }

    private static int count(String text) {
        int n = 0;
        // The shared message list is locked while it is read. Each entry holds the target object,
        // the method and the text.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals("ANRTest") && message[1].equals("ReceiveMessageFromNative") && message[2].equals(text)) n++;
            }
        }
        return n;
    }
}
