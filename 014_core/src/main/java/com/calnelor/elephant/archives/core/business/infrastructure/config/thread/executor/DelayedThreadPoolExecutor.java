/*
 * Builds a configurable pool with thread prefix delay and exposes it both raw and wrapped for
 * TransmittableThreadLocal propagation. Spring injects the @Value fields first, then init creates
 * the pool from them, so executor() and conreteExecutor() must not be called before
 * initialisation. Unlike the global and taketime holders, this one can be shut down through
 * shutdown().
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.MyThreadPoolExecutor;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.fatory.ThreadPoolFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@Slf4j
public class DelayedThreadPoolExecutor implements MyThreadPoolExecutor {

    /**
     * Defaults are a 120 s idle keep-alive, 4 core and 40 max threads, and a queue size of 2048.
     */
    @Value("${spring.async.delayed.keepAliveSecond:120}")
    private int keepAliveSecond;

    @Value("${spring.async.delayed.corePoolSize:4}")
    private int corePoolSize;

    @Value("${spring.async.delayed.maxPoolSize:40}")
    private int maxPoolSize;

    @Value("${spring.async.delayed.blockQueueSize:2048}")
    private int blockQueueSize;

    private ThreadPoolTaskExecutor executor;

    /**
     * Set by the first shutdown call, so later calls do nothing.
     */
    private boolean shutdownFlag = false;

    @PostConstruct
    private void init() {
        executor = ThreadPoolFactory.createThreadPoolTaskExecutor(
                getThreadPrefix(), corePoolSize, maxPoolSize, keepAliveSecond, blockQueueSize);
    }

    @Override
    public Executor executor() {
        // Each call creates a new wrapper around the same pool; values captured at submit time are
        // replayed in the worker and cleared after the task.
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
        return "delay";
    }

    public void shutdown() {
        if (!shutdownFlag) {
            shutdownFlag = true;
            ThreadPoolExecutor threadPoolExecutor = conreteExecutor();
            if (null != threadPoolExecutor) {
                // Stops new submissions, while queued and running tasks still finish; the call
                // does not wait for them.
                threadPoolExecutor.shutdown();
                log.info("延迟队列线程池:{}关闭", executor);
            }
        }
    }

    @Override
    public int getBlockQueueSize() {
        return blockQueueSize;
    }
}
