/*
 * Defines six named worker pools, each as a pair of beans: a MyThreadPoolExecutor built by
 * ThreadPoolFactory under a pool name, and an ExecutorService taken from it. Code that needs a
 * plain executor injects the ThreadPool bean by qualifier, while the ThreadPoolExecutor bean stays
 * available to code that needs the wrapper itself.
 */
package com.calnelor.elephant.image.core.business.config;

import com.calnelor.general.executor.thread.MyThreadPoolExecutor;
import com.calnelor.general.executor.thread.factory.ThreadPoolFactory;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AsyncThreadPoolConfig {


    /**
     * 通用线程池
     *
     * @return MyThreadPoolExecutor
     */
    @Bean("imageThreadPoolExecutor")
    public MyThreadPoolExecutor imageThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("image-service");
    }

    /**
     * Injection must use the bean name imageThreadPool, because it differs from the Java method
     * name generateThreadPool.
     */
    @Bean("imageThreadPool")
    public ExecutorService generateThreadPool(@Qualifier("imageThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor) {
        // This uses the method call instead of the injected parameter. In a proxied @Configuration
        // class that call returns the same singleton bean, so both beans still point at one pool.
        return imageThreadPoolExecutor().concreteExecutor();
    }

    /**
     * oqs-update
     */
    @Bean("updateThreadPoolExecutor")
    public MyThreadPoolExecutor updateThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("oqs-update");
    }

    @Bean("updateThreadPool")
    public ExecutorService updateThreadPool(@Qualifier("updateThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor) {
        return myThreadPoolExecutor.concreteExecutor();
    }

    /**
     * oqs-delete
     */
    @Bean("deleteThreadPoolExecutor")
    public MyThreadPoolExecutor deleteThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("oqs-delete");
    }

    @Bean("deleteThreadPool")
    public ExecutorService deleteThreadPool(@Qualifier("deleteThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor) {
        return myThreadPoolExecutor.concreteExecutor();
    }


    /**
     * download
     */
    @Bean("downloadThreadPoolExecutor")
    public MyThreadPoolExecutor downloadThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("download");
    }

    @Bean("downloadThreadPool")
    public ExecutorService downloadThreadPool(@Qualifier("downloadThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor) {
        return myThreadPoolExecutor.concreteExecutor();
    }


    /**
     * batch-verify
     */
    @Bean("batchVerifyThreadPoolExecutor")
    public MyThreadPoolExecutor batchVerifyThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("batch-verify");
    }

    @Bean("batchVerifyThreadPool")
    public ExecutorService batchVerifyThreadPool(@Qualifier("batchVerifyThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor) {
        return myThreadPoolExecutor.concreteExecutor();
    }


    @Bean("multiOQSThreadPoolExecutor")
    public MyThreadPoolExecutor multiOQSThreadPoolExecutor() {
        return ThreadPoolFactory.createThreadPoolTaskExecutor("multi-oqs");
    }

    @Bean("multiOQSThreadPool")
    public ExecutorService multiOQSThreadPoolExecutor(@Qualifier("multiOQSThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor) {
        return myThreadPoolExecutor.ttlExecutorService();
    }

}
