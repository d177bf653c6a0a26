package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler on the auth worker looper that gets and caches the anonymous session. Refresh requests
 * arriving while a sign-in runs share its outcome. Callbacks are answered on the main looper.
 */
public class DapiAnonAuthHandler extends Handler {
    private static final int MSG_REFRESH = 1;

    private final AnonymousAuthorizationProvider mAuthProvider;
    private final SessionCallback mSessionCallback;
    private final Handler mMainHandler;
    private final List<AnonAuthCallback> mPendingCallbacks = new ArrayList<AnonAuthCallback>();
    private volatile AnonymousSession mUserSession;
    private volatile boolean mShutdown;
    private boolean mRefreshing;

    /**
     * Told on the main looper each time a sign-in gives a session.
     */
    public interface SessionCallback {
        void onComplete();
    }

    /**
     * Answer to one session request. With forceRefresh false a cached session is given at once.
     */
    public static abstract class AnonAuthCallback {
        protected final boolean mForceRefresh;

        public AnonAuthCallback(boolean forceRefresh) {
            mForceRefresh = forceRefresh;
        }

        public abstract void onSuccess(AnonymousSession session);

        public abstract void onError(String errorMessage);
    }

    public DapiAnonAuthHandler(Context context, AnonymousAuthorizationProvider authProvider, Looper looper,
            SessionCallback sessionCallback) {
        super(looper);
        mAuthProvider = authProvider;
        mSessionCallback = sessionCallback;
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * @return the cached session, or null before the first successful sign-in
     */
    public AnonymousSession getUserSession() {
        return mUserSession;
    }

    /**
     * Signs in again on the worker looper.
     */
    public void refreshNow() {
        refreshNow(null);
    }

    public void refreshNow(AnonAuthCallback callback) {
        sendMessage(obtainMessage(MSG_REFRESH, callback));
    }

    /**
     * Drops queued requests; outcomes arriving later are ignored.
     */
    public void shutdown() {
        mShutdown = true;
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_REFRESH) {
            return;
        }
        final AnonAuthCallback callback = (AnonAuthCallback) msg.obj;
        final AnonymousSession session = mUserSession;
        if (callback != null && !callback.mForceRefresh && session != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(session);
                }
            });
            return;
        }
        synchronized (mPendingCallbacks) {
            if (callback != null) {
                mPendingCallbacks.add(callback);
            }
            if (mRefreshing) {
                return;
            }
            mRefreshing = true;
        }
        // The provider answers on the main looper.
        mAuthProvider.signIn(new AnonAuthCallback(true) {
            @Override
            public void onSuccess(AnonymousSession session) {
                mUserSession = session;
                for (AnonAuthCallback pending : finishRefresh()) {
                    pending.onSuccess(session);
                }
                if (!mShutdown && mSessionCallback != null) {
                    mSessionCallback.onComplete();
                }
            }

            @Override
            public void onError(String errorMessage) {
                for (AnonAuthCallback pending : finishRefresh()) {
                    pending.onError(errorMessage);
                }
            }
        });
    }

    private List<AnonAuthCallback> finishRefresh() {
        synchronized (mPendingCallbacks) {
            mRefreshing = false;
            List<AnonAuthCallback> callbacks = new ArrayList<AnonAuthCallback>(mPendingCallbacks);
            mPendingCallbacks.clear();
            if (mShutdown) {
                callbacks.clear();
            }
            return callbacks;
        }
    }
}
