/*
 * Marks one ticket for recalculation. It loads the ticket row by code and id, sets
 * calculate_status to CALCULATING, and then hands the loaded row to checkTicketAndSave. Both the
 * id and the code must be present, because they identify the row for both the lookup and the
 * update.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像编辑-重算
 */
@Service
public class ReCheckProcess extends AbstractProcess<ReCheckTicketRequest,Boolean> {

    @Autowired
    private TicketService ticketService;
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(ReCheckTicketRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getTicketId(),"单证id不能为空");
        checkEmpty(request.getTicketCode(),"单证类型不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReCheckTicketRequest request) throws RuntimeException {
        // The row is read before the status update, so checkTicketAndSave receives the values as
        // they were before calculate_status changed.
        Map<String,Object> ticket =
                ticketService.selectByTicketCode(request.getTicketCode(),request.getTicketId());
        // A missing ticket stops the request here, before any status is changed.
        checkEmpty(ticket,"单证不存在");

        JSONObject updateJson = new JSONObject();
        updateJson.put("calculate_status",
                CalculateStatusEnum.CALCULATING.getCode());
        Integer count = ticketService.updateTicketByParam(request.getTicketId(),
                request.getTicketCode(),
                updateJson);
        // The check only runs when the update reports at least one affected row. Either way, the
        // response is "重算成功".
        if(count>0){
            billImageTicketService.checkTicketAndSave(ticket);
        }

        return CommonResponse.ok("重算成功");
    }
}
