/*
 * Builds the pool that AsyncThreadPoolConfiguration registers as the default @Async executor,
 * sized from spring.async.* properties with thread prefix global. The @Value fields are injected
 * before init runs, so the pool is built from the configured values. executor() wraps the pool for
 * TransmittableThreadLocal propagation on every call.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.MyThreadPoolExecutor;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.fatory.ThreadPoolFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class GlobalThreadPoolTaskExecutor implements MyThreadPoolExecutor {

    /**
     * Defaults are a 60 s keep-alive and 6 core and 20 max threads.
     */
    @Value("${spring.async.keepAliveSecond:60}")
    private int keepAliveSecond;

    @Value("${spring.async.corePoolSize:6}")
    private int corePoolSize;

    @Value("${spring.async.maxPoolSize:20}")
    private int maxPoolSize;

    /**
     * Defaults to 0, unlike the 2048 used by the delay and taketime pools; the factory receives
     * the value as is.
     */
    @Value("${spring.async.blockQueueSize:0}")
    private int blockQueueSize;

    private ThreadPoolTaskExecutor executor;

    @PostConstruct
    private void init() {
        executor = ThreadPoolFactory.createThreadPoolTaskExecutor(
                getThreadPrefix(), corePoolSize, maxPoolSize, keepAliveSecond, blockQueueSize);
    }

    @Override
    public Executor executor() {
        // Returns a new wrapper on each call, and every wrapper shares one underlying pool.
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
