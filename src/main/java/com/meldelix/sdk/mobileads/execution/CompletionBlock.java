package com.meldelix.sdk.mobileads.execution;

/**
 * Receives the result of an asynchronous operation on the main looper.
 */
public interface CompletionBlock<Result> {
    void onComplete(Result result);
}
