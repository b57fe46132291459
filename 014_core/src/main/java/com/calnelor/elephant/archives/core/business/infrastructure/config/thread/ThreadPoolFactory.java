/*
 * Builds and initializes a Spring ThreadPoolTaskExecutor for every pool configuration. It applies
 * only positive sizes and attaches a prefix-named thread factory, a rejection handler and a
 * per-task decorator.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ThreadPoolFactory {
    /**
     * 构造线程池实例
     *
     * @param prefix          线程池名
     * @param corePoolSize    核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveSecond 保活时间秒
     * @param blockQueueSize  阻塞队列大小
     * @return 线程池实例
     */
    public static ThreadPoolTaskExecutor createThreadPoolTaskExecutor(String prefix, int corePoolSize, int maximumPoolSize, int keepAliveSecond, int blockQueueSize) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Zero or negative values leave Spring's defaults in place, for example a queue capacity
        // of Integer.MAX_VALUE.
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
        // Must come after every setter, since the underlying ThreadPoolExecutor is built from the
        // settings held at this point.
        executor.initialize();
        return executor;
    }
}
