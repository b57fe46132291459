/*
 * Periodically logs a health report for every thread pool bean of type MyThreadPoolExecutor found
 * in the Spring context. configureTasks registers one trigger task whose next run time is computed
 * from the cron property each time it is evaluated. Each run looks up the pools and reads live
 * counters from their underlying ThreadPoolExecutor. It logs one line per pool at info level, or
 * at warn level when the queue holds more than a quarter of its configured capacity.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.thread;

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

@EnableScheduling
public class AsyncThreadPoolChecker implements SchedulingConfigurer {

    private static final Logger log = LoggerFactory.getLogger(AsyncThreadPoolChecker.class);

    /**
     * Spring six-field cron; the default fires at second 0 of every tenth minute.
     */
    @Value("${spring.schedule.thread.check.cron:0 0/10 * * * ?}")
    private String cron;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(
                () -> {
                    checkAsyncThreadPool();
                },
                triggerContext -> {
                    // The trigger is rebuilt from the field on every evaluation, so the schedule
                    // follows whatever value the field holds at that moment.
                    CronTrigger cronTrigger = new CronTrigger(cron);
                    return cronTrigger.nextExecutionTime(triggerContext);
                }
        );
    }

    public void checkAsyncThreadPool() {
        // The map key is ignored; each pool is labelled by its own thread prefix.
        Map<String, MyThreadPoolExecutor> executorMap = SpringContextUtils.getBeansOfType(MyThreadPoolExecutor.class);
        executorMap.forEach((beanName, myPool) -> {
            printInfo(myPool.getThreadPrefix(), myPool);
        });
    }

    private void printInfo(String name, MyThreadPoolExecutor myThreadPoolExecutor) {
        ThreadPoolExecutor threadPoolExecutor = myThreadPoolExecutor.conreteExecutor();
        // Read once, so the logged count and the threshold check use the same snapshot.
        long queueSize = threadPoolExecutor.getQueue().size();
        String msg = String.format("线程池健康检查 名称: %s 池大小: %d "
                        + "(当前活动线程数: %d, 核心线程的数量: %d, 允许的最大线程数: %d, 曾经创建过的最大线程数: %d), "
                        + "需要执行的总任务数: %d (完成任务数: %d)(队列总大小: %d 排队任务数: %d) Executor status:(isShutdown:%s, isTerminated:%s, isTerminating:%s)",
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
        // 当前线程池排队队列大小超过总队列大小四分之一，打印警告
        long warnQueueSize = myThreadPoolExecutor.getBlockQueueSize() / 4;
        // Integer division: a capacity of 1024 gives a threshold of 256, so 257 queued tasks warn.
        // A configured capacity of 0 or 3 gives 0, so any queued task warns.
        if (queueSize > warnQueueSize) {
            log.warn("警告！线程池: {}} 排队线程数超过总队列大小四分之一!! {}", name, msg);
        } else {
            log.info(msg);
        }
    }

}
