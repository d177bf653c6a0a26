/*
 * Shows an interstitial as a full-screen translucent dialog. The slot's container delegate is
 * looked up by id, and the dialog reports its lifecycle to that delegate. The delegate decides
 * when the ad may close, through the close button and back. Stopping the dialog reports it hidden
 * and destroyed once, then drops the delegate. Every later callback, and show itself, then does
 * nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The full-screen {@link AdContainer} for translucent creatives: the same as
 * {@link InterstitialActivity}, as a dialog over the game.
 */
public class InterstitialTranslucentDialog extends Dialog implements AdContainer {

  private InterstitialAdContainerDelegate mDelegate;
  private FrameLayout mContentFrame;
  private Button mCloseButton;

  public InterstitialTranslucentDialog(Context context, String delegateId) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    // Can be null when no delegate is registered under the id, and then show never displays the
    // dialog.
    mDelegate = InterstitialAdContainerDelegateProvider.getDelegate(delegateId);
  }

  /**
   * Shows nothing when the controller is gone.
   */
  @Override
  public void show() {
    if (mDelegate != null) {
      super.show();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContentFrame = new FrameLayout(getContext());
    mCloseButton = new Button(getContext());
    // The close button goes through onBackPressed, so a tap asks the delegate the same way back
    // does and does not dismiss the dialog directly.
    mCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    setContentView(InterstitialActivity.buildLayout(mContentFrame, mCloseButton));
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    mDelegate.onAdContainerCreated(this);
    // The button is shown at once only if close is already allowed; otherwise the delegate calls
    // showCloseButton later.
    if (mDelegate.isCloseAllowed()) {
      showCloseButton();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (mDelegate != null) {
      mDelegate.onAdContainerVisible(this);
    }
  }

  /**
   * A dialog stops only when it is dismissed: hidden, then destroyed.
   */
  @Override
  protected void onStop() {
    if (mDelegate != null) {
      InterstitialAdContainerDelegate delegate = mDelegate;
      // The field is cleared before the callbacks, so the hidden and destroyed pair is sent only
      // once, and back presses or starts that come afterward reach no delegate.
      mDelegate = null;
      delegate.onAdContainerHidden(this);
      delegate.onAdContainerDestroyed(this);
    }
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // Back does not dismiss the dialog itself; it only asks the delegate, which may refuse while
    // the close delay is running.
    if (mDelegate != null) {
      mDelegate.onUserRequestedClose(this);
    }
  }

  @Override
  public void showCloseButton() {
    if (mCloseButton != null) {
      mCloseButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hideCloseButton() {
    if (mCloseButton != null) {
      mCloseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Posted, so a close asked for while the dialog is still being created dismisses it too.
   */
  @Override
  public void closeAd() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        dismiss();
      }
    });
  }

  @Override
  public void addContentView(View view) {
    InterstitialActivity.setContent(mContentFrame, view);
  }

  @Override
  public void removeContentView(View view) {
    mContentFrame.removeView(view);
  }
}
