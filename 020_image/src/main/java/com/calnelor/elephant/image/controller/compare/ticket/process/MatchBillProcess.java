/*
 * Takes a batch of ticket ids, matches each ticket of the current tenant to bills through the
 * compare service, and submits the matched bills for audit under the current user. Tickets are
 * handled one by one. A ticket is skipped without error if it cannot be loaded, belongs to another
 * tenant, has no parent-ticket record, or matches no bill. The answer is the number of tickets
 * that matched.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 无单稽核匹配单据: matches each chosen ticket to its bills and submits it for audit against them;
 * answers how many tickets found a bill.
 */
@Service
public class MatchBillProcess extends AbstractProcess<BatchRequest, Integer> {

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(BatchRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getIds(), "ids不能为空");
    }

    @Override
    protected CommonResponse<Integer> process(BatchRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        Long tenantId = user.getTenantId();
        int matched = 0;
        for (Long ticketId : request.getIds()) {
            TicketEntity ticket = ticketService.selectBaseTicketById(ticketId);
            // A ticket of another tenant is skipped just like a missing one, so only the current
            // tenant's tickets are matched.
            if (null == ticket || !tenantId.equals(ticket.getTenantId())) {
                continue;
            }
            // The full ticket record is read as a field map under the CompareTicket entity and the
            // ticket's own code. This map, not the base entity, is what matchBill works from.
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), ticket.getTicketCode(), ticketId);
            if (null == ticketMap) {
                continue;
            }
            List<BaseBillEntity> bills = billImageTicketService.matchBill(tenantId, ticket.getTicketCode(), ticketMap);
            // Only a non-empty bill list is submitted, together with the user's id and name.
            if (!bills.isEmpty()) {
                billImageTicketService.submitAudit(tenantId, user.getId(), user.getUsername(), bills);
                matched++;
            }
        }
        // Example: 5 ids with 2 matches gives 勾选5条，匹配到单据2条 and result 2. A repeated id is
        // processed again and can be counted twice.
        return CommonResponse.ok(String.format("勾选%s条，匹配到单据%s条", request.getIds().size(), matched), matched);
    }
}
