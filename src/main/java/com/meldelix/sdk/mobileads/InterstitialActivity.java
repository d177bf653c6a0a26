package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The full-screen {@link AdContainer}. It finds its controller by the "DELEGATE_ID" extra
 * ({@link InterstitialAdContainerDelegateProvider}) and tells it about its life cycle and the
 * user's close requests.
 */
public class InterstitialActivity extends Activity implements AdContainer {

  static final String EXTRA_DELEGATE_ID = "DELEGATE_ID";

  private InterstitialAdContainerDelegate mDelegate;
  private FrameLayout mContentFrame;
  private Button mCloseButton;

  /**
   * Builds the container layout: the content frame filling the screen and the close button at the
   * top right, hidden until closing is allowed.
   */
  static FrameLayout buildLayout(FrameLayout contentFrame, Button closeButton) {
    FrameLayout root = new FrameLayout(contentFrame.getContext());
    root.addView(contentFrame, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    closeButton.setText("X");
    closeButton.setVisibility(View.GONE);
    root.addView(closeButton, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    return root;
  }

  /**
   * Replaces what the frame shows with the view, taking it from any former parent.
   */
  static void setContent(ViewGroup frame, View view) {
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    frame.removeAllViews();
    frame.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mDelegate = InterstitialAdContainerDelegateProvider.getDelegate(
        getIntent().getStringExtra(EXTRA_DELEGATE_ID));
    if (mDelegate == null) {
      // the controller is gone, there is nothing to show
      finish();
      return;
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    mContentFrame = new FrameLayout(this);
    mCloseButton = new Button(this);
    mCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    FrameLayout root = buildLayout(mContentFrame, mCloseButton);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);

    mDelegate.onAdContainerCreated(this);
    if (mDelegate.isCloseAllowed()) {
      showCloseButton();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mDelegate != null) {
      mDelegate.onAdContainerVisible(this);
    }
  }

  @Override
  protected void onPause() {
    if (mDelegate != null) {
      mDelegate.onAdContainerHidden(this);
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (mDelegate != null) {
      mDelegate.onAdContainerDestroyed(this);
      mDelegate = null;
    }
    super.onDestroy();
  }

  /**
   * Back asks the controller to close; it closes the container when closing is allowed.
   */
  @Override
  public void onBackPressed() {
    if (mDelegate != null) {
      mDelegate.onUserRequestedClose(this);
    }
  }

  @Override
  public Context getContext() {
    return this;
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

  @Override
  public void closeAd() {
    finish();
  }

  @Override
  public void addContentView(View view) {
    setContent(mContentFrame, view);
  }

  @Override
  public void removeContentView(View view) {
    mContentFrame.removeView(view);
  }
}
