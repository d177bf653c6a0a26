/*
 * Runs the interstitial, prestitial and banner controllers against proxy services and a fake
 * creative adapter. It checks fallback between line items, provider timeouts, skipping, the close
 * delay and banner rotation. The selectAds proxy captures the request id and listener, and answer
 * replays a server result to that listener with generated image line items. Each created adapter
 * is kept in order, and the tests call the controller's adapter callbacks by hand. Timed behavior
 * is driven by advancing the main looper's clock.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Line-item fallback, provider timeout, prestitial skip, close delay and banner rotation. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
  /**
   * Names of every call made on any proxy, in order; assertions look here for delegate and
   * container calls.
   */
  private final List<String> mCalls = new ArrayList<String>();
  private final List<FakeAdapter> mAdapters = new ArrayList<FakeAdapter>();
  /**
   * Set by the last selectAds call; answer needs both the id and the listener to reply to the
   * pending request.
   */
  private String mRequestId;
  private SelectAdsListener mListener;
  private Activity mActivity;
  private AdContainer mContainer;
  private AdReportService mReport;

  /** An adapter the test drives through its controller's callbacks. */
  static class FakeAdapter extends BaseCreativeAdapter {
    boolean loading;
    boolean destroyed;

    FakeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService report) {
      super(ad, delegate, report);
    }

    public void loadAd(Context context) { loading = true; }
    public void cancelLoadAd() {}
    /**
     * FakeAdapter is a static nested class, so mContainer here can only be a field inherited from
     * the base adapter, which the banner test reads to see where the ad was shown.
     */
    public void showAd(AdContainer container) { mContainer = container; }
    public void resetCancelFlag() {}
    public void onAdVisible() {}
    public void doExplicitClick() {}
    public void onAdHidden() {}
    /**
     * Marks destruction before running the base class teardown, so tests can tell that an adapter
     * was discarded.
     */
    @Override public void destroyAd() { destroyed = true; super.destroyAd(); }
  }

  /** A proxy that records calls as "name" and answers zero, false or null. */
  @SuppressWarnings("unchecked")
  private <T> T fake(Class<T> type) {
    return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          mCalls.add(method.getName());
          if (method.getName().equals("selectAds")) {
            // Argument positions follow selectAds(slots, requestId, targeting, max, listener) as
            // declared on the remote service.
            mRequestId = (String) args[1];
            mListener = (SelectAdsListener) args[4];
          }
          return answer(method);
        });
  }

  private static Object answer(Method method) {
    Class<?> returnType = method.getReturnType();
    // getMaxBannerLineItems answers 3; any other method gets a zero, false or null default, and
    // void methods get null.
    if (method.getName().equals("getMaxBannerLineItems")) return 3;
    if (returnType == boolean.class) return false;
    if (returnType == int.class) return 0;
    if (returnType == long.class) return 0L;
    if (returnType == float.class) return 0f;
    if (returnType == double.class) return 0d;
    return null;
  }

  @Before
  public void setUp() {
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    mContainer = fake(AdContainer.class);
    mReport = fake(AdReportService.class);
  }

  private <P extends BaseAdSlotControllerParameters> P params(P p, LineItem.AdSlotType type) {
    p.mRemoteService = fake(AdRemoteService.class);
    p.mReportService = mReport;
    p.mConfiguration = fake(AdConfiguration.class);
    // Must match the slot name that answer passes to AdSlotResult.fromJSON.
    p.mSlotName = "slotA";
    p.mSlotType = type;
    p.mClientConfigurationOptions = new ClientConfigOptions();
    return p;
  }

  private CreativeAdapter adapter(LineItem lineItem, CreativeAdapterDelegate delegate) {
    FakeAdapter adapter = new FakeAdapter(lineItem, delegate, mReport);
    mAdapters.add(adapter);
    return adapter;
  }

  private InterstitialController interstitial() {
    return new InterstitialController(mActivity,
        params(new InterstitialControllerParameters(), LineItem.AdSlotType.Interstitial)) {
      // Swapping in FakeAdapter keeps loading under test control and records every adapter the
      // controller creates.
      @Override CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        return adapter(lineItem, this);
      }
    };
  }

  /** Answers the pending selectAds with image line items, each given as extra JSON fields. */
  private void answer(String type, String... items) throws Exception {
    StringBuilder lineItems = new StringBuilder();
    for (int i = 0; i < items.length; i++) {
      // Ids count up from 101, and each extra string is appended inside the item's object, so a
      // non-empty one must start with a comma, as in ,"closeDelay":5.
      lineItems.append(i > 0 ? "," : "").append("{\"lineItemId\":").append(101 + i)
          .append(",\"slotType\":\"").append(type).append("\",\"creativeType\":\"Image\",")
          .append("\"contents\":[{\"class\":\"CONTENT\",\"payload\":\"x.png\"}]")
          .append(items[i]).append("}");
    }
    JSONObject slot = new JSONObject("{\"requestId\":\"" + mRequestId
        + "\",\"unfulfilledBitmask\":\"\",\"lineItems\":[" + lineItems + "]}");
    // Replies with the captured request id, so the result matches the controller's pending
    // request.
    mListener.onSelectAdsComplete(mRequestId,
        Collections.singletonList(AdSlotResult.fromJSON("slotA", slot)));
  }

  private void idle(int seconds) {
    // idleFor moves the looper's clock forward and runs the tasks that fall due, which is how
    // timeouts and delays fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void failingLineItemFallsBackToNextThenFailsWhenNoneLeft() throws Exception {
    InterstitialController controller = interstitial();
    controller.setDelegate(fake(InterstitialAdDelegate.class));
    controller.precache();
    answer("Interstitial", "", "");

    // The first failure destroys that adapter and starts loading the next line item, without
    // telling the delegate.
    controller.onFailedToLoadAd(mAdapters.get(0), "broken image");
    assertEquals(2, mAdapters.size());
    assertTrue(mAdapters.get(0).destroyed);
    assertTrue(mAdapters.get(1).loading);
    assertFalse(mCalls.contains("onFailedToLoadAd"));

    // With no line item left, the failure reaches the delegate and nothing is loaded.
    controller.onFailedToLoadAd(mAdapters.get(1), "broken too");
    assertTrue(mCalls.contains("onFailedToLoadAd"));
    assertFalse(controller.isLoaded());
  }

  @Test
  public void providerTimeoutFallsBackButNotForTheLastItem() throws Exception {
    InterstitialController controller = interstitial();
    controller.setDelegate(fake(InterstitialAdDelegate.class));
    controller.precache();
    answer("Interstitial", ",\"providerTimeout\":2", ",\"providerTimeout\":2");

    // With providerTimeout 2 there is no fallback after 1 second, but a new adapter appears after
    // 2 and the first is destroyed.
    idle(1);
    assertEquals(1, mAdapters.size());
    idle(1);
    assertEquals(2, mAdapters.size());
    assertTrue(mAdapters.get(0).destroyed);

    // The last line item has nothing to fall back to, so even 60 seconds later no adapter is added
    // and no failure is reported, and the item can still load.
    idle(60);
    assertEquals(2, mAdapters.size());
    assertFalse(mCalls.contains("onFailedToLoadAd"));
    controller.onLoadedAd(mAdapters.get(1));
    assertTrue(controller.isLoaded());
  }

  @Test
  public void prestitialWithoutLoadedAdIsSkipped() throws Exception {
    PrestitialController controller = new PrestitialController(mActivity,
        params(new PrestitialControllerParameters(), LineItem.AdSlotType.Prestitial)) {
      @Override CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        return adapter(lineItem, this);
      }
    };
    controller.setDelegate(fake(PrestitialAdDelegate.class));
    controller.precache();

    // With nothing loaded yet, the delegate hears onSkippedAd, no activity starts and the state
    // stays IDLE.
    controller.showIfAvailable();
    assertTrue(mCalls.contains("onSkippedAd"));
    assertNull(shadowOf(mActivity.getApplication()).getNextStartedActivity());
    assertSame(BaseInterstitialController.Interstitial.DisplayState.IDLE, controller.getDisplayState());

    answer("Prestitial", "");
    controller.onLoadedAd(mAdapters.get(0));
    controller.showIfAvailable();
    // Once an ad has loaded, showing it starts InterstitialActivity.
    assertEquals(InterstitialActivity.class.getName(),
        shadowOf(mActivity.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void closeDelayGatesClosing() throws Exception {
    InterstitialController controller = interstitial();
    controller.precache();
    answer("Interstitial", ",\"closeDelay\":5");
    controller.onLoadedAd(mAdapters.get(0));
    controller.show(mActivity);
    controller.onAdContainerCreated(mContainer);

    // closeDelay 5 blocks closing: an early user request does not reach closeAd, and 4 seconds are
    // not enough.
    assertFalse(controller.isCloseAllowed());
    controller.onUserRequestedClose(mContainer);
    assertFalse(mCalls.contains("closeAd"));
    idle(4);
    assertFalse(controller.isCloseAllowed());
    idle(1);
    // At 5 seconds close becomes allowed and the button is shown; after that, a request closes the
    // ad.
    assertTrue(controller.isCloseAllowed());
    assertTrue(mCalls.contains("showCloseButton"));
    controller.onUserRequestedClose(mContainer);
    assertTrue(mCalls.contains("closeAd"));
  }

  @Test
  public void bannerRotationBringsTheNextAd() throws Exception {
    BannerControllerParameters p = params(new BannerControllerParameters(), LineItem.AdSlotType.Banner);
    p.mAdContainer = mContainer;
    BannerController banner = new BannerController(mActivity, p) {
      @Override CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        return adapter(lineItem, this);
      }
    };
    banner.setDelegate(fake(BannerAdDelegate.class));
    // Container visibility makes the banner request ads, which sets mRequestId before answer uses
    // it.
    banner.onAdContainerVisible(mContainer);
    answer("Banner", ",\"rotationInterval\":30");
    banner.onLoadedAd(mAdapters.get(0));
    assertSame(mContainer, mAdapters.get(0).mContainer);

    String firstRequest = mRequestId;
    idle(30);
    // After the 30 second rotation interval, a new request with a different id is made.
    assertFalse(firstRequest.equals(mRequestId));
    answer("Banner", ",\"rotationInterval\":30");
    banner.onLoadedAd(mAdapters.get(1));
    assertSame(mContainer, mAdapters.get(1).mContainer);
    // The next ad goes into the same container, the previous adapter is destroyed, and the
    // delegate is told once per displayed ad.
    assertTrue(mAdapters.get(0).destroyed);
    assertEquals(2, Collections.frequency(mCalls, "onDisplayedAd"));
  }
}
