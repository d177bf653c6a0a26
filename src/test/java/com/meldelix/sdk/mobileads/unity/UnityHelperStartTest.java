package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.ServerSocket;
import java.util.List;

/** Starting the SDK through UnityHelper, and the start's error paths. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHelperStartTest {
    private UnityTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new UnityTestRig();
    }

    @After
    public void tearDown() throws Exception {
        // The environment is set through a static call, so restoring it here keeps the staging
        // choice of one test from reaching the next.
        UnityHelper.setEnvironment("production");
        rig.tearDown();
    }

    @Test
    public void startGetsSessionAndSendsTargetingWithChosenPlugin() {
        UnityHelper.enableLog(true);
        UnityHelper.enableMemoryLog(true);
        assertTrue(AdLog.isEnabled());
        // With staging chosen, the selectAds call below is expected to be named
        // "adEngine-staging.selectAds": the rig's plugin name, then the environment.
        UnityHelper.setEnvironment("staging");
        UnityTargetingContext targeting = new UnityTargetingContext();
        targeting.addParameter("user.level", 12L);
        targeting.addParameter("user.country", "NL");
        rig.start(targeting, new ClientConfigOptions());

        // Blocks for up to 15 seconds until Unity gets its first OnSessionStartSuccess message,
        // and returns that message's text.
        assertEquals("AnonymousSession:1000", UnityTestRig.await("OnSessionStartSuccess"));
        assertTrue(UnityHelper.isStarted());
        assertEquals("7.4.0", UnityHelper.version());

        UnityHelper.pause();
        assertTrue(UnityHelper.isPaused());
        UnityHelper.resume();
        assertFalse(UnityHelper.isPaused());

        // Any ad request carries the targeting; custom content is the lightest one.
        UnityHelper.loadCustomContent(rig.activity, UnityHelper.createCustomContentLoader(), "customContent");
        UnityTestRig.await("OnCustomContentLoaded");
        List<JSONObject> selects = rig.server.callsTo("selectAds");
        // The first selectAds call is the one made by the first content load.
        JSONObject call = selects.get(0);
        assertEquals("adEngine-staging.selectAds", call.optString("m"));
        // The targeting values are sent under "al"/"context"; the long 12L is read back here as
        // the int 12.
        JSONObject context = call.optJSONObject("al").optJSONObject("context");
        assertEquals(12, context.optInt("user.level"));
        assertEquals("NL", context.optString("user.country"));

        // A call refused for an expired session signs in again and is retried with the new session.
        // An event upload refused in the meantime may sign in once more.
        String expired = call.optJSONObject("t").optString("s");
        rig.server.expiredSessions.add(expired);
        UnityHelper.loadCustomContent(rig.activity, UnityHelper.createCustomContentLoader(), "customContent");
        // Index 1 waits for the second OnCustomContentLoaded, because the first is still in
        // Unity's message list.
        UnityTestRig.await("OnCustomContentLoaded", 1);
        // At least two sign-ins are expected, the start's and the one after the refusal; it is not
        // exactly two because an event upload may also sign in.
        assertTrue(rig.server.callsTo("anonymousSignIn").size() >= 2);
        selects = rig.server.callsTo("selectAds");
        // The last selectAds call is the retry, so it must carry a session other than the expired
        // one.
        assertFalse(expired.equals(selects.get(selects.size() - 1).optJSONObject("t").optString("s")));
    }

    @Test
    public void unreachableServerGivesSessionStartFailure() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket leaves nothing listening
        // there, so connecting to it is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        ApiCall.setDefaultURL("http://127.0.0.1:" + port);

        rig.start(new UnityTargetingContext(), new ClientConfigOptions());

        assertTrue(UnityTestRig.await("OnSessionStartFailure").startsWith("AnonymousSession:"));
        assertFalse(UnityTestRig.received("OnSessionStartSuccess"));
    }

    @Test
    public void missingArgumentsStartNothing() {
        // The first start has no authorization provider, and the second start below has no app id.
        UnityHelper.start(rig.activity, null, UnityTestRig.APP_ID, 7, new UnityTargetingContext(), null);
        UnityHelper.start(rig.activity, new AnonymousAuthorizationProvider(rig.activity, UnityTestRig.APP_ID), null, 7,
                new UnityTargetingContext(), null);

        assertFalse(UnityHelper.isStarted());
        // Gives any call a start might have queued 300 ms to reach the server before checking that
        // none arrived.
        UnityTestRig.sleep(300);
        assertTrue(rig.server.calls.isEmpty());
    }
}
