/*
 * A rejection handler that logs a warning with the pool's name and its size, activity and shutdown
 * state, then rejects the task as AbortPolicy does.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejects like AbortPolicy, first logging the pool's state under its name.
 */
public class AbortPolicyWithReport extends ThreadPoolExecutor.AbortPolicy {

    private static final Logger log = LoggerFactory.getLogger(AbortPolicyWithReport.class);

    /**
     * The pool's name, used only in the warning to tell pools apart.
     */
    private final String threadName;

    public AbortPolicyWithReport(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        // The counts are read one by one while the pool runs, so they may not form one consistent
        // snapshot.
        log.warn("Thread pool is EXHAUSTED! Thread Name: {}, Pool Size: {} (active: {}, core: {}, max: {}, largest: {}), Task: {} (completed: {}), Executor status:(isShutdown:{}, isTerminated:{}, isTerminating:{})",
                threadName, e.getPoolSize(), e.getActiveCount(), e.getCorePoolSize(), e.getMaximumPoolSize(), e.getLargestPoolSize(),
                e.getTaskCount(), e.getCompletedTaskCount(), e.isShutdown(), e.isTerminated(), e.isTerminating());
        // Throws RejectedExecutionException after the log, so the submitting caller still sees the
        // task rejected.
        super.rejectedExecution(r, e);
    }
}
