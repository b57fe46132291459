/*
 * Creates threads named with a prefix and a running number, and marks each as daemon or not as
 * configured.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix-thread-N.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * Starts at 1 and is atomic, so concurrent newThread calls get distinct numbers.
     */
    private final AtomicInteger threadNum = new AtomicInteger(1);
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix + "-thread-";
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // With prefix "io", successive threads are named io-thread-1, io-thread-2 and so on.
        Thread thread = new Thread(runnable, prefix + threadNum.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
