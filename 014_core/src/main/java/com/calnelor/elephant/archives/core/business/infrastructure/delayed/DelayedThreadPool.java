/*
 * Provides one process-wide executor for delayed-queue tasks. It is created lazily through a
 * holder class on the first getInstance call. Tasks run on a Spring ThreadPoolTaskExecutor wrapped
 * by TtlExecutors, so transmittable thread-local values captured at submit time are restored on
 * the worker thread. shutdown unwraps that wrapper by reflection and stops the underlying pool
 * once.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.delayed;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support.AbortPolicyWithReport;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.NamedThreadFactory;
import com.calnelor.elephant.archives.core.business.util.ReflectUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 功能描述: 延迟队列专用线程池
 *
 */
public class DelayedThreadPool {

    private static final Logger log = LoggerFactory.getLogger(DelayedThreadPool.class);

    private static final int PROCESSORS_COUNT = Runtime.getRuntime().availableProcessors();

    private Executor taskExecutor;

    /**
     * Makes any shutdown call after the first one do nothing.
     */
    private boolean shutdownFlag = false;

    private DelayedThreadPool() {
        String prefix = "delay";
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        // The maximum is 4 + 10 = 14 threads. With a ThreadPoolExecutor, threads beyond the 4 core
        // ones are only added once the 1024-slot queue is full. After that, further tasks go to
        // AbortPolicyWithReport.
        executor.setMaxPoolSize(executor.getCorePoolSize() + 10);
        executor.setKeepAliveSeconds(60);
        executor.setQueueCapacity(1024);
        executor.setRejectedExecutionHandler(new AbortPolicyWithReport(prefix));
        executor.setThreadFactory(new NamedThreadFactory(prefix, false));
        executor.initialize();
        taskExecutor = TtlExecutors.getTtlExecutor(executor.getThreadPoolExecutor());
    }

    public static DelayedThreadPool getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    /**
     * The JVM initializes this holder class on first access, which gives one instance without
     * explicit locking.
     */
    private static class SingletonClassInstance {
        private static final DelayedThreadPool INSTANCE = new DelayedThreadPool();
    }

    void shutdown() {
        if (!shutdownFlag) {
            shutdownFlag = true;
            // unwrap is invoked on the TTL wrapper to reach the ThreadPoolExecutor it decorates. A
            // null result leaves the pool running, and nothing is logged.
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) ReflectUtil.invoke(getTaskExecutor(), "unwrap");
            if (null != threadPoolExecutor) {
                // Queued and running tasks may finish, but no new tasks are accepted.
                threadPoolExecutor.shutdown();
                log.info("延迟队列线程池:{}关闭", getTaskExecutor());
            }
        }
    }

    public Executor getTaskExecutor() {
        return taskExecutor;
    }
}
