/*
 * Drives the image, video and MRAID creative adapters, the interstitial activity and the banner
 * view, and checks the exact sequence of callbacks they make. Every collaborator interface is a
 * dynamic proxy that appends its calls to one shared list. A local HTTP server serves a small PNG
 * under /ok, so downloads really happen. Asynchronous loads are awaited by polling that list while
 * idling the main looper, and tests clear the list before the step whose calls they compare.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Creative adapters and containers. */
@RunWith(RobolectricTestRunner.class)
public class CreativeViewsTest {
  /**
   * Shared log, in call order, filled by every recorder proxy and by the hand-written container.
   */
  private final List<String> calls = new ArrayList<>();
  /**
   * Answer returned by recorder methods with a boolean result, so it decides whether close is
   * allowed.
   */
  private boolean closeAllowed;
  private HttpServer server;
  private String base;

  /** A recorder of every call on the interface: "name" or "name:firstStringArg". */
  @SuppressWarnings("unchecked")
  private <T> T recorder(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      // Object methods are answered here without being logged, so hashing or comparing a proxy
      // leaves the call list untouched.
      if (name.equals("hashCode")) return System.identityHashCode(proxy);
      if (name.equals("equals")) return proxy == args[0];
      calls.add(name + (args != null && args.length > 0 && args[0] instanceof String ? ":" + args[0] : ""));
      Class<?> returnType = method.getReturnType();
      return returnType == boolean.class ? closeAllowed : returnType == float.class ? 1f : returnType == String.class ? name : null;
    });
  }

  private LineItem lineItem(String payload) throws Exception {
    return new LineItem(new JSONObject().put("lineItemId", 1).put("creativeType", "Image")
        .put("redirectURL", "http://click")
        .put("contents", new org.json.JSONArray().put(new JSONObject().put("class", "CONTENT").put("payload", payload))), "slot");
  }

  @Before
  public void startServer() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Encodes a 2x2 bitmap as PNG, so the server returns bytes that decode as a real image.
    Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    final byte[] body = png.toByteArray();
    // Port 0 binds an ephemeral loopback port; the real port is read back into base after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/ok", ex -> {
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void awaitCall() throws InterruptedException {
    // Waits up to 500 rounds of 10 ms, about five seconds, for the first logged call. Each round
    // idles the main looper so callbacks posted from background loads can run.
    for (int i = 0; i < 500 && calls.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private AdContainer container(final FrameLayout frame) {
    return new AdContainer() {
      public android.content.Context getContext() { return frame.getContext(); }
      public void showCloseButton() { calls.add("showCloseButton"); }
      public void hideCloseButton() { calls.add("hideCloseButton"); }
      public void closeAd() { }
      // Places the creative view in the frame through InterstitialActivity.setContent, so the
      // image test can find it as the frame's first child.
      public void addContentView(View v) { InterstitialActivity.setContent(frame, v); }
      public void removeContentView(View v) { frame.removeView(v); }
    };
  }

  @Test
  public void imageDownloadsShowsAndClicksThrough() throws Exception {
    CreativeAdapterDelegate delegate = recorder(CreativeAdapterDelegate.class);
    ImageCreativeAdapter adapter = new ImageCreativeAdapter(lineItem(base + "/ok"),
        ImageCreativeAdapter.PlacementType.Banner, delegate, recorder(AdReportService.class));
    adapter.loadAd(Robolectric.buildActivity(Activity.class).get());
    awaitCall();
    assertEquals("[onLoadedAd]", calls.toString());

    FrameLayout frame = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
    adapter.showAd(container(frame));
    calls.clear();
    // A click on the creative must open the redirect URL, then tell the delegate, then report the
    // click, in that order.
    frame.getChildAt(0).performClick();
    assertEquals("[openURL:http://click, onClickedAd, reportClick]", calls.toString());
  }

  @Test
  public void imageNotFoundFailsToLoad() throws Exception {
    // Only paths under /ok have a handler, so HttpServer answers this URL with 404, and loading
    // must end in onFailedToLoadAd alone.
    new ImageCreativeAdapter(lineItem(base + "/missing.png"), ImageCreativeAdapter.PlacementType.Interstitial,
        recorder(CreativeAdapterDelegate.class), recorder(AdReportService.class))
        .loadAd(Robolectric.buildActivity(Activity.class).get());
    awaitCall();
    assertEquals("[onFailedToLoadAd]", calls.toString());
  }

  @Test
  public void videoCachesThenCreditsAndAllowsCloseAtItsEnd() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    VideoCreativeAdapter adapter = new VideoCreativeAdapter(lineItem(base + "/ok"),
        recorder(CreativeAdapterDelegate.class), recorder(AdReportService.class));
    adapter.loadAd(activity);
    awaitCall();
    assertEquals("[onLoadedAd]", calls.toString());
    // The video payload is the PNG from /ok; the check is only that exactly one cached file has a
    // name starting with video_.
    assertEquals(1, activity.getCacheDir().listFiles(f -> f.getName().startsWith("video_")).length);

    adapter.showAd(container(new FrameLayout(activity)));
    calls.clear();
    // With closeAllowed set, the recorded isCloseAllowed answers true, which is why
    // showCloseButton follows it.
    closeAllowed = true;
    adapter.onVideoCompleted();
    assertEquals("[onIncentivizedAdCredit, setCloseAllowed, isCloseAllowed, showCloseButton]", calls.toString());
  }

  @Test
  public void mraidPageLoadAndCreativeRequests() throws Exception {
    CreativeAdapterDelegate delegate = recorder(CreativeAdapterDelegate.class);
    MRAIDCreativeAdapter adapter = new MRAIDCreativeAdapter(lineItem("<html>ad</html>"),
        MRAIDWebView.PlacementType.Inline, delegate, recorder(AdReportService.class));
    adapter.loadAd(Robolectric.buildActivity(Activity.class).get());
    MRAIDWebView web = (MRAIDWebView) adapter.getContent();
    android.webkit.WebViewClient client = web.getWebViewClient();
    calls.clear();
    client.onPageFinished(web, "about:blank");
    assertEquals("[onLoadedAd]", calls.toString());

    calls.clear();
    assertTrue(client.shouldOverrideUrlLoading(web, "mraid://open?url=http%3A%2F%2Fshop"));
    client.shouldOverrideUrlLoading(web, "mraid://expand");
    client.shouldOverrideUrlLoading(web, "mraid://close");
    client.shouldOverrideUrlLoading(web, "mraid://close");
    // Expand yields onAdResized, the first close collapses the expanded ad, and only the second
    // close asks the delegate to close the creative.
    assertEquals("[openURL:http://shop, onClickedAd, reportClick, onAdResized, onAdCollapsed, "
        + "onCreativeAdapterRequestClose]", calls.toString());
    assertEquals(false, client.shouldOverrideUrlLoading(web, "http://page"));
  }

  private InterstitialActivity startActivity(String delegateId) {
    Intent intent = new Intent().putExtra(InterstitialActivity.EXTRA_DELEGATE_ID, delegateId);
    return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
  }

  private View closeButton(InterstitialActivity activity) {
    // Relies on the activity's layout: the first child of the content view is a group whose second
    // child is the close button.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return root.getChildAt(1);
  }

  @Test
  public void interstitialActivityShowsCloseOnlyWhenAllowedAndAsksToClose() {
    InterstitialAdContainerDelegate delegate = recorder(InterstitialAdContainerDelegate.class);
    // The provider hands back an id, which the activity receives as an intent extra and uses to
    // look the delegate up.
    String id = InterstitialAdContainerDelegateProvider.onDelegateCreated(delegate).getId();
    InterstitialActivity activity = startActivity(id);
    // isCloseAllowed answers false here, so the close button starts out GONE.
    assertEquals("[onAdContainerCreated, isCloseAllowed, onAdContainerVisible]", calls.toString());
    View close = closeButton(activity);
    assertEquals(View.GONE, close.getVisibility());
    activity.showCloseButton();
    assertEquals(View.VISIBLE, close.getVisibility());

    calls.clear();
    activity.onBackPressed();
    close.performClick();
    // The back press and the close button each produce one onUserRequestedClose.
    assertEquals("[onUserRequestedClose, onUserRequestedClose]", calls.toString());
    activity.closeAd();
    assertTrue(activity.isFinishing());

    closeAllowed = true;
    // The same id still resolves, and with isCloseAllowed now true the button is visible as soon
    // as the activity starts.
    assertEquals(View.VISIBLE, closeButton(startActivity(id)).getVisibility());
  }

  @Test
  public void interstitialActivityWithoutDelegateFinishes() {
    // An id with no registered delegate makes the activity finish during setup.
    assertTrue(startActivity("gone").isFinishing());
  }

  @Test
  public void bannerViewVisibilityDrivesRotationAndDestroyForwards() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerView banner = new BannerView(activity);
    banner.initialize(recorder(BannerAd.class), recorder(BannerAdContainerDelegate.class));
    activity.addContentView(banner, new FrameLayout.LayoutParams(10, 10));
    // Runs the work queued on the main looper after attaching the banner, before the visibility
    // changes start.
    shadowOf(Looper.getMainLooper()).idle();
    banner.setVisibility(View.INVISIBLE);
    banner.setVisibility(View.VISIBLE);
    banner.onViewShown();
    banner.destroy();
    ((ViewGroup) banner.getParent()).removeView(banner);
    // Each visibility change maps to one container callback, and onViewShown and destroy are
    // forwarded to the ad; removing the view after destroy adds nothing.
    assertEquals("[onAdContainerVisible, onAdContainerHidden, onAdContainerVisible, onViewShown, destroy]",
        calls.toString());
  }
}
