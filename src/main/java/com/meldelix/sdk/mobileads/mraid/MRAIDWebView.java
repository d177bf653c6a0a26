package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for a rich (MRAID) creative. The creative's requests arrive as mraid:// URLs
 * (close, open?url=..., expand, resize) and are handed to the {@link Listener}.
 */
public class MRAIDWebView extends WebView {

  public enum PlacementType { Inline, Interstitial }

  /**
   * Hears the page load and the creative's requests.
   */
  public interface Listener {
    void onPageLoaded();

    void onPageFailed(String errorMessage);

    void onClose();

    // Opens the url, or follows the line item's click-through when it is empty
    void onOpen(String url);

    // Expand or resize: the creative grew beyond its default size
    void onResize();
  }

  private static final String MRAID_SCHEME = "mraid";

  private final Listener mListener;
  // Only the first page finish or failure is reported
  private boolean mPageDone = false;

  public MRAIDWebView(Context context, PlacementType placementType, Listener listener) {
    super(context);
    mListener = listener;
    getSettings().setJavaScriptEnabled(true);
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleURL(url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleURL(request.getUrl().toString());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (!mPageDone) {
          mPageDone = true;
          mListener.onPageLoaded();
        }
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && !mPageDone) {
          mPageDone = true;
          mListener.onPageFailed("page failed to load: " + error.getDescription());
        }
      }
    });
  }

  /**
   * Loads the creative: a payload starting with http:// or https:// is loaded as a URL, anything
   * else as HTML.
   */
  public void loadCreative(String payload) {
    if (payload.startsWith("http://") || payload.startsWith("https://")) {
      loadUrl(payload);
    } else {
      loadDataWithBaseURL(null, payload, "text/html", "UTF-8", null);
    }
  }

  /**
   * Hands an mraid:// URL to the listener and returns true; any other URL loads as usual.
   */
  boolean handleURL(String url) {
    Uri uri = Uri.parse(url);
    if (!MRAID_SCHEME.equals(uri.getScheme())) {
      return false;
    }

    String command = uri.getHost();
    if ("close".equals(command)) {
      mListener.onClose();
    } else if ("open".equals(command)) {
      mListener.onOpen(uri.getQueryParameter("url"));
    } else if ("expand".equals(command) || "resize".equals(command)) {
      mListener.onResize();
    }
    return true;
  }
}
