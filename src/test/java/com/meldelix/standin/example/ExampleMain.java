/*
 * Runs UnityExample as a Robolectric test, acting as the Device it calls back to open activities
 * the code started, end finished ones and move time forward on the main looper. The first activity
 * becomes UnityPlayer.currentActivity. Each opened activity's controller replaces mLast, and
 * endFinished pauses, stops and destroys the controller in mLast. Work on activities is posted to
 * the main looper through onMain and waited for, since the test thread is not the main thread in
 * this looper mode.
 */
package com.meldelix.standin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import com.unity3d.player.*;
import java.time.Duration;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

/** Runs UnityExample as the device. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleMain implements UnityExample.Device {
    private ActivityController<?> mLast;

    @Test
    public void run() throws Throwable {
        UnityPlayer.currentActivity = open(new Intent(RuntimeEnvironment.getApplication(), UnityPlayerNativeActivity.class));
        UnityExample.run(System.out, this);
    }

    public Activity openStartedActivity() throws Exception {
        // getNextStartedActivity takes the intent recorded for the last started activity, or gives
        // null when none is left.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    public void endFinished(Activity activity) throws Exception {
        onMain(() -> mLast.pause().stop().destroy());
    }

    public void passTime(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due within that
        // time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Activity open(Intent intent) throws Exception {
        // Builds the activity class named by the intent's component with the intent itself, and
        // setup brings it to the resumed state.
        mLast = onMain(() -> Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        return onMain(() -> {
            // handleAppVisibility(true) is called by reflection, since it is not public API, so
            // the window counts as visible.
            ReflectionHelpers.callInstanceMethod(mLast.get().getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            return mLast.get();
        });
    }

    private static <T> T onMain(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        new Handler(Looper.getMainLooper()).post(task);
        // Unlike the rig's version this waits with no time limit, until the main looper has run
        // the task.
        return task.get();
    }
}
