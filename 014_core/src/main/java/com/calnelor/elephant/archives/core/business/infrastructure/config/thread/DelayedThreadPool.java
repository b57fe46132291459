/*
 * Spring configuration that builds the "delay" thread pool from properties with defaults of 4 core
 * threads, 16 maximum, a 60-second keep-alive and a 1024-task queue. init runs after property
 * injection and must finish before executor() or conreteExecutor() is used, since both read the
 * pool it creates. executor() hands out the pool wrapped for TransmittableThreadLocal propagation,
 * while conreteExecutor() exposes the raw pool for statistics and shutdown.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * description: 延迟任务线程池
 **/
@Configuration
public class DelayedThreadPool implements MyThreadPoolExecutor {

    private static final Logger log = LoggerFactory.getLogger(DelayedThreadPool.class);

    @Value("${spring.async.delayed.keepAliveSecond:60}")
    private int keepAliveSecond;

    @Value("${spring.async.delayed.corePoolSize:4}")
    private int corePoolSize;

    @Value("${spring.async.delayed.maxPoolSize:16}")
    private int maxPoolSize;

    @Value("${spring.async.delayed.blockQueueSize:1024}")
    private int blockQueueSize;
    private ThreadPoolTaskExecutor executor;

    private boolean shutdownFlag = false;

    @PostConstruct
    private void init() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = ThreadPoolFactory.createThreadPoolTaskExecutor(getThreadPrefix(), corePoolSize, maxPoolSize, keepAliveSecond, blockQueueSize);
        executor = threadPoolTaskExecutor;
    }

    @Override
    public Executor executor() {
        // Each call builds a new TTL wrapper over the same pool; values in
        // TransmittableThreadLocals at submission are carried into the task.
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
        // Used as the thread name prefix, the rejection handler's label and the pool name in
        // health-check logs.
        return "delay";
    }

    public void shutdown() {
        //多次集中调用该方法只执行一次
        if (!shutdownFlag) {
            shutdownFlag = true;
            ThreadPoolExecutor threadPoolExecutor = this.conreteExecutor();
            if (null != threadPoolExecutor) {
                threadPoolExecutor.shutdown();
                log.info("延迟队列线程池:{}关闭", this.executor);
            }
        }
    }

    @Override
    public int getBlockQueueSize() {
        return blockQueueSize;
    }
}
