/*
 * Runs a caller-supplied action over a list, choosing between serial and batched parallel
 * execution from a timing sample. The first element always runs on the caller's thread and is
 * timed. That time multiplied by the list size predicts the total. When the prediction exceeds
 * maxCost and the shared CompletableFutureThreadPool queue is under half of 2048, the rest run in
 * batches of 1000 on the injected executor. In that mode, items whose UltramanException message
 * contains "io exception" are retried. Otherwise the rest run serially, without retries.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor.CompletableFutureThreadPool;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor.DelayedThreadPoolExecutor;
import com.calnelor.elephant.basecommon.exception.UltramanException;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AcceleratorWrapper {


    /**
     * Threshold in milliseconds on the predicted total; 60000 unless configured.
     */
    @Value("${accelerator.maxCost:60000}")
    private int maxCost;

    /**
     * Highest attempt number per item in parallel mode; with the default 3, an item gets up to
     * three attempts.
     */
    @Value("${accelerator.retryTimes:3}")
    private int retryTimes;

    private final DelayedThreadPoolExecutor delayedThreadPoolExecutor;

    /**
     * 先执行一条用于预测总耗时，预测总耗时超过阈值且线程池队列不繁忙时分批并行执行，否则串行执行
     *
     * @param originalDataList
     * @param action
     * @param <T>
     */
    public <T> void launch(List<T> originalDataList , Consumer<? super T> action) {

        if (CollectionUtils.isEmpty(originalDataList)) {
            log.info("没有要执行的任务");
            return;
        }

        int taskSize = originalDataList.size();

        Stopwatch stopwatch = Stopwatch.createStarted();

        /** 至少执行一条 用作预测 */
        action.accept(originalDataList.get(0));

        if (taskSize == 1) {
            log.info("单条执行耗时:{}", stopwatch.toString());
            return;
        }

        List<T> surDataList = originalDataList.subList(1, originalDataList.size());

        /** 预测总耗时 （毫秒） */
        long predictTotal = stopwatch.elapsed(TimeUnit.MILLISECONDS) * taskSize;

        long blockQueueSize = 2048;
        long queueSize = CompletableFutureThreadPool.getInstance().getQueue().size();

        log.info("任务总数:{} 预测单条执行耗时:{} 估算总耗时:{}毫秒 线程池阻塞队列大小:{} 正在排队数:{}",taskSize, stopwatch.toString(), predictTotal,
                blockQueueSize,
                queueSize);

        /** 总执行时间超过阈值并且队列不繁忙，采用并行 */
        if (predictTotal > maxCost && queueSize < blockQueueSize / 2) {

            int splitSize = 1000;
            // With 2000 items, the 1999 left after the sample form two batches of 1000 and 999.
            // Each batch runs its items in order on one executor task.
            List<List<T>> partitions = Lists.partition(surDataList, splitSize);
            int batchGroups = partitions.size();
            log.info("开启并行计算 每批次处理的任务数:{} 共拆分为:{}批次", splitSize, batchGroups);

            // Starts at 1 to count the sample item, which has already completed on the caller's
            // thread.
            AtomicInteger sucAc = new AtomicInteger(1);

            CompletableFuture<?>[] batchTasks = new CompletableFuture[batchGroups];
            int i = 0;
            for (List<T> items : partitions) {
                i++;
                final int groupIndex = i;
                log.info("开启并行计算 groupIndex:{}", groupIndex);
                batchTasks[i - 1] = CompletableFuture.runAsync(() -> {
                    log.info("开启并行计算 计算组: >>>>>>>>>>>>>> {}", groupIndex);
                    for (T item : items) {
                        Runnable runnable = () -> action.accept(item);
                        int times = 1;

                        boolean success;
                        do {
                            // run returns false only for a retryable failure below retryTimes. Any
                            // other failure throws out of the batch and stops its remaining items.
                            success = run(runnable, times);
                            if (success) {
                                sucAc.incrementAndGet();
                                if (times > 1) {
                                    log.error("并行计算网络异常,第{}次重试成功", times);
                                }
                            }
                            times++;
                        } while (!success && times <= retryTimes);
                    }
                }, delayedThreadPoolExecutor.executor());
            }

            // allOf completes only once every batch has finished. A failure in any batch then
            // reaches the caller of launch as a CompletionException from join.
            CompletableFuture.allOf(batchTasks)
                    .exceptionally(e -> {
                        log.error("开启并行计算中断:", e);
                        throw e instanceof CompletionException ? (CompletionException) e : new CompletionException(e);
                    })
                    .join();

            log.info("并行计算完成 任务总数:{} 成功:{}条 实际耗时:{} 估算耗时:{}毫秒", taskSize, sucAc.get(),
                    stopwatch.toString(), predictTotal);

        } else {
            // The serial path has no retry, so the first exception thrown by the action stops the
            // remaining items and propagates.
            surDataList.forEach(action);
            log.info("串行计算完成 执行耗时:{} 估算耗时:{}毫秒", stopwatch.toString(), predictTotal);
        }
    }


    /**
     * A retry is signalled by returning false only when the UltramanException message contains "io
     * exception" and times is below retryTimes. On the last attempt the exception is rethrown.
     * Exceptions of other types are not caught here.
     */
    private <T> boolean run(Runnable runnable, int times) {

        String retryEx = "io exception";

        try {
            runnable.run();
            return true;
        } catch (UltramanException e) {

            String err = StringUtils.defaultIfBlank(e.getMessage(), "");

            if (err.contains(retryEx)) {
                if (times < retryTimes) {
                    return false;
                }
            }

            throw e;
        }
    }

    public AcceleratorWrapper(DelayedThreadPoolExecutor delayedThreadPoolExecutor) {
        this.delayedThreadPoolExecutor = delayedThreadPoolExecutor;
    }
}
