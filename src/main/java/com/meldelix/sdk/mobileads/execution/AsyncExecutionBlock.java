package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute() on the executor's thread and hands its result to the CompletionBlock on the main
 * looper.
 */
public abstract class AsyncExecutionBlock<Result> implements Runnable {
    private final CompletionBlock<Result> mCompletion;

    public AsyncExecutionBlock(CompletionBlock<Result> completion) {
        mCompletion = completion;
    }

    protected abstract Result execute();

    @Override
    public void run() {
        final Result result = execute();
        if (mCompletion == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCompletion.onComplete(result);
            }
        });
    }
}
