package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * A CompletionBlock that carries how long the auth step (authMs) and the call itself (callMs) took.
 */
public abstract class TimestampedCompletionBlock<Result> implements CompletionBlock<Result> {
    public long authMs;
    public long callMs;
}
