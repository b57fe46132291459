/*
 * Returns the stored data of a single ticket by ID. check requires the ticket ID. process first
 * loads the base ticket to learn its ticket code, then fetches the full record for that code and
 * ID. A missing base ticket and a missing record both give a failed response with the same
 * message.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单证相关信息
 *
 */
@Service
public class GetTicketDataProcess extends AbstractProcess<GetTicketDataRequest, Map<String,Object>> {

    @Autowired
    private TicketService ticketService;

    @Override
    protected void check(GetTicketDataRequest getTicketDataRequest) throws ValidationException {

        super.check(getTicketDataRequest);

        if (ValidatorUtil.isEmpty(getTicketDataRequest.getTicketId())){
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Map<String,Object>> process(GetTicketDataRequest ticketDataRequest) throws RuntimeException {

        TicketEntity ticketEntity = ticketService.selectBaseTicketById(ticketDataRequest.getTicketId());
        if (null == ticketEntity) {
            return CommonResponse.failed("没有查询到单证数据.");
        }
        // The ticket code read from the base record selects which kind of record is fetched, and
        // "ticket" is passed as a fixed first argument.
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketDataRequest.getTicketId());
        if (null == map) {
            return CommonResponse.failed("没有查询到单证数据.");
        }

        return CommonResponse.ok("成功", map);
    }
}
