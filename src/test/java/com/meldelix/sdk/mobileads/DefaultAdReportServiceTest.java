/*
 * Checks that the report service persists each event in local storage, uploads stored events as
 * one batch through the remote service, and acts on the outcome of the upload. FakeRemote keeps
 * every batch and the listener of the latest call, so the test answers uploads itself. Idling the
 * main looper lets the queued upload run. A second storage instance over the same context shows
 * what was persisted, and the restart test uses the same means to hand events to a new service.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdReportServiceTest {

    /** A remote service that keeps each report call for the test to answer. */
    static class FakeRemote implements AdRemoteService {
        final List<List<AdEvent>> batches = new ArrayList<>();
        /**
         * Only the listener of the latest report call is kept, so answers always go to the newest
         * batch.
         */
        ReportEventsListener listener;
        public void reportEvents(List<AdEvent> events, ReportEventsListener l) { batches.add(events); listener = l; }
        List<AdEvent> last() { return batches.get(batches.size() - 1); }
        public void start(Context c, AdsDelegate d, com.meldelix.sdk.mobileads.config.ClientConfigOptions o) {}
        public void setAdsDelegate(AdsDelegate d) {}
        public void pause() {}
        public void resume() {}
        public void destroy() {}
        public void setAdEngineUrlOverride(String url) {}
        public void setReportService(AdReportService s) {}
        public void completeActivity(Context c, IncentivizedCredit cr, CompleteActivityListener l) {}
        public void selectAds(List<String> s, String r, AdTargetingParameters t, int m, SelectAdsListener l) {}
        public void addGlobalContextParameter(String n, AdTargetingValue v) {}
        public void removeGlobalContextParameter(String n) {}
        public void removeAllGlobalContextParameters() {}
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    private DefaultAdLocalStorage newStorage() {
        // Each call makes a new storage over the application context, and the tests expect it to
        // see events stored by earlier instances.
        DefaultAdLocalStorage storage = new DefaultAdLocalStorage(new DefaultAdConfiguration());
        storage.start(mContext, null, null);
        return storage;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsAreStoredUploadedInOneBatchRetriedAfterFailureAndDeletedWhenAccepted() throws Exception {
        DefaultAdLocalStorage storage = newStorage();
        FakeRemote remote = new FakeRemote();
        DefaultAdReportService service = new DefaultAdReportService(storage, remote);
        service.start(mContext, null, null);

        service.reportLoadAd("slotA", LineItem.AdSlotType.Banner, "req1", true);
        service.reportInitialized();
        // Both reports go out in a single batch after idling, in the order they were reported.
        idle();
        assertEquals(1, remote.batches.size());
        List<AdEvent> batch = remote.last();
        assertEquals(2, batch.size());
        assertEquals("loadAd", batch.get(0).getType());
        assertEquals("slotA", batch.get(0).toJSON().getString("slotName"));
        assertEquals("initialized", batch.get(1).getType());
        // in flight: pending, so not offered again
        assertTrue(storage.getNonPendingEvents().isEmpty());

        // A retryable failure returns the events to the non-pending set and counts the attempt, as
        // the first event's count of 1 shows.
        remote.listener.onFailedToReportEvents(batch, true, "server down");
        List<AdEvent> kept = storage.getNonPendingEvents();
        assertEquals(2, kept.size());
        assertEquals(1, kept.get(0).getAttemptCount());

        // A new event triggers another upload that carries the two retried events first and then
        // the new one, three in all.
        service.reportMobileSessionStart();
        idle();
        assertEquals(2, remote.batches.size());
        batch = remote.last();
        assertEquals(3, batch.size());
        assertEquals(1, batch.get(0).getAttemptCount());
        assertEquals("mobileSessionStart", batch.get(2).getType());

        // Acceptance deletes the batch from storage, which a fresh storage confirms, and no
        // further batch is sent.
        remote.listener.onReportedEvents(batch);
        idle();
        assertEquals(2, remote.batches.size());
        assertTrue(newStorage().getNonPendingEvents().isEmpty());

        // a batch the ad engine says not to retry is dropped
        service.reportClick(null, "http://127.0.0.1/click");
        idle();
        // With shouldRetry false, the failed batch is dropped instead of kept for another try.
        remote.listener.onFailedToReportEvents(remote.last(), false, "bad events");
        assertTrue(storage.getNonPendingEvents().isEmpty());
    }

    @Test
    public void eventsSurviveRestartAndAreSentByTheNewService() {
        FakeRemote remote = new FakeRemote();
        DefaultAdReportService service = new DefaultAdReportService(newStorage(), remote);
        service.start(mContext, null, null);
        service.reportUnfulfilled("slotB", "imp1", "1");
        // The upload starts here and is never answered, so the event is still stored when the
        // service is destroyed.
        idle();
        // the SDK goes away while the upload is in flight
        service.destroy();

        FakeRemote remote2 = new FakeRemote();
        DefaultAdReportService service2 = new DefaultAdReportService(newStorage(), remote2);
        service2.start(mContext, null, null);
        idle();
        assertEquals(1, remote2.batches.size());
        assertEquals("unfulfilled", remote2.last().get(0).getType());
        // The new service re-sends the very same event, as its matching id shows.
        assertEquals(remote.last().get(0).getId(), remote2.last().get(0).getId());
    }
}
