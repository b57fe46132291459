/*
 * Reacts to a grant event by saving its operate log. For electronic grants, it also schedules the
 * automatic lend and return of the application through DelayedListener's two Redis delayed queues.
 * A marker key per application is written with the queue entries; it stops the same application
 * being queued twice, and DelayedListener checks it before acting.
 */
package com.calnelor.elephant.archives.core.business.use.context.listener;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.CommonHelper;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.use.context.event.ArchivesGrantedEvent;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.DateUtil;

import io.vavr.Tuple;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class ArchivesGrantedCompletedListener {

    private final BorrowService borrowService;
    private final RedisService redisService;
    private final DelayedListener delayedListener;


    @Async
    @EventListener
    public void grantedListener(ArchivesGrantedEvent event) {
        log.info("借阅申请授权事件 event:{}", event);
        BorrowApplyEntity borrowApply = event.getBorrowApplyEntity();
        Long borrowId = borrowApply.getId();
        try {
            // @Async runs the whole handler on another thread; a failed log insert is only logged,
            // so the scheduling below still runs.
            borrowService.insertBorrowOperateLog(event.getOperateLog());
        } catch (Exception e) {
            log.error("", e);
        }
        // electronic is unboxed here, so the event must carry a non-null value; non-electronic
        // grants stop after the log is saved.
        if (!event.getElectronic()) {
            log.warn("借阅申请授权事件 申请单:{} {} 未电子授权 不能触发延迟队列计算", borrowId, borrowApply.getStatus());
            return;
        }
        String lockId = "LOCK:" + borrowId;
        String delayId = CommonHelper.getDelayId(borrowId);
        long borrowInterval = DateUtil.getInterval(borrowApply.getApplyStartTime(), LocalDateTime.now());
        long backInterval = DateUtil.getInterval(borrowApply.getApplyEndTime(), LocalDateTime.now());
        // The marker check and the enqueues run as one block passed to redisService.lock under the
        // per-application key. A zero borrowInterval is taken to mean the start time has arrived:
        // lending happens at once and only the return is queued, or, if backInterval is not
        // positive, only the return is done, at once.
        redisService.lock(lockId, ()->{
            if (borrowInterval == 0) {
                if (backInterval > 0) {
                    delayedListener.borrowEffective(delayId, borrowId);
                    if (null == redisService.get(delayId)) {
                        redisService.addDelayedQueue(DelayedListener.DELAY_BACK_NAME, Tuple.of(delayId, borrowId), backInterval, TimeUnit.MILLISECONDS);
                        // The marker outlives the return delay by 30 s: a backInterval of
                        // 3,600,000 ms gives a TTL of 3,630,000 ms, so the marker still exists
                        // when onBack fires.
                        redisService.set(delayId, lockId, backInterval + 30000, TimeUnit.MILLISECONDS);
                    }
                } else {
                    delayedListener.borrowExpire(delayId, borrowId);
                }
            } else {
                if (null != redisService.get(delayId)) {
                    log.info("借阅申请授权事件 申请单:{} 延迟队列已存在", borrowId);
                } else {
                    redisService.addDelayedQueue(DelayedListener.DELAY_BORROW_NAME, Tuple.of(delayId, borrowId), borrowInterval, TimeUnit.MILLISECONDS);
                    redisService.addDelayedQueue(DelayedListener.DELAY_BACK_NAME, Tuple.of(delayId, borrowId), backInterval, TimeUnit.MILLISECONDS);
                    redisService.set(delayId, lockId, backInterval + 30000, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

}
