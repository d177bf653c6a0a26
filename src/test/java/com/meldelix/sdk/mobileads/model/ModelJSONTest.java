/*
 * Checks that ad engine JSON parses into the model. AdSlotResult.fromJSON turns a slot reply into
 * line items with their contents, targeting and reward. AdEvent writes itself to JSON and reads
 * itself back. The fixture strings use single quotes, which org.json accepts.
 */
package com.meldelix.sdk.mobileads.model;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelJSONTest {
  /**
   * CREDIT is kept apart so that the same text serves both inside the slot reply and as the
   * expected output of the credit's toJSON.
   */
  private static final String CREDIT = "{'impressionId':'imp1','adSlotName':'rw','providerPayload':'pp',"
      + "'providerPayloadSignature':'pps','rewardClaim':'rc','rewardClaimSignature':'rcs'}";
  /**
   * The first line item fills every field the test reads; the second is a third-party item with
   * empty contents and no targeting, incentive or localization block.
   */
  private static final String SLOT = "{'requestId':'req1','unfulfilledBitmask':'','errorMessage':null,'lineItems':["
      + "{'lineItemId':101,'creativeId':5001,'impressionId':'imp1','requestId':'req1','slotType':'Rewarded',"
      + "'creativeType':'Video','providerId':null,'rotationInterval':30,'rotationCap':2,"
      + "'useThirdPartyRefreshRate':true,'closeOnClickthrough':true,'closeDelay':5,'redirectURL':'http://x/click',"
      + "'internalFeaturesAccess':true,'contents':[{'class':'CONTENT','payload':'http://x/v.mp4'},"
      + "{'class':'BRANDED_ASSET','payload':'http://x/o.png'}],'clientTargeting':{'level':[1,2]},"
      + "'incentivized':{'credit':" + CREDIT + ",'reward':{'type':'coins','value':'10','validity':'1700000000000',"
      + "'validitySignature':'vs'}},'congratsMsg':'Well done','toastDuration':2,"
      + "'w2eLocalization':{'confirmDismissMessage':'Sure?'}},"
      + "{'lineItemId':102,'slotType':'Rewarded','creativeType':'ThirdParty','providerId':'mopub','contents':[]}]}";

  @Test
  public void selectAdsSlotParsesIntoResultAndLineItems() throws Exception {
    // The slot name comes from the argument rather than from the reply, and every line item takes
    // it, as getAdSlotName shows.
    AdSlotResult result = AdSlotResult.fromJSON("rw", new JSONObject(SLOT));
    assertEquals("req1", result.requestId);
    assertEquals("", result.serverUnfulfilledBitmask);
    assertNull(result.errorMessage);
    assertEquals(2, result.ads.size());
    // ad is the first entry of ads and lastAd is the last, as the same objects, which assertSame
    // proves.
    assertSame(result.ads.get(0), result.ad);
    assertSame(result.ads.get(1), result.lastAd);

    LineItem ad = result.ad;
    assertEquals(101, ad.getLineItemId());
    assertEquals(5001, ad.getCreativeId());
    assertEquals("imp1", ad.getImpressionId());
    assertEquals("req1", ad.getRequestId());
    assertEquals("rw", ad.getAdSlotName());
    assertEquals(LineItem.AdSlotType.Rewarded, ad.getAdSlotType());
    assertEquals(LineItem.AdCreativeType.Video, ad.getAdCreativeType());
    assertNull(ad.getProviderId());
    // The reply has no "providerTimeout" key, and that gives -1.
    assertEquals(-1, ad.getProviderTimeout());
    assertEquals(30, ad.getRotationInterval());
    assertEquals(2, ad.getRotationCap());
    assertTrue(ad.getUseThirdPartyRefreshRate() && ad.shouldCloseOnClickthrough() && ad.hasInternalFeaturesAccess());
    assertEquals(5, ad.getCloseDelay());
    assertEquals("http://x/click", ad.getRedirectURL());
    // Contents keep the order of the reply, so index 1 is the BRANDED_ASSET entry.
    assertEquals(AdContent.ContentClass.BRANDED_ASSET, ad.getAdContents().get(1).getContentClass());
    assertEquals("http://x/o.png", ad.getAdContents().get(1).getPayload());
    assertTrue(ad.hasAdContent() && ad.hasClientTargeting() && ad.isIncentivized());
    assertEquals("Well done", ad.getIncentivizedCongratsMsg());
    assertEquals(2, ad.getToastDuration());
    assertEquals("Sure?", ad.getWatchToEarnLocalizationMap().get("confirmDismissMessage"));
    IncentivizedReward reward = ad.getIncentivizedReward();
    assertTrue(reward.hasWorth());
    // The reward's fields are read as strings and kept as given, the validity included, so joining
    // them reproduces the reply's text.
    assertEquals("coins:10:1700000000000:vs",
        reward.getType() + ":" + reward.getValue() + ":" + reward.getValidity() + ":" + reward.getValiditySignature());
    // The credit goes back to the ad engine as it came.
    assertEquals(new JSONObject(CREDIT).toString(), ad.getIncentivizedCredit().toJSON().toString());

    LineItem last = result.lastAd;
    assertEquals(LineItem.AdCreativeType.ThirdParty, last.getAdCreativeType());
    assertEquals("mopub", last.getProviderId());
    // An empty "contents" array and absent "clientTargeting" and "incentivized" keys make all
    // three flags false, and a missing w2eLocalization gives a null map, not an empty one.
    assertFalse(last.hasAdContent() || last.hasClientTargeting() || last.isIncentivized());
    assertNull(last.getWatchToEarnLocalizationMap());
  }

  @Test
  public void slotWithoutInventoryHasNoAdAndRewardWithoutValueHasNoWorth() throws Exception {
    // An empty lineItems array leaves ad and lastAd null and ads empty, while the bitmask string
    // passes through unchanged.
    AdSlotResult result = AdSlotResult.fromJSON("b",
        new JSONObject("{'requestId':'r','unfulfilledBitmask':'1','lineItems':[]}"));
    assertNull(result.ad);
    assertNull(result.lastAd);
    assertTrue(result.ads.isEmpty());
    assertEquals("1", result.serverUnfulfilledBitmask);
    // A reward whose value is an empty string has no worth.
    assertFalse(new IncentivizedReward(new JSONObject("{'type':'coins','value':''}")).hasWorth());
  }

  @Test
  public void adEventRoundTripsThroughJSON() throws Exception {
    // put returns the event so calls can chain. The enum is written by its name, and a null value
    // leaves its key out of the JSON.
    AdEvent event = new AdEvent("failedLoadAd")
        .put("slot", "b").put("loadMs", 12L).put("cause", AdEvent.FailedLoadAdCause.Timeout).put("none", null);
    // The attempt count goes under "attempt", and "ts" is filled in as a positive time without
    // ever being put.
    event.setAttemptCount(3);
    JSONObject json = event.toJSON();
    assertEquals("Timeout", json.getString("cause"));
    assertFalse(json.has("none"));
    assertEquals(3, json.getInt("attempt"));
    assertTrue(json.getLong("ts") > 0);

    // fromJSON reads back every field, and writing the result again gives the same JSON text; the
    // id stays null because none was set.
    AdEvent back = AdEvent.fromJSON(json.toString());
    assertEquals("failedLoadAd", back.getType());
    assertEquals(3, back.getAttemptCount());
    assertNull(back.getId());
    assertEquals(json.toString(), back.toJSON().toString());
    // Text that does not parse, or JSON that has no type, gives null rather than an exception.
    assertNull(AdEvent.fromJSON("not json"));
    assertNull(AdEvent.fromJSON("{'ts':1}"));
  }
}
