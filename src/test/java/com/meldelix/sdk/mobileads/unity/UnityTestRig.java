package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.standin.server.AdEngineServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared setup for the UnityHelper tests (INSTRUMENTATION_TEST looper mode): the ad engine stand-in,
 * the game's activity, a fresh MeldelixAdsManager, and bounded waits for what Unity and the server
 * receive.
 */
final class UnityTestRig {
    static final String APP_ID = "app-1";
    final AdEngineServer server;
    final Activity activity;

    UnityTestRig() throws Exception {
        resetManager();
        UnityPlayer.messages.clear();
        server = new AdEngineServer(new File("stubs/inventory.json")).start();
        ApiCall.setDefaultURL(server.getBaseUrl());
        AdEngineMethodCall.setPluginName("adEngine");
        activity = onMain(() -> Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get());
        UnityPlayer.currentActivity = activity;
    }

    /** Starts as the game does and waits for the session. */
    void start(UnityTargetingContext targeting, ClientConfigOptions config) {
        UnityHelper.start(activity, new AnonymousAuthorizationProvider(activity, APP_ID), APP_ID, 7, targeting, config);
    }

    void startAndAwaitSession() {
        start(new UnityTargetingContext(), new ClientConfigOptions());
        await("OnSessionStartSuccess");
    }

    void tearDown() throws Exception {
        resetManager();
        server.stop();
    }

    static <T> T onMain(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(120, TimeUnit.SECONDS);
    }

    /** Waits (bounded) for the first message to the method and returns its text. */
    static String await(String method) {
        return await(method, 0);
    }

    /** Waits for the message to the method at the given index among those to that method. */
    static String await(String method, int index) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            int n = 0;
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[1].equals(method) && n++ == index) return message[2];
                }
            }
            sleep(50);
        }
        fail("Unity never received " + method + " #" + index + "; got " + received());
        return null;
    }

    static boolean received(String method) {
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) if (message[1].equals(method)) return true;
        }
        return false;
    }

    static String received() {
        StringBuilder sb = new StringBuilder();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) sb.append(message[1]).append(' ');
        }
        return sb.toString();
    }

    /** Waits for an event of the type to reach the server's report call, and returns the first. */
    JSONObject awaitReport(String type) {
        until("a " + type + " event", () -> reports(type).size() > 0);
        return reports(type).get(0);
    }

    /** The events of the type the server has received. */
    List<JSONObject> reports(String type) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        synchronized (server.reports) {
            for (JSONObject event : server.reports) if (type.equals(event.optString("type"))) out.add(event);
        }
        return out;
    }

    /** Waits (bounded) until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; Unity got " + received());
            sleep(50);
        }
    }

    /** The activity the code started last (on any context), or null. */
    Intent nextStartedActivity() {
        return Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Destroys the previous test's factory and clears the manager's static state. */
    static void resetManager() throws Exception {
        final Object factory = field("sAdFactory").get(null);
        if (factory != null) {
            // Calls still in flight finish first, so no answer reaches a destroyed service.
            final ServiceThreadPoolExecutor pool = ServiceThreadPoolExecutor.getSharedThreadPool();
            until("calls in flight", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            onMain(() -> null);
            final Method destroy = factory.getClass().getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            onMain(() -> destroy.invoke(factory));
        }
        field("sAdFactory").set(null, null);
        field("sReportService").set(null, null);
        MeldelixAdsManager.setMemoryThresholdEnabled(false);
        MeldelixAdsManager.setMemoryThreshold(0);
    }

    private static Field field(String name) throws Exception {
        Field f = MeldelixAdsManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
