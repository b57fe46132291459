/*
 * Rejects a bill that has only its cover, meaning no tickets are counted under it.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description: 单据只存在封面单不允许提交
 */
@Component
public class BillOnlyCoverCheck extends AbstractBillCheck{
    public static final String CHECK_CODE = "only_cover_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Autowired
    private TicketService ticketService;

    @Override
    public String check(CheckParams checkParams) {
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if(baseBillEntity == null){
            return "";
        }

        // A caller can pass ticketCount in the params to skip the ticketService query; otherwise
        // the count is fetched by tenant and bill code.
        Integer ticketCount = checkParams.get("ticketCount", Integer.class);
        if(ticketCount == null) {
            ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(),baseBillEntity.getBillCode(),"");
        }

        // otherBill codes starting with F01 are exempt. Every other case fails when the count is
        // zero or less, and both branches return the same message.
        if("otherBill".equals(baseBillEntity.getBillTypeCode())){
            //单号以 F01 开头的允许只有封面
            if(!baseBillEntity.getBillCode().startsWith("F01") && ticketCount <= 0){
                return "单据只存在封面，不允许提交;";
            }
        }else{
            //单据下发票数量为0
            if(ticketCount <= 0){
                return "单据只存在封面，不允许提交;";
            }
        }

        return "";
    }
}
