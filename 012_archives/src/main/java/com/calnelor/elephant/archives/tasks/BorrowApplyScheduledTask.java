/*
 * Triggers the borrow overdue reminder every day through the injected approval facade, using
 * Spring's scheduler.
 */
package com.calnelor.elephant.archives.tasks;

import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@RequiredArgsConstructor
public class BorrowApplyScheduledTask {
    private final BorrowApprovalFacade borrowApprovalFacade;

    /**
     * 每天上午9点触发
     * 借阅逾期提醒
     */
    @Scheduled (cron = "0 0 9 1/1 * ?")
    public void remindOverdueBorrowApply() {
        // Passes false for both flags, while the XXL-JOB overdue handler passes true as the first
        // flag.
        borrowApprovalFacade.remindOverdueBorrowApply(false,false);
    }

}
