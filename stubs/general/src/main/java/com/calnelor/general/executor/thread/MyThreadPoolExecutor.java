// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.executor.thread;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A thread pool that can also be handed out wrapped so transmittable thread-locals reach its tasks. */
public class MyThreadPoolExecutor extends ThreadPoolExecutor {

    public MyThreadPoolExecutor(int core, int max, long keepAliveSeconds, BlockingQueue<Runnable> queue,
                                ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(core, max, keepAliveSeconds, TimeUnit.SECONDS, queue, threadFactory, handler);
    }

    public ExecutorService concreteExecutor() {
        return this;
    }

    public ExecutorService ttlExecutorService() {
        return TtlExecutors.getTtlExecutorService(this);
    }
}
