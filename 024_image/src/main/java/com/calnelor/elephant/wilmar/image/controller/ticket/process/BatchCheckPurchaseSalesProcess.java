/*
 * Starts a batch re-check of the ticket records selected by id, one queue message per ticket. The
 * tickets are loaded in a single query using an "in" condition on their ids. For each one, the
 * detail row is looked up by ticket code and parent id, and its id is published to
 * "checkTicketExceWarnQueue" with a "verify" source type. The response is a fixed success text,
 * whatever number of messages was actually sent.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 批量校验购销方
 */
@Service
public class BatchCheckPurchaseSalesProcess extends AbstractProcess<BatchRequest, Boolean> {
    @Autowired
    private TicketService ticketService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected CommonResponse<Boolean> process(BatchRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The user is read from the holder only for this check; no field of it is used afterwards.
        checkNull(user, "获取用户信息为空，请重新登陆.");
        List<Map<String, Object>> tickets = ticketService.selectByCondition("ticket",
                new RequestBuilder().field("id", ConditionOp.in, request.getIds()).build());
        checkEmpty(tickets, "勾选的单证不存在");
        tickets.forEach(ticket -> {
            // The id is converted with String.valueOf and then parsed, so it can be stored as a
            // number or a string. A null id becomes "null", and parsing that throws, which stops
            // the loop for the remaining tickets.
            long id = Long.parseLong(String.valueOf(ticket.get("id")));
            String ticketCode = StringHelp.safeToString(ticket.get("ticket_code"));
            // The message carries the detail row's id, not the id of the selected ticket.
            Map<String, Object> subTicket = ticketService.selectByParentTicketID("ticket", ticketCode, id);
            if (subTicket == null) {
                return;
            }
            Map<String, Object> paramMap = Maps.newHashMap();
            // If no detail row exists, the ticket is skipped and the remaining tickets are still sent.
            paramMap.put("ticketId", subTicket.get("id"));
            paramMap.put("ticketCode", ticketCode);
            // These source labels are passed to the queue consumer unchanged.
            paramMap.put("source", "批量主数据校验");
            paramMap.put("sourceType", "verify");
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
        });
        return CommonResponse.ok("已重新发起校验，请稍后");
    }
}
