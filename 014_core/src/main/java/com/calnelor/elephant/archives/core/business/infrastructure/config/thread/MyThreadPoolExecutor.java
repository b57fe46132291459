/*
 * Common contract for the pool holders: executor() returns the wrapped Executor for submitting
 * tasks, conreteExecutor() returns the raw pool, and the getters return its sizing settings.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public interface MyThreadPoolExecutor {

    Executor executor();

    ThreadPoolExecutor conreteExecutor();

    int getKeepAliveSecond();

    int getCorePoolSize();

    int getMaxPoolSize();

    int getBlockQueueSize();


    String getThreadPrefix();

}
