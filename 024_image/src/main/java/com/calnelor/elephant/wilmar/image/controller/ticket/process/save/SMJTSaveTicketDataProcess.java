/*
 * Tenant SMJT's version of the save-ticket verification step: it loads the ticket row by code and
 * id, and unless its check_status already shows checking or success, it calls
 * BillImageTicketService to verify and writes the returned fields back through TicketService.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process.save;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *  实时验真
 */
@Dispatch(tenantCode = "SMJT")
@Service
public class SMJTSaveTicketDataProcess extends DefaultSaveTicketDataProcess {

    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private TicketService ticketService;

    @Override
    protected void isSendVerify(Long ticketId, String ticketCode, IAuthorizedUser authorizedUser) {
        Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        // If no row matches the code and id, there is nothing to verify, so the method returns
        // quietly.
        if(null == entityMap){
            return;
        }
        // 判断单证当前数据是否已经发送验真
        if(!(entityMap.get("check_status") != null &&
                (CheckStatusEnum.CHECKING.getCode().toString().equals(entityMap.get("check_status").toString()) ||
                CheckStatusEnum.SUCCESS.getCode().toString().equals(entityMap.get("check_status").toString())))){
            // Both sides are compared as strings, so the check does not depend on the map value's
            // type; a null status counts as not yet sent, so verification runs.
            Map<String, Object> updateMap = billImageTicketService.checkedVerify(authorizedUser.getTenantId(),
                    ticketCode, entityMap, authorizedUser.getId(), authorizedUser.getUsername());
            // An empty result skips the update, so nothing is written when verification returns no
            // fields.
            if(updateMap.size() > 0){
                ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
            }
        }
    }
}
