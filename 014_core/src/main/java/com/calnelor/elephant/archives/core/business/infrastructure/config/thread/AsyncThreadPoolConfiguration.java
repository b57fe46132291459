/*
 * Wires the application's asynchronous execution. The constructor injects three pool holders. Two
 * of them are exposed as named Executor beans for qualified @Async use, and the global one becomes
 * the default executor Spring uses for unqualified @Async methods. The class also supplies a
 * thread pool scheduler for scheduled tasks and a logging handler for uncaught async exceptions.
 * The whole configuration, including every bean declared here, is skipped when spring.async.enable
 * evaluates to false; that property defaults to true.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor.DelayedThreadPoolExecutor;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor.GlobalThreadPoolTaskExecutor;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor.TakeTimeThreadPoolTaskExecutor;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support.AsyncThreadPoolChecker;

import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * 配置异步
 */
@ConditionalOnExpression("${spring.async.enable:true}")
@Configuration
@Slf4j
public class AsyncThreadPoolConfiguration implements AsyncConfigurer {
    private final GlobalThreadPoolTaskExecutor globalThreadPoolTaskExecutor;
    private final TakeTimeThreadPoolTaskExecutor takeTimeThreadPoolTaskExecutor;
    private final DelayedThreadPoolExecutor delayedThreadPoolExecutor;

    /**
     * 调度的核心线程数
     */
    @Value("${spring.scheduler.corePoolSize:0}")
    private int corePoolSize;

    @Bean(name = "takeTimeExecutor")
    public Executor takeTimeExecutor() {
        return takeTimeThreadPoolTaskExecutor.executor();
    }

    @Bean(name = "delayedExecutor")
    public Executor delayedExecutor() {
        return delayedThreadPoolExecutor.executor();
    }

    /**
     * 定时任务调度线程池
     */
    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // Zero, the value when the property is unset, means two threads; a configured value such
        // as 5 is used as is.
        taskScheduler.setPoolSize(corePoolSize == 0 ? 2 : corePoolSize);
        return taskScheduler;
    }


    @Bean
    public AsyncThreadPoolChecker asyncThreadPoolChecker() {
        return new AsyncThreadPoolChecker();
    }

    /**
     * 定义全局异步线程池
     */
    @Override
    public Executor getAsyncExecutor() {
        // The returned executor wraps the global pool, so TransmittableThreadLocal values set by
        // the caller reach the worker thread.
        return globalThreadPoolTaskExecutor.executor();
    }

    /**
     * 定义异步异常捕获
     */
    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Applies only to void @Async methods; failures in methods returning a Future surface
        // through that Future instead.
        return new SimpleAsyncUncaughtExceptionHandler();
    }

    public AsyncThreadPoolConfiguration(GlobalThreadPoolTaskExecutor globalThreadPoolTaskExecutor,
                                        TakeTimeThreadPoolTaskExecutor takeTimeThreadPoolTaskExecutor,
                                        DelayedThreadPoolExecutor delayedThreadPoolExecutor) {
        this.globalThreadPoolTaskExecutor = globalThreadPoolTaskExecutor;
        this.takeTimeThreadPoolTaskExecutor = takeTimeThreadPoolTaskExecutor;
        this.delayedThreadPoolExecutor = delayedThreadPoolExecutor;
    }
}
