/*
 * Periodically logs a health line for every MyThreadPoolExecutor bean in the Spring context, using
 * its thread prefix as the name. The schedule comes from a cron property registered in
 * configureTasks. Each run reads the pool's counters and raises the log to a warning when queued
 * tasks exceed a quarter of the configured queue size.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support;

import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.MyThreadPoolExecutor;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;

/**
 * 类描述：异步线程池检查
 **/
@EnableScheduling
public class AsyncThreadPoolChecker implements SchedulingConfigurer {

    private static final Logger log = LoggerFactory.getLogger(AsyncThreadPoolChecker.class);

    /**
     * Defaults to second zero of every tenth minute.
     */
    @Value("${spring.schedule.thread.check.cron:0 0/10 * * * ?}")
    private String cron;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // The trigger builds a CronTrigger from the field on each firing and asks it for the next
        // time after the last run.
        taskRegistrar.addTriggerTask(
            this::checkAsyncThreadPool,
            triggerContext -> new CronTrigger(cron).nextExecutionTime(triggerContext));
    }

    public void checkAsyncThreadPool() {
        // Keyed by bean name; with no such beans the map is empty and nothing is logged.
        Map<String, MyThreadPoolExecutor> executorMap = SpringContextUtils.getBeansOfType(MyThreadPoolExecutor.class);
        executorMap.forEach((beanName, myPool) -> printInfo(myPool.getThreadPrefix(), myPool));
    }

    private void printInfo(String name, MyThreadPoolExecutor myThreadPoolExecutor) {
        ThreadPoolExecutor threadPoolExecutor = myThreadPoolExecutor.conreteExecutor();
        // Read once so the message and the threshold check use the same snapshot of queued tasks.
        final long queueSize = threadPoolExecutor.getQueue().size();
        final String msg = String.format("线程池健康检查 名称: %s 池大小: %d (当前活动线程数: %d, 核心线程的数量: %d, 允许的最大线程数: %d, 曾经创建过的最大线程数: %d), 需要执行的总任务数: %d (完成任务数: %d)(队列总大小: %d 排队任务数: %d) Executor status:(isShutdown:%s, isTerminated:%s, isTerminating:%s)",
                name,
                threadPoolExecutor.getPoolSize(),
                threadPoolExecutor.getActiveCount(),
                threadPoolExecutor.getCorePoolSize(),
                threadPoolExecutor.getMaximumPoolSize(),
                threadPoolExecutor.getLargestPoolSize(),
                threadPoolExecutor.getTaskCount(),
                threadPoolExecutor.getCompletedTaskCount(),
                myThreadPoolExecutor.getBlockQueueSize(),
                queueSize,
                threadPoolExecutor.isShutdown(),
                threadPoolExecutor.isTerminated(),
                threadPoolExecutor.isTerminating()
        );
        // Integer division: a capacity of 100 warns above 25 queued tasks, while any capacity
        // below 4 gives 0, so a single queued task warns.
        long warnQueueSize = myThreadPoolExecutor.getBlockQueueSize() / 4;
        if (queueSize > warnQueueSize) {
            log.warn("警告！线程池: {}} 排队线程数超过总队列大小四分之一!! {}", name, msg);
        } else {
            log.info(msg);
        }
    }

}
