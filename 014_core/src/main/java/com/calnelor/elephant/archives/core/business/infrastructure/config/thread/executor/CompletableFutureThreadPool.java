/*
 * Keeps one lazily created, process-wide ThreadPoolExecutor for CompletableFuture tasks, built
 * from fixed constants rather than configuration. The first getInstance call creates it with
 * thread prefix cf, and later calls return that same instance.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor;

import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.fatory.ThreadPoolFactory;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * CompletableFuture 使用的线程池单例
 */
@Slf4j
public final class CompletableFutureThreadPool extends ThreadPoolFactory {
    public static final int KEEP_ALIVE_SECOND = 120;
    public static final int CORE_POOL_SIZE = 4;
    public static final int MAX_POOL_SIZE = 20;
    public static final int BLOCK_QUEUE_SIZE = 2048;
    private static ThreadPoolExecutor threadPoolExecutor = null;

    public static ThreadPoolExecutor getInstance() {
        // Checked both outside and inside the lock, so only early callers synchronise and only the
        // first caller inside the lock creates the pool.
        if (null == threadPoolExecutor) {
            synchronized (ThreadPoolTaskExecutor.class) {
                if (null == threadPoolExecutor) {
                    threadPoolExecutor = createThreadPoolExecutor("cf", CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECOND, BLOCK_QUEUE_SIZE);
                }
            }
        }
        return threadPoolExecutor;
    }

    private CompletableFutureThreadPool() {
        // Throwing here also blocks construction through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
