/*
 * Holds one process-wide delayed-task pool, built on first use and shared by all callers through
 * getInstance. Tasks submitted via getTaskExecutor run on a bounded Spring-managed pool wrapped
 * with TTL, so thread-local context travels with each task. shutdown reaches the wrapped pool
 * again through an "unwrap" reflective call.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.extention;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support.AbortPolicyWithReport;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.NamedThreadFactory;
import com.calnelor.elephant.archives.core.business.util.ReflectUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class DelayedThreadPool {
    private static final Logger log = LoggerFactory.getLogger(DelayedThreadPool.class);

    /**
     * CPU 核心数
     */
    private static final int PROCESSORS_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * 关闭标记
     */
    private boolean shutdownFlag = false;

    private final Executor taskExecutor;


    private DelayedThreadPool() {
        String prefix = "delay";
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

        //核心线程数
        executor.setCorePoolSize(4);
        //最大线程数
        executor.setMaxPoolSize(executor.getCorePoolSize() + 16);
        executor.setKeepAliveSeconds(60);        //线程空闲时间阀值
        //队列长度
        executor.setQueueCapacity(1024);
        executor.setRejectedExecutionHandler(new AbortPolicyWithReport(prefix));
        executor.setThreadFactory(new NamedThreadFactory(prefix, false));
        executor.initialize();

        // TtlExecutors copies TransmittableThreadLocal values captured at submit time into the
        // worker thread running the task.
        this.taskExecutor = TtlExecutors.getTtlExecutor(executor.getThreadPoolExecutor());
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation builds INSTANCE exactly once.
     */
    private static class SingletonClassInstance {
        private static final DelayedThreadPool INSTANCE = new DelayedThreadPool();
    }

    public static DelayedThreadPool getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    void shutdown() {
        // The flag is set before unwrapping, so a null unwrap result still makes later calls do
        // nothing.
        if (!this.shutdownFlag) {
            this.shutdownFlag = true;
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) ReflectUtil.invoke(getTaskExecutor(), "unwrap");
            if (null != threadPoolExecutor) {
                threadPoolExecutor.shutdown();
                log.info("延迟队列线程池:{}关闭", getTaskExecutor());
            }
        }
    }

    public Executor getTaskExecutor() {
        return taskExecutor;
    }

}
