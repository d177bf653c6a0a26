/*
 * Shows an image creative. loadAd downloads the payload URL on a new background thread, decodes it
 * into a Bitmap and posts the outcome to the main looper. There the delegate is told the load
 * succeeded or failed. showAd then wraps the bitmap in a clickable ImageView placed in the
 * container, and destroyAd removes that view and drops the bitmap.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an image creative: the image at the content payload URL is downloaded on a background
 * thread and shown in an ImageView; a tap follows the click-through.
 */
public class ImageCreativeAdapter extends BaseCreativeAdapter {

  public enum PlacementType { Banner, Interstitial }

  /**
   * Used for both the connect and the read timeout, so each may take up to 15 seconds.
   */
  private static final int TIMEOUT_MS = 15000;

  private final PlacementType mPlacementType;
  private Bitmap mBitmap;
  private ImageView mImageView;

  public ImageCreativeAdapter(LineItem ad, PlacementType placementType, CreativeAdapterDelegate delegate,
      AdReportService reportService) {
    super(ad, delegate, reportService);
    mPlacementType = placementType;
  }

  /**
   * Downloads the body of an HTTP GET of the url; any status other than 2xx throws.
   */
  static byte[] download(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // Any status outside 200 to 299, such as 404, throws before the body is read, and loadAd
      // reports it as a download failure.
      int status = connection.getResponseCode();
      if (status < 200 || status > 299) {
        throw new IOException("HTTP " + status + " for " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } finally {
      // Runs on both success and exception, so the connection is released either way.
      connection.disconnect();
    }
  }

  @Override
  public void loadAd(Context context) {
    // The content payload is used directly as the image URL.
    final String url = mContent.getPayload();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Downloading happens off the main thread, which Android requires for network access. Each
    // loadAd call starts its own thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        String error = null;
        Bitmap bitmap = null;
        try {
          byte[] data = download(url);
          // decodeByteArray returns null for bytes it cannot decode, which is turned into an error
          // message.
          bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
          if (bitmap == null) {
            error = "could not decode image " + url;
          }
        } catch (IOException e) {
          error = "could not download image: " + e.getMessage();
        }
        final Bitmap loaded = bitmap;
        final String errorMessage = error;
        // The outcome is posted to the main looper, so mBitmap is set and the delegate called on
        // the main thread.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            onImageLoaded(loaded, errorMessage);
          }
        });
      }
    }, "ImageCreativeAdapter").start();
  }

  private void onImageLoaded(Bitmap bitmap, String errorMessage) {
    // a destroyed adapter has no delegate any more
    if (mDelegate == null) {
      return;
    }
    if (bitmap == null) {
      mDelegate.onFailedToLoadAd(this, errorMessage);
    } else {
      mBitmap = bitmap;
      mDelegate.onLoadedAd(this);
    }
  }

  @Override
  public void cancelLoadAd() {
    // Nothing to cancel: the download result is kept
  }

  @Override
  public void resetCancelFlag() {
    // See cancelLoadAd
  }

  @Override
  public void showAd(AdContainer container) {
    mContainer = container;
    mImageView = new ImageView(container.getContext());
    mImageView.setImageBitmap(mBitmap);
    // Banners stretch the image to fill the view (FIT_XY); interstitials keep its aspect ratio
    // (FIT_CENTER).
    mImageView.setScaleType(mPlacementType == PlacementType.Banner
        ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
    mImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doClick();
      }
    });
    if (mDelegate != null) {
      mDelegate.onCreatedView(mImageView, this);
    }
    // The container replaces whatever content it held with this view.
    container.addContentView(mImageView);
  }

  @Override
  public void onAdVisible() {
  }

  @Override
  public void onAdHidden() {
  }

  @Override
  public void doExplicitClick() {
    doClick();
  }

  @Override
  public void destroyAd() {
    if (mImageView != null && mContainer != null) {
      mContainer.removeContentView(mImageView);
    }
    // Both references are dropped before the base class cleans up, so a later showAd would show no
    // image until the ad is loaded again.
    mImageView = null;
    mBitmap = null;
    super.destroyAd();
  }
}
