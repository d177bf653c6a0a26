/*
 * Provides a single pool, created lazily and shared through getSharedThreadPool, for network calls
 * and storage writes. Its threads are named and run as daemons.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for network calls and storage writes. Its daemon threads end when idle.
 */
public class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30;

    private static ServiceThreadPoolExecutor sSharedThreadPool;

    private ServiceThreadPoolExecutor() {
        // Core and maximum size are both 4 and the queue is unbounded, so a fifth busy task waits
        // in the queue rather than starting a thread. Together with allowCoreThreadTimeOut, every
        // thread ends after 30 idle seconds.
        super(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "ServiceThreadPool-" + mCount.incrementAndGet());
                        // As a daemon, a pool thread does not keep the JVM running.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        allowCoreThreadTimeOut(true);
    }

    /**
     * Synchronized so that concurrent first calls create only one pool.
     */
    public static synchronized ServiceThreadPoolExecutor getSharedThreadPool() {
        if (sSharedThreadPool == null) {
            sSharedThreadPool = new ServiceThreadPoolExecutor();
        }
        return sSharedThreadPool;
    }
}
