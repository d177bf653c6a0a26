package com.meldelix.sdk.mobileads;

import java.util.HashMap;
import java.util.UUID;

/**
 * Hands out ids for full-screen container delegates, so a container started by an intent can
 * find its controller from the id in its extras.
 */
public class InterstitialAdContainerDelegateProvider {
  private static final HashMap<String, InterstitialAdContainerDelegate> sDelegates =
      new HashMap<String, InterstitialAdContainerDelegate>();

  /**
   * An id that stands for one registered delegate.
   */
  public static class InterstitialAdContainerDelegateId {
    private final String mId;

    InterstitialAdContainerDelegateId(String id) {
      mId = id;
    }

    public String getId() {
      return mId;
    }
  }

  public static synchronized InterstitialAdContainerDelegateId onDelegateCreated(
      InterstitialAdContainerDelegate delegate) {
    String id = UUID.randomUUID().toString();
    sDelegates.put(id, delegate);
    return new InterstitialAdContainerDelegateId(id);
  }

  public static synchronized void onDelegateDestroyed(InterstitialAdContainerDelegateId delegateId) {
    if (delegateId != null) {
      sDelegates.remove(delegateId.getId());
    }
  }

  /**
   * Returns the delegate registered under the id, or null once it was destroyed.
   */
  public static synchronized InterstitialAdContainerDelegate getDelegate(String id) {
    return id == null ? null : sDelegates.get(id);
  }
}
