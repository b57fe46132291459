/*
 * Registers four XXL-JOB handlers, borrowExpire, borrowOverdue, pendingApproval and pendingGrant,
 * each traced by SkyWalking. Each handler logs its raw argument, calls one reminder method on the
 * shared borrow approval facade and reports success. No state is kept between runs.
 */
package com.calnelor.elephant.archives.tasks;

import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.skywalking.apm.toolkit.trace.Trace;

@Slf4j
@RequiredArgsConstructor
public class BorrowApplyXxlScheduledTask {

    private final BorrowApprovalFacade borrowExamineFacade;

    /**
     * 借阅即将到期提醒
     */
    @Trace
    @XxlJob("borrowExpire")
    public ReturnT<String> remindExpireBorrowApply(String args) {
        // The job argument is only logged, and none of the handlers passes it on.
        log.info("借阅即将到期提醒 入参:{}",args);
        borrowExamineFacade.remindExpireBorrowApply();
        // Success is reported whenever the facade call returns, and an exception from the facade
        // propagates out of the handler instead.
        return ReturnT.SUCCESS;
    }

    /**
     * 借阅逾期提醒
     */
    @Trace
    @XxlJob("borrowOverdue")
    public ReturnT<String> remindOverdueBorrowApply(String args) {
        log.info("借阅逾期提醒 入参:{}",args);
        // Passes true as the first flag, unlike the daily Spring task.
        borrowExamineFacade.remindOverdueBorrowApply(true,false);
        return ReturnT.SUCCESS;
    }

    /**
     * 待审批提醒
     */
    @Trace
    @XxlJob("pendingApproval")
    public ReturnT<String> remindPendingApproval(String args) {
        log.info("借阅待审批提醒 入参:{}",args);
        borrowExamineFacade.remindPendingApproval();
        return ReturnT.SUCCESS;
    }

    /**
     * 待授权提醒
     */
    @Trace
    @XxlJob("pendingGrant")
    public ReturnT<String> remindPendingGrant(String args) {
        log.info("借阅待授权提醒 入参:{}",args);
        borrowExamineFacade.remindPendingGrant();
        return ReturnT.SUCCESS;
    }

}
