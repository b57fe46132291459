// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.executor.thread.factory;

import com.calnelor.general.executor.thread.MyThreadPoolExecutor;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public final class ThreadPoolFactory {

    private ThreadPoolFactory() {
    }

    /**
     * A pool of as many core threads as processors, twice that at most, a queue of 1000 tasks and
     * caller-runs when full; its threads are named after the pool.
     */
    public static MyThreadPoolExecutor createThreadPoolTaskExecutor(String name) {
        int cores = Runtime.getRuntime().availableProcessors();
        return new MyThreadPoolExecutor(cores, cores * 2, 60L, new LinkedBlockingQueue<>(1000),
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").build(), new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
