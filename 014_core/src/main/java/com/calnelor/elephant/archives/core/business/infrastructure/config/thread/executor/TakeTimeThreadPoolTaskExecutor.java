/*
 * Builds the pool that AsyncThreadPoolConfiguration exposes as the takeTimeExecutor bean, sized
 * from spring.async.taketime.* properties with thread prefix taketime. Spring injects the @Value
 * fields before init builds the pool from them, so after start-up the getters report the values
 * the pool was built with. This holder has no shutdown method of its own.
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
public class TakeTimeThreadPoolTaskExecutor implements MyThreadPoolExecutor {
    /**
     * Defaults are a 60 s keep-alive, 8 core and 20 max threads, and a queue size of 2048; its
     * core count is higher than the global pool's 6.
     */
    @Value("${spring.async.taketime.keepAliveSecond:60}")
    private int keepAliveSecond;

    @Value("${spring.async.taketime.corePoolSize:8}")
    private int corePoolSize;

    @Value("${spring.async.taketime.maxPoolSize:20}")
    private int maxPoolSize;

    @Value("${spring.async.taketime.blockQueueSize:2048}")
    private int blockQueueSize;

    private ThreadPoolTaskExecutor executor;

    @PostConstruct
    private void init() {
        executor = ThreadPoolFactory.createThreadPoolTaskExecutor(
                getThreadPrefix(), corePoolSize, maxPoolSize, keepAliveSecond, blockQueueSize);
    }

    @Override
    public Executor executor() {
        // Wraps the raw pool so TransmittableThreadLocal values from the submitting thread reach
        // the task; conreteExecutor gives the unwrapped pool, which skips that propagation.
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
        return "taketime";
    }

    @Override
    public int getBlockQueueSize() {
        return blockQueueSize;
    }
}
