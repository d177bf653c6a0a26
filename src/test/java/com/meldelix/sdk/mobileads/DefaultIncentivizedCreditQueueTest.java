/*
 * Checks that the credit queue hands a credit to the delegate when it is added, and again on each
 * resume until onProcessedCredit marks it done.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultIncentivizedCreditQueueTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void creditIsHandedAgainOnResumeUntilProcessed() throws Exception {
        final List<IncentivizedCredit> handed = new ArrayList<>();
        AdsDelegate delegate = new AdsDelegate() {
            public void processCredit(IncentivizedCredit credit) { handed.add(credit); }
            public void sessionStartSuccessful(String a, String b) {}
            public void sessionStartFailure(String a, String b) {}
            public void mediatorSdkInitializationFinished(String a, String b) {}
        };
        DefaultIncentivizedCreditQueue queue = new DefaultIncentivizedCreditQueue();
        queue.start(mContext, delegate, null);
        IncentivizedCredit credit = new IncentivizedCredit(new JSONObject("{\"impressionId\":\"i1\"}"));

        // Adding hands the credit over at once, and this first hand-off leaves the notification
        // count at 0.
        queue.addCredit(credit);
        assertEquals(1, handed.size());
        assertEquals(0, credit.getNotificationCount());

        queue.pause();
        // Resuming offers the unprocessed credit again and raises its notification count to 1.
        queue.resume();
        assertEquals(2, handed.size());
        assertEquals(1, credit.getNotificationCount());

        // Once processed, the credit is no longer offered on resume.
        queue.onProcessedCredit(credit);
        queue.resume();
        assertEquals(2, handed.size());
    }
}
