/*
 * Runs the HTTP transport, ad engine calls and anonymous sign-in against a local HTTP server whose
 * status and reply each test sets. The handler records each request as its Content-Type, a bar and
 * the body. Tests then decode the form field p to inspect the call list c, its method name m and
 * its arguments al. Calls are awaited by polling an AtomicReference while idling the main looper.
 * ApiCall's default URL and the plugin name are global, so they are swapped in setUp and restored
 * in tearDown.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Transport, ad engine calls and sign-in against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private HttpServer mServer;
    private String mServerUrl;
    private String mDefaultUrl;
    /**
     * Volatile because the server's handler thread reads what the test thread sets.
     */
    private volatile int mStatus = 200;
    private volatile String mAnswer;
    /**
     * Synchronized because requests are added from the server's thread.
     */
    private final List<String> mBodies = Collections.synchronizedList(new ArrayList<String>());
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Saved so that tearDown can restore the global default URL.
        mDefaultUrl = ApiCall.getDefaultURL();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Stored as contentType|body; tests split on the first bar or search for &p=.
                mBodies.add(ex.getRequestHeaders().getFirst("Content-Type") + "|" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                byte[] out = mAnswer.getBytes("UTF-8");
                ex.sendResponseHeaders(mStatus, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        mServer.start();
        mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        ApiCall.setDefaultURL(mServerUrl);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        ApiCall.setDefaultURL(mDefaultUrl);
        AdEngineMethodCall.setPluginName("adEngine");
    }

    @Test
    public void selectAdsPostsArgsAppliesClientStorageAndConsent() throws Exception {
        PrivacyConsent consent = PrivacyConsent.getInstance();
        consent.init(mContext);
        // Starts from status No, so the server's change to Yes can be seen.
        consent.updateWithJson(new JSONObject("{\"status\":\"No\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the anonymous receiver count broadcasts.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("com.meldelix.ads.consent.changed"));

        // The reply holds one slot result and a clientStorage entry that sets ad_consent with a
        // 600 second expiry.
        mAnswer = "{\"calls\":[{\"data\":{\"slots\":{\"s1\":{\"requestId\":\"r1\",\"unfulfilledBitmask\":\"1\",\"lineItems\":[]}},"
                + "\"clientStorage\":{\"set\":{\"ad_consent\":{\"value\":{\"status\":\"Yes\"},\"expiresIn\":600}}}}}]}";
        AdEngineMethodCall.setPluginName("adEngine-staging");
        // Nothing listens on this port, so the request can reach the server only through the URL
        // override.
        ApiCall.setDefaultURL("http://127.0.0.1:" + freePort());
        SelectAdsCall call = new SelectAdsCall(mContext, Arrays.asList("s1"), "r1", 7);
        call.setContextParameter("device.userAgent", "UA");
        call.copyContextParameters(new JSONObject("{\"user.level\":3}"));
        call.setAdEngineURLOverride(mServerUrl);
        call.setDebugMode(true);
        SelectAdsResult result = await(call);

        assertTrue(result.isSuccess());
        assertEquals("r1", result.getAds().get("s1").requestId);
        // Applying the stored ad_consent value moves consent to Yes, and exactly one change
        // broadcast follows.
        assertEquals(PrivacyConsent.Status.Yes, consent.getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts[0]);

        String[] request = mBodies.get(0).split("\\|", 2);
        assertEquals("application/x-www-form-urlencoded", request[0]);
        // The body is form-encoded as v=1.2&p= followed by the encoded JSON; substring(8) strips
        // that eight-character prefix.
        assertTrue(request[1].startsWith("v=1.2&p="));
        JSONObject c = new JSONObject(URLDecoder.decode(request[1].substring(8), "UTF-8")).getJSONArray("c").getJSONObject(0);
        // The method name is the plugin name, a dot and the method, so the staging plugin shows up
        // here.
        assertEquals("adEngine-staging.selectAds", c.getString("m"));
        JSONObject al = c.getJSONObject("al");
        assertEquals("s1", al.getJSONArray("slots").getString(0));
        assertEquals("r1", al.getString("requestId"));
        assertEquals(7, al.getInt("clientId"));
        assertEquals("UA", al.getJSONObject("context").getString("device.userAgent"));
        assertEquals(3, al.getJSONObject("context").getInt("user.level"));
        assertTrue(al.getBoolean("debug"));

        // The next call carries the stored value and the restored plugin name.
        AdEngineMethodCall.setPluginName("adEngine");
        mAnswer = "{\"calls\":[{\"data\":{\"accepted\":0}}]}";
        ReportCall report = new ReportCall(mContext, new ArrayList<AdEvent>(), 7);
        report.setAdEngineURLOverride(mServerUrl);
        assertTrue(await(report).isSuccess());
        // Decodes everything after &p= in the second request, skipping those three characters.
        String p = URLDecoder.decode(mBodies.get(1).substring(mBodies.get(1).indexOf("&p=") + 3), "UTF-8");
        c = new JSONObject(p).getJSONArray("c").getJSONObject(0);
        assertEquals("adEngine.report", c.getString("m"));
        // The value saved from the first reply comes back under clientStorage as a JSON string,
        // not an object.
        JSONObject stored = new JSONObject(c.getJSONObject("al").getJSONObject("clientStorage").getString("ad_consent"));
        assertEquals("Yes", stored.getJSONObject("value").getString("status"));
    }

    @Test
    public void failuresGiveFailedResults() throws Exception {
        mStatus = 500;
        mAnswer = "oops";
        // A 500 status gives a failed result that keeps the status and asks for a retry.
        ReportResult result = await(new ReportCall(mContext, new ArrayList<AdEvent>(), 1));
        assertFalse(result.isSuccess());
        assertEquals(500, result.getHttpResponse().getStatusCode());
        assertTrue(result.shouldRetry());

        mStatus = 200;
        // An error object inside the call fails the result with its message, and its shouldRetry
        // false is passed through.
        mAnswer = "{\"calls\":[{\"error\":{\"type\":\"x\",\"message\":\"bad\",\"shouldRetry\":false}}]}";
        result = await(new ReportCall(mContext, new ArrayList<AdEvent>(), 1));
        assertFalse(result.isSuccess());
        assertEquals("bad", result.getErrorMessage());
        assertFalse(result.shouldRetry());

        // A refused connection leaves status 0 and is still retryable.
        ApiCall.setDefaultURL("http://127.0.0.1:" + freePort());
        result = await(new ReportCall(mContext, new ArrayList<AdEvent>(), 1));
        assertFalse(result.isSuccess());
        assertEquals(0, result.getHttpResponse().getStatusCode());
        assertTrue(result.shouldRetry());
    }

    @Test
    public void signInGivesSessionAndTellsDelegate() throws Exception {
        final List<String> told = new ArrayList<String>();
        AnonymousAuthorizationProvider provider = new AnonymousAuthorizationProvider(mContext, "app1");
        provider.setAdsDelegate(new AdsDelegate() {
            public void processCredit(IncentivizedCredit credit) { }
            public void sessionStartSuccessful(String log, String message) { told.add("ok:" + message); }
            public void sessionStartFailure(String log, String message) { told.add("fail:" + message); }
            public void mediatorSdkInitializationFinished(String name, String result) { }
        });
        HandlerThread worker = new HandlerThread("auth");
        worker.start();
        final int[] completes = {0};
        // The handler is given the worker's looper instead of the main one.
        DapiAnonAuthHandler handler = new DapiAnonAuthHandler(mContext, provider, worker.getLooper(),
                new DapiAnonAuthHandler.SessionCallback() {
                    public void onComplete() { completes[0]++; }
                });

        // A top-level error ends refresh in onError with the message and leaves no session; the
        // delegate hears the failure, and the later count of 1 shows that onComplete was not
        // called.
        mAnswer = "{\"error\":{\"type\":\"auth.failed\",\"message\":\"denied\"}}";
        assertEquals("denied", refresh(handler, false));
        assertNull(handler.getUserSession());

        // A successful reply yields a session with zid, snid and token, calls onComplete once, and
        // tells the delegate of success with the zid as the message.
        mAnswer = "{\"calls\":[{\"data\":{\"zid\":\"123\",\"snid\":24,\"token\":{\"u\":\"123\",\"a\":\"app1\",\"n\":24,\"s\":\"sec\"}}}]}";
        assertEquals("123", refresh(handler, false));
        AnonymousSession session = handler.getUserSession();
        assertEquals(24, session.getSnid());
        assertEquals("sec", session.getApiToken().getToken().getString("s"));
        assertEquals(1, completes[0]);
        assertEquals(Arrays.asList("fail:denied", "ok:123"), told);

        JSONObject c = new JSONObject(URLDecoder.decode(mBodies.get(1).substring(mBodies.get(1).indexOf("&p=") + 3), "UTF-8"))
                .getJSONArray("c").getJSONObject(0);
        assertEquals("auth.anonymousSignIn", c.getString("m"));
        assertEquals("app1", c.getJSONObject("al").getString("appId"));
        // Both sign-in requests carry the same deviceId.
        assertEquals(new JSONObject(URLDecoder.decode(mBodies.get(0).substring(mBodies.get(0).indexOf("&p=") + 3), "UTF-8"))
                .getJSONArray("c").getJSONObject(0).getJSONObject("al").getString("deviceId"),
                c.getJSONObject("al").getString("deviceId"));

        // A cached session answers without a new sign-in.
        assertEquals("123", refresh(handler, false));
        // Still two requests, so the cached session answered without contacting the server.
        assertEquals(2, mBodies.size());
        // Stops the handler before its worker looper quits.
        handler.shutdown();
        worker.quit();
    }

    @Test
    public void remoteServiceCallsAfterDestroyEndWithoutSession() throws Exception {
        mAnswer = "{}";
        DefaultAdRemoteService service = new DefaultAdRemoteService(
                new AnonymousAuthorizationProvider(mContext, "app1"), new DefaultAdConfiguration(), 7, null);
        service.start(mContext, null, null);
        service.destroy();
        final List<String> completed = new ArrayList<String>();
        // After destroy, selectAds completes at once with the request id and an empty result list.
        service.selectAds(Arrays.asList("s1"), "r1", null, 1, new SelectAdsListener() {
            public void onSelectAdsComplete(String requestId, List<AdSlotResult> list) { completed.add(requestId + ":" + list.size()); }
            public void setPlayerId(String playerId) { }
            public void setSnid(int snid) { }
            public void setZid(String zid) { }
        });
        assertEquals(Arrays.asList("r1:0"), completed);
        // The validation is not scheduled after destroy, and its listener hears nothing.
        service.completeActivity(mContext, new IncentivizedCredit(new JSONObject("{\"impressionId\":\"i1\"}")), null);
    }

    private String refresh(DapiAnonAuthHandler handler, boolean force) {
        final AtomicReference<String> answer = new AtomicReference<String>();
        // force is passed to the callback's constructor; the answer is the session zid on success
        // or the error message on failure.
        handler.refreshNow(new DapiAnonAuthHandler.AnonAuthCallback(force) {
            public void onSuccess(AnonymousSession session) { answer.set(session.getZid()); }
            public void onError(String errorMessage) { answer.set(errorMessage); }
        });
        return waitFor(answer);
    }

    private <R extends com.meldelix.sdk.mobileads.service.ApiResult> R await(ApiCall<R> call) {
        final AtomicReference<R> result = new AtomicReference<R>();
        // The completion block stores the result where waitFor polls for it.
        call.execute(new CompletionBlock<R>() {
            public void onComplete(R r) { result.set(r); }
        });
        return waitFor(result);
    }

    private static <T> T waitFor(AtomicReference<T> ref) {
        // Polls for up to 10 seconds, idling the main looper on each pass so callbacks posted
        // there run; an interrupt stops the wait early, and a missing answer fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { break; }
        }
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    private static int freePort() throws Exception {
        // Binding port 0 and closing again yields a port that was free a moment ago, which the
        // tests use as an address that refuses connections.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
