/*
 * Save check for tenant code "RCJT", overriding DefaultSaveTicketDataProcess: it returns an empty
 * string when it finds nothing to reject, and a non-empty message when the ticket is already
 * submitted.
 */
package com.calnelor.elephant.image.controller.ticket.process.save;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "RCJT")
@Service
public class RCJTSaveTicketDataProcess extends DefaultSaveTicketDataProcess {
    @Override
    public String checkSaveCmdBefore(TicketEntity entity) {
        // A null or empty entity has nothing to check, so it passes.
        if (ValidatorUtil.isEmpty(entity)) {
            return "";
        }
        // 发票已提交即视为锁定，不允许修改数据
        if (ValidatorUtil.isNotEmpty(entity.getTicketStatus())
                && ExtStatusEnum.BEEN_SUBMITTED.getCode().equals(entity.getTicketStatus())) {
            // The message is returned instead of throwing.
            return "该发票已锁定，不可修改";
        }
        // Every status other than submitted, including a missing status, passes.
        return "";
    }
}
