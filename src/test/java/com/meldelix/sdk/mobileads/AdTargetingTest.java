/*
 * Exercises a bare ad-slot controller's client-side targeting and its merging of the unfulfilled
 * mask, plus the string round trip of impression details. Each targeting check adds local
 * parameters to the controller. It then builds a line item whose clientTargeting object is spliced
 * in as raw JSON text, and asserts whether isClientTargetingValid accepts it.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.*;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdTargetingTest {

  private BaseAdSlotController controller() {
    return new BaseAdSlotController(RuntimeEnvironment.getApplication(), new BaseAdSlotControllerParameters()) { };
  }

  private static LineItem item(String targeting) throws Exception {
    // The targeting argument is pasted unquoted into single-quoted JSON, which org.json parses
    // leniently, so it must itself be valid JSON text such as {'level':3}.
    return new LineItem(new JSONObject("{'lineItemId':1,'clientTargeting':" + targeting + "}"), "s");
  }

  @Test
  public void clientTargetingEvaluatesLocalTargeting() throws Exception {
    BaseAdSlotController c = controller();
    c.addTargetingParameter("level", new AdTargetingValue(3L));
    c.addTargetingParameter("vip", new AdTargetingValue(true));
    assertTrue(c.isClientTargetingValid(item("{}")));
    // An empty rule set passes; the number 3 matches the long 3, and the string 'true' matches the
    // boolean true.
    assertTrue(c.isClientTargetingValid(item("{'level':3,'vip':'true'}")));
    assertTrue(c.isClientTargetingValid(item("{'level':[1,3,5]}")));
    // An array passes when any element matches, so [1,3,5] passes and [1,2] fails.
    assertFalse(c.isClientTargetingValid(item("{'level':[1,2]}")));
    assertFalse(c.isClientTargetingValid(item("{'level':4}")));
    // A rule on a key with no local parameter fails the whole item, even though the other key
    // matches.
    assertFalse(c.isClientTargetingValid(item("{'level':3,'country':'DE'}")));
    c.removeTargetingParameter("level");
    assertFalse(c.isClientTargetingValid(item("{'level':3}")));

    JSONObject context = new JSONObject();
    c.getLocalTargetingParameters().addToJSON(context);
    // Only the remaining vip parameter is written, as a JSON boolean.
    assertEquals("{\"vip\":true}", context.toString());
  }

  @Test
  public void unfulfilledMaskKeepsServerBitsAndAddsClientCauses() throws Exception {
    BaseAdSlotController c = controller();
    AdSlotResult none = AdSlotResult.fromJSON("s", new JSONObject("{'unfulfilledBitmask':''}"));
    assertEquals("", c.getUnfulfilledMask(none));
    c.mClientTargetingFailed = true;
    // A client targeting failure sets bit 28, giving 268435456 even though the server mask is
    // empty.
    assertEquals(String.valueOf(1L << 28), c.getUnfulfilledMask(none));
    c.mProviderFailed = true;
    AdSlotResult server = AdSlotResult.fromJSON("s", new JSONObject("{'unfulfilledBitmask':'5'}"));
    // A provider failure adds bit 29, so 5 | 268435456 | 536870912 gives 805306373.
    assertEquals(String.valueOf(5L | 1L << 28 | 1L << 29), c.getUnfulfilledMask(server));
    c.mClientTargetingFailed = false;
    c.mProviderFailed = false;
    assertEquals("5", c.getUnfulfilledMask(server));
  }

  @Test
  public void impressionDetailsReadBackFromTheirString() throws Exception {
    LineItem ad = new LineItem(new JSONObject("{'lineItemId':7,'creativeId':8,'impressionId':'i'}"), "s");
    String text = new AdImpressionDetails(ad, "net", "nc").toString();
    assertTrue(text.contains("\"network\":\"net\""));
    // Parsing the string form and printing it again must give the identical text.
    assertEquals(text, new AdImpressionDetails(text).toString());
  }
}
