/*
 * Downloads a video creative into the app cache on a background thread and plays it in a
 * VideoView. loadAd writes the payload URL's bytes to a .part file, renames it to a name derived
 * from the URL hash, and posts the outcome to the main looper. There onVideoLoaded records the
 * file and tells the delegate. showAd needs that file, so it must follow a successful load; it
 * builds the view, applies the delegate's volume once the player is prepared, and on completion
 * grants credit and allows closing. Visibility changes pause or resume playback until completion,
 * and destroyAd stops and removes the view.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays a video creative: the video at the content payload URL is downloaded into the app's cache
 * and played in a VideoView. Its end gives the incentivized credit and allows closing.
 */
public class VideoCreativeAdapter extends BaseCreativeAdapter {

  private File mVideoFile;
  private VideoView mVideoView;
  /**
   * Once true, visibility changes no longer restart or pause the video.
   */
  private boolean mCompleted = false;

  public VideoCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
    super(ad, delegate, reportService);
  }

  @Override
  public void loadAd(Context context) {
    final String url = mContent.getPayload();
    // The cache name comes from the URL's hash, so loading the same URL again reuses the file
    // already stored.
    final File file = new File(context.getCacheDir(), "video_" + Integer.toHexString(url.hashCode()));
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        String error = null;
        // a video already in the cache is not downloaded again
        if (!file.exists()) {
          // Writing to a separate .part file and renaming it afterwards means the final name
          // appears only for a complete download, so the exists check does not pick up a
          // half-written file.
          File partial = new File(file.getPath() + ".part");
          try {
            FileOutputStream out = new FileOutputStream(partial);
            try {
              // The video is fetched as one byte array and written in a single call.
              out.write(ImageCreativeAdapter.download(url));
            } finally {
              out.close();
            }
            if (!partial.renameTo(file)) {
              error = "could not store video " + file;
            }
          } catch (IOException e) {
            // The partial file is removed so a later load starts fresh.
            partial.delete();
            error = "could not download video: " + e.getMessage();
          }
        }
        final String errorMessage = error;
        // The result is handed to the main looper, so delegate callbacks run there.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            onVideoLoaded(file, errorMessage);
          }
        });
      }
    }, "VideoCreativeAdapter").start();
  }

  private void onVideoLoaded(File file, String errorMessage) {
    // Without a delegate the result is dropped and mVideoFile stays unset.
    if (mDelegate == null) {
      return;
    }
    if (errorMessage != null) {
      mDelegate.onFailedToLoadAd(this, errorMessage);
    } else {
      mVideoFile = file;
      mDelegate.onLoadedAd(this);
    }
  }

  @Override
  public void cancelLoadAd() {
    // Nothing to cancel: the downloaded file is kept
  }

  @Override
  public void resetCancelFlag() {
    // See cancelLoadAd
  }

  @Override
  public void showAd(AdContainer container) {
    mContainer = container;
    mVideoView = new VideoView(container.getContext());
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // The delegate's volume is applied to both channels once the player is prepared.
        if (mDelegate != null) {
          float volume = mDelegate.getVolumeForAd();
          mp.setVolume(volume, volume);
        }
      }
    });
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        onVideoCompleted();
      }
    });
    if (mDelegate != null) {
      // The delegate hears of the view before it is added to the container.
      mDelegate.onCreatedView(mVideoView, this);
    }
    container.addContentView(mVideoView);
    // Needs a successful load first, since mVideoFile is set only in onVideoLoaded.
    mVideoView.setVideoPath(mVideoFile.getPath());
    mVideoView.start();
  }

  /**
   * The video played to its end: the user earned the credit and may close the ad.
   */
  void onVideoCompleted() {
    mCompleted = true;
    if (mDelegate != null) {
      mDelegate.onIncentivizedAdCredit();
      mDelegate.setCloseAllowed();
    }
    onCloseAllowedChanged();
  }

  @Override
  public void onAdVisible() {
    // After completion the video is not started again, so showing the ad again does not replay it.
    if (mVideoView != null && !mCompleted) {
      mVideoView.start();
    }
  }

  @Override
  public void onAdHidden() {
    if (mVideoView != null && !mCompleted) {
      mVideoView.pause();
    }
  }

  @Override
  public void doExplicitClick() {
    doClick();
  }

  @Override
  public void destroyAd() {
    if (mVideoView != null) {
      // Playback stops before the view leaves the container, and the field is nulled so later
      // visibility calls do nothing.
      mVideoView.stopPlayback();
      if (mContainer != null) {
        mContainer.removeContentView(mVideoView);
      }
      mVideoView = null;
    }
    super.destroyAd();
  }
}
