/*
 * Checks MemoryUtils.getWithinMemoryThresholdInfo against a threshold set on MeldelixAdsManager.
 * PssShadow replaces Debug.getPss, so the used PSS is whatever the test puts in sPss. The returned
 * map is read by key: the within flag, used, threshold, available and total memory, and a message
 * that begins with the caller's label. tearDown puts the threshold back to 0 because it is static
 * manager state that other tests share.
 */
package com.meldelix.sdk.mobileads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Debug;

import org.robolectric.RuntimeEnvironment;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryUtilsTest.PssShadow.class)
public class MemoryUtilsTest {

    /** Gives Debug.getPss() a chosen value (KB). */
    @Implements(Debug.class)
    public static class PssShadow {
        /**
         * Static because the shadowed method is static; the test sets it, in KB, before each call.
         */
        static long sPss;

        @Implementation
        protected static long getPss() {
            return sPss;
        }
    }

    @After
    public void tearDown() {
        MeldelixAdsManager.setMemoryThreshold(0);
    }

    @Test
    public void usedPssAboveThresholdIsNotWithin() {
        Context context = RuntimeEnvironment.getApplication();
        MeldelixAdsManager.setMemoryThreshold(1000);

        // 800 is below the threshold of 1000, so it counts as within; 1200 below is above it and
        // is not.
        PssShadow.sPss = 800;
        HashMap<String, Object> info = MemoryUtils.getWithinMemoryThresholdInfo(context, "Precaching slot");
        assertTrue((Boolean) info.get("IS_WITHIN_MEMORY_THRESHOLD"));
        assertEquals(800L, ((Long) info.get("USED_PSS")).longValue());
        assertEquals(1000L, ((Long) info.get("THRESHOLD_PSS")).longValue());
        assertTrue(info.get("AVAILABLE_PSS") instanceof Long);
        assertTrue(info.get("TOTAL_DEVICE_MEM") instanceof Long);

        PssShadow.sPss = 1200;
        info = MemoryUtils.getWithinMemoryThresholdInfo(context, "Precaching slot");
        assertFalse((Boolean) info.get("IS_WITHIN_MEMORY_THRESHOLD"));
        // The message begins with the label passed in, "Precaching slot".
        assertTrue(((String) info.get("MESSAGE")).startsWith("Precaching slot"));
    }
}
