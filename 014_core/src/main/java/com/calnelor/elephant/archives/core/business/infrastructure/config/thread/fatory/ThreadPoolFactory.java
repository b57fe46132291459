/*
 * Builds thread pools in two forms, a Spring ThreadPoolTaskExecutor and a plain
 * ThreadPoolExecutor. Each names its threads with the given prefix through NamedThreadFactory and
 * rejects overflow through AbortPolicyWithReport using that same prefix, while only the Spring
 * form also wraps tasks with MdcTaskDecorator.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.fatory;

import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.NamedThreadFactory;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support.AbortPolicyWithReport;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support.MdcTaskDecorator;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 类描述：线程池工厂
 **/
public class ThreadPoolFactory {

    public static ThreadPoolTaskExecutor createThreadPoolTaskExecutor(String prefix, int corePoolSize, int maximumPoolSize, int keepAliveSecond, int blockQueueSize) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Each size or time that is zero or negative is skipped, so the executor keeps its own
        // default for that setting.
        if (corePoolSize > 0) {
            executor.setCorePoolSize(corePoolSize);
        }
        if (maximumPoolSize > 0) {
            executor.setMaxPoolSize(maximumPoolSize);
        }
        if (keepAliveSecond > 0) {
            executor.setKeepAliveSeconds(keepAliveSecond);
        }
        if (blockQueueSize > 0) {
            executor.setQueueCapacity(blockQueueSize);
        }
        executor.setRejectedExecutionHandler(new AbortPolicyWithReport(prefix));
        executor.setThreadFactory(new NamedThreadFactory(prefix, false));
        executor.setTaskDecorator(new MdcTaskDecorator());
        // Creates the underlying pool; without this call the executor cannot accept tasks.
        executor.initialize();
        return executor;
    }

    public static ThreadPoolExecutor createThreadPoolExecutor(String prefix, int corePoolSize, int maximumPoolSize, int keepAliveSecond, int blockQueueSize) {
        // Values pass straight through, so out-of-range ones throw IllegalArgumentException here.
        // With core 2, max 4 and queue 100, threads beyond 2 start only once 100 tasks wait, and a
        // task arriving while 4 run and 100 wait is rejected.
        return new ThreadPoolExecutor(corePoolSize,
                maximumPoolSize,
                keepAliveSecond,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(blockQueueSize),
                new NamedThreadFactory(prefix, false),
                new AbortPolicyWithReport(prefix)) {
        };
    }
}
