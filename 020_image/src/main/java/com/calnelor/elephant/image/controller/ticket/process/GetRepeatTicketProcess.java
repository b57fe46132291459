/*
 * Lists the tickets that share a repeat tag with a given ticket. The ticket id arrives as the
 * process key, and check only rejects an empty id. process loads the ticket as a field map. If its
 * repeat tag is empty, it answers with a one-element list holding that ticket. Otherwise it
 * answers with whatever the service finds for the caller's tenant and that tag.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 查询重复发票列表
 */
@Slf4j
@Service
@AllArgsConstructor
public class GetRepeatTicketProcess extends AbstractKeyProcess<Long , BaseRequest, List<Map>>{

    /**
     * The service is injected through the Lombok all-args constructor, which is why the field is
     * final and carries no Autowired.
     */
    private final TicketService ticketService;

    @Override
    protected void check(Long ticketId, BaseRequest request) throws ValidationException {
        checkEmpty(ticketId, "发票id不能为空！");
    }

    @Override
    protected CommonResponse<List<Map>> process(Long ticketId, BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The ticket is looked up by the ticket entity code and the key. The returned map is keyed
        // by entity field codes such as REPEAT_TAG.
        Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), ticketId);

        // The tag is converted to a string before the emptiness test so the same value can feed
        // the tag query. The test itself looks at the raw map value.
        String repeatTag = StringHelp.safeToString(ticketMap.get(EntityMeta.Ticket.REPEAT_TAG.code()));
        List<Map> ticketList = Lists.newArrayList();
        // An untagged ticket has no group, so the answer is just the ticket itself.
        if(ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.Ticket.REPEAT_TAG.code()))) {
            ticketList.add(ticketMap);
            return CommonResponse.ok("", ticketList);
        }
        // The looked-up ticket is not added separately here; it appears in the answer only if the
        // tag query returns it.
        List<Map<String, Object>> mapList = ticketService.selectTicketByRepeatTagAmount(authorizedUser.getTenantId(), repeatTag);
        ticketList.addAll(mapList);
        return CommonResponse.ok("", ticketList);
    }
}
