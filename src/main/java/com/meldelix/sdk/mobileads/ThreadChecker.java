/*
 * Checks that code runs on an expected thread, by default the stored main thread. A mismatch
 * builds an IllegalThreadError naming both threads. It then logs the error, throws it, or both,
 * depending on two static switches; with both switches off, a mismatch is silent.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

class ThreadChecker {
    private static final String LOG_TAG = "ThreadChecker";
    /**
     * Must be set before main-thread checks; while it is null, every assertOnMainThread call
     * fails, because the current thread is never null.
     */
    public static Thread MAIN_THREAD = null;
    public static boolean enableThreadErrors = false;
    public static boolean enableThreadLogs = false;

    public static class IllegalThreadError extends Error {
        private static final long serialVersionUID = 3965061260233210476L;

        public IllegalThreadError(Thread expectedThread) {
            super(new StringBuilder().append("Wrong Thread : ").append(Thread.currentThread().getName()).append(" Expected : ").append(expectedThread == null ? "null" : expectedThread.getName()).toString());
        }
    }

    public static void assertOnThread(Thread expectedThread) {
        if (Thread.currentThread() != expectedThread) {
            assertFailed(new IllegalThreadError(expectedThread), new StringBuilder().append("onThread ").append(expectedThread == null ? "null" : expectedThread.getName()).toString());
        }
    }

    public static void assertOnUiThread() {
        assertOnMainThread();
    }

    public static void assertOnMainThread() {
        assertOnThread(MAIN_THREAD);
    }

    private static void assertFailed(Error e, String message) {
        boolean isThreadError = e instanceof IllegalThreadError;
        if (isThreadError && enableThreadLogs) {
            AdLog.e(LOG_TAG, "ASSERT: " + message, e);
        }
        // Throwing does not depend on logging, so a mismatch can be thrown without any log line.
        if (isThreadError && enableThreadErrors) {
            throw e;
        }
    }
}
