/*
 * Spring configuration that builds the "taketime" pool, labelled for slow or non-urgent work, with
 * defaults of 8 core threads, 20 maximum, a 60-second keep-alive and a 2048-task queue; init
 * creates it after property injection.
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
 * description: 耗时/不急操作
 **/
@Configuration
public class TakeTimeThreadPoolTaskExecutor implements MyThreadPoolExecutor {

    @Value("${spring.async.taketime.keepAliveSecond:60}")
    private int keepAliveSecond;
    @Value("${spring.async.taketime.corePoolSize:8}")
    private int corePoolSize;
    @Value("${spring.async.taketime.maxPoolSize:20}")
    private int maxPoolSize;
    /**
     * Threads above core start only when the queue is full. With the defaults, 8 running tasks
     * plus 2048 queued ones bring in threads 9 to 20, and a task arriving while 20 run and 2048
     * wait goes to the rejection handler.
     */
    @Value("${spring.async.taketime.blockQueueSize:2048}")
    private int blockQueueSize;

    private ThreadPoolTaskExecutor executor;

    @PostConstruct
    private void init() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = ThreadPoolFactory.createThreadPoolTaskExecutor(getThreadPrefix(), corePoolSize, maxPoolSize, keepAliveSecond, blockQueueSize);
        executor = threadPoolTaskExecutor;
    }

    @Override
    public Executor executor() {
        // Wraps the raw pool on each call so TransmittableThreadLocal values from the submitting
        // thread reach the task.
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
