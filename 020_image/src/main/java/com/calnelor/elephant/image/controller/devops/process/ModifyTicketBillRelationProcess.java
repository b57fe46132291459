/*
 * Repairs the link between tickets and their bill for one tenant, one page of bills at a time. The
 * page of bills is read in id order, and every bill gets a pool task. That task finds the tickets
 * with the bill's code and points any whose billOTMTicket.id differs back at the bill. The caller
 * waits for all tasks and reports how many bills were read and how many tickets the updates
 * counted.
 */
package com.calnelor.elephant.image.controller.devops.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ModifyTicketBillRelationRequest;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ModifyTicketBillRelationProcess extends AbstractProcess<ModifyTicketBillRelationRequest,Integer> {

    private final PlainEntityServiceWrapper entityService;

    private final ExecutorService imageThreadPool;

    private final ContextService contextService;

    @Override
    protected void check(ModifyTicketBillRelationRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getTenantCode(),"租户不能为空");
        // A null pageSize passes, and anything above 10000 is rejected to bound the bills read,
        // and the tasks submitted, per call.
        if (request.getPageSize() != null && request.getPageSize() > 10000) {
            throw new ValidationException("pageSize不能过大");
        }
    }

    @Override
    protected CommonResponse<Integer> process(ModifyTicketBillRelationRequest request) throws RuntimeException {
        // Sorting by id ascending keeps page numbers stable between calls, so a repair can walk
        // through the tenant's bills page by page.
        ConditionQueryRequest billRequest = new RequestBuilder().field(EntityMeta.BaseBill.TENANT_CODE.code(), ConditionOp.eq, request.getTenantCode())
                .sort(EntityMeta.BaseBill.ID.code(), "asc")
                .pageNo(request.getPage())
                .pageSize(request.getPageSize())
                .build();
        List<BaseBill> bills = entityService.findByCondition(EntityMeta.BaseBill.code(), billRequest).getRows()
                .stream().map(BaseBill::fromOQSMap)
                .collect(Collectors.toList());
        List<Future<Integer>> futures = bills.stream()
                .map(bill -> imageThreadPool.submit(() -> {
                    try {
                        // The task runs on a pool thread, so the tenant code is set in the context
                        // there. It is cleared in finally so the reused thread does not keep it
                        // for a later task.
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, request.getTenantCode());
                        //查询单证信息
                        ConditionQueryRequest ticketRequest = new RequestBuilder().field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, bill.getBillCode())
                                .build();
                        List<Long> ids = entityService.findByCondition(EntityMeta.Ticket.code(), ticketRequest).getRows()
                                .stream()
                                .filter(map -> MapUtils.getLongValue(map, "billOTMTicket.id") != bill.getId())
                                .map(map -> MapUtils.getLongValue(map, EntityMeta.Ticket.ID.code()))
                                .collect(Collectors.toList());
                        Map<String, Object> update = new HashMap<>();
                        update.put("billOTMTicket.id", bill.getId());
                        return entityService.updateMulti(EntityMeta.Ticket.code(), ids, update);
                    } finally {
                        contextService.clear();
                    }
                }))
                .collect(Collectors.toList());
        // All tasks are submitted before any result is awaited, so bills are processed in
        // parallel, and a task that throws is logged and counts as 0. For example, three bills
        // whose tasks return 2, return 0 and fail give a message of 3 bills and 2 tickets.
        int count = futures.stream().mapToInt(future -> {
                    try {
                        return future.get();
                    } catch (Exception e) {
                        logger.error("批量修复异常", e);
                        return 0;
                    }
                })
                .sum();
        return CommonResponse.ok(String.format("更新成功单据%s条，单证%s条", bills.size(), count));
    }
}
