/*
 * Spring configuration that builds the "global" thread pool the same way as the other pools, with
 * defaults of 6 core threads, 20 maximum and a 60-second keep-alive. executor() returns the pool
 * wrapped for TransmittableThreadLocal propagation, and conreteExecutor() returns the raw pool.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 全局线程池.
 */
@Configuration
public class GlobalThreadPoolTaskExecutor implements MyThreadPoolExecutor {

    @Value("${spring.async.keepAliveSecond:60}")
    private int keepAliveSecond;
    @Value("${spring.async.corePoolSize:6}")
    private int corePoolSize;
    @Value("${spring.async.maxPoolSize:20}")
    private int maxPoolSize;
    /**
     * ThreadPoolFactory skips the default 0, leaving Spring's default queue capacity of
     * Integer.MAX_VALUE. A ThreadPoolExecutor adds threads above core only when its queue is full,
     * so the pool then stays at 6 threads and maxPoolSize has no effect.
     */
    @Value("${spring.async.blockQueueSize:0}")
    private int blockQueueSize;
    private ThreadPoolTaskExecutor executor;

    @PostConstruct
    private void init() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = ThreadPoolFactory.createThreadPoolTaskExecutor(getThreadPrefix(), corePoolSize, maxPoolSize, keepAliveSecond, blockQueueSize);
        executor = threadPoolTaskExecutor;
    }

    @Override
    public Executor executor() {
        return TtlExecutors.getTtlExecutor(executor.getThreadPoolExecutor());
    }

    @Override
    public ThreadPoolExecutor conreteExecutor() {
        return executor.getThreadPoolExecutor();
    }

    @Override
    public int getKeepAliveSecond() {
        return keepAliveSecond;
    }

    @Override
    public int getCorePoolSize() {
        return corePoolSize;
    }

    @Override
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    @Override
    public String getThreadPrefix() {
        return "global";
    }

    @Override
    public int getBlockQueueSize() {
        return blockQueueSize;
    }
}
