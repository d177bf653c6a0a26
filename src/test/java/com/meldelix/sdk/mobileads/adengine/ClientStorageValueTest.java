/*
 * Checks how ClientStorageValue handles expiry and values. set stores a JSON value with its own
 * "expiresIn" in seconds, or with the default passed in, and incrBy adds numbers to the value it
 * holds. getJSON(false) gives the value as set, while getJSON(true) gives a stored form that the
 * two-argument constructor reads back.
 */
package com.meldelix.sdk.mobileads.adengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientStorageValueTest {

    @Test
    public void setKeepsValueUntilExpiryAndBothJsonFormsRoundTrip() throws Exception {
        // now is taken before the value is built, so the one-second margins on either side of each
        // expiry absorb the time the test itself takes.
        long now = System.currentTimeMillis();
        ClientStorageValue value = new ClientStorageValue();
        // expiresIn 60 overrides the default of 600, so the value expires about 60000 ms after
        // now: it is kept at +59000 and purged at +61000.
        value.set(new JSONObject("{\"value\":{\"status\":\"Yes\"},\"expiresIn\":60}"), 600);
        assertEquals("Yes", value.getJSON(false).getJSONObject("value").getString("status"));
        assertFalse(value.shouldBePurged(new Date(now + 59000)));
        assertTrue(value.shouldBePurged(new Date(now + 61000)));

        // The stored form holds the value as a string and the expiry as an absolute "expiration"
        // time, and the constructor takes both back unchanged.
        JSONObject stored = value.getJSON(true);
        ClientStorageValue read = new ClientStorageValue(stored.getString("value"), stored.getLong("expiration"));
        assertEquals("Yes", read.getJSON(false).getJSONObject("value").getString("status"));
        assertEquals(stored.getLong("expiration"), read.getJSON(true).getLong("expiration"));

        value.set(new JSONObject("{\"value\":\"12\"}"), 600);
        stored = value.getJSON(true);
        // A string value stays a string through the round trip: "12" does not come back as a
        // number.
        assertEquals("12", new ClientStorageValue(stored.getString("value"), 0).getJSON(false).get("value"));
    }

    @Test
    public void incrByAddsToValueWithDefaultExpiry() throws Exception {
        long now = System.currentTimeMillis();
        ClientStorageValue value = new ClientStorageValue();
        value.incrBy(new JSONObject("{\"value\":2}"), 100);
        // The second call adds 3 to 2, giving 5 as a whole number, and its expiresIn of 10 brings
        // the expiry down to about 10 s.
        value.incrBy(new JSONObject("{\"value\":3,\"expiresIn\":10}"), 100);
        assertEquals(5L, ((Number) value.getJSON(false).get("value")).longValue());
        assertTrue(value.shouldBePurged(new Date(now + 11000)));
        // Adding 0.5 turns the sum into the double 5.5, and with no expiresIn the expiry goes back
        // to the default of 100 s, so the value is purged between +99000 and +101000.
        value.incrBy(new JSONObject("{\"value\":0.5}"), 100);
        assertEquals(5.5, value.getJSON(false).getDouble("value"), 0.0);
        assertFalse(value.shouldBePurged(new Date(now + 99000)));
        assertTrue(value.shouldBePurged(new Date(now + 101000)));
    }
}
