/*
 * Loads one ticket's full data map. The base ticket row is read by id, and its ticketCode then
 * selects the type-specific record fetched with the same id. Either lookup coming back empty gives
 * the same failure message.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单证数据: the ticket with every field of its own ticket type.
 */
@Service
public class CompareGetTicketDataProcess extends AbstractProcess<GetTicketDataRequest, Map<String, Object>> {

    @Autowired
    private CompareTicketService ticketService;

    @Override
    protected void check(GetTicketDataRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getTicketId())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Map<String, Object>> process(GetTicketDataRequest request) throws RuntimeException {
        // The base row is needed first because its ticketCode names the table for the second
        // query.
        TicketEntity ticketEntity = ticketService.selectBaseTicketById(request.getTicketId());
        if (null == ticketEntity) {
            return CommonResponse.failed("没有查询到单证数据.");
        }
        // The literal "ticket" is passed together with the ticket's own code and id, so the detail
        // record shares the base ticket's id.
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), request.getTicketId());
        if (null == map) {
            return CommonResponse.failed("没有查询到单证数据.");
        }
        return CommonResponse.ok("成功", map);
    }
}
