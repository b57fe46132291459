/*
 * Re-runs ticket relation processing for one tenant, selected either by an explicit list of image
 * IDs or by relation-type codes. The request entry point builds a shared HandleContext and
 * dispatches. Image IDs are handled synchronously in batches. Type codes turn into paged ticket
 * queries over both the ticket and compare-ticket entities, and each page goes to a thread pool.
 * Each batch goes either to the configured relation handlers (new rule set) or to the older
 * repeat-and-reuse check of the matching bill image service. Shared counters in the context track
 * progress across threads.
 */
package com.calnelor.elephant.image.controller.devops.process;

import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.TicketRelationHandleRequest;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationConfig;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationContext;
import com.calnelor.elephant.image.core.business.application.calculate.relation.ticket.TicketRelationConfig;
import com.calnelor.elephant.image.core.business.application.calculate.relation.ticket.TicketRelationHandle;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 *票据关联关系处理：按影像ID或关联类型重新处理票据关联
 *
 */
@Service
public class TicketRelationHandleProcess extends AbstractProcess<TicketRelationHandleRequest, Boolean> {

    private static final Logger log = LoggerFactory.getLogger(TicketRelationHandleProcess.class);

    private final BillImageTicketService billImageTicketService;
    private final CompareBillImageTicketService compareBillImageTicketService;
    private final TicketService ticketService;
    private final ConfigService configService;
    private final ExecutorService imageThreadPool;
    private final ContextService contextService;
    private final MultiOQSUtil multiOQSUtil;

    public TicketRelationHandleProcess(BillImageTicketService billImageTicketService, CompareBillImageTicketService compareBillImageTicketService, TicketService ticketService, ConfigService configService, ExecutorService imageThreadPool, ContextService contextService, MultiOQSUtil multiOQSUtil) {
        this.billImageTicketService = billImageTicketService;
        this.compareBillImageTicketService = compareBillImageTicketService;
        this.ticketService = ticketService;
        this.configService = configService;
        this.imageThreadPool = imageThreadPool;
        this.contextService = contextService;
        this.multiOQSUtil = multiOQSUtil;
    }

    @Override
    protected CommonResponse<Boolean> process(TicketRelationHandleRequest request) throws RuntimeException {
        // Falls back to a default TicketRelationConfig when the tenant has no dictionary entry, so
        // the handlers never receive a null config.
        RelationConfig relationConfig = Optional.ofNullable(configService.selectDictObj(request.getTenantId(), DictEnum.TICKET_RELATION_CONFIG.getCode(), TicketRelationConfig.class)).orElse(new TicketRelationConfig());

        String tenantCode = multiOQSUtil.getTenantCodeByTenantId(request.getTenantId());
        HandleContext context = new HandleContext().setTenantId(request.getTenantId()).setTenantCode(tenantCode).setRelationConfig(relationConfig)
                .setNewRelationHandle(request.isNewRelationHandle()).setCompare(request.isCompare()).setPageSize(request.getPageSize());

        // Explicit image IDs take priority, and the type list is then ignored. With 250 IDs and a
        // page size of 100, the batches are 100, 100 and 50, processed one after another on the
        // calling thread. ListUtils.partition throws IllegalArgumentException for a page size
        // below 1.
        if (CollectionUtils.isNotEmpty(request.getImageIds())) {
            context.handleCount.set(request.getImageIds().size());
            ListUtils.partition(request.getImageIds(), request.getPageSize()).forEach(imageIds -> handleTicketsByImageIds(context, imageIds));
            return CommonResponse.ok(String.format("处理成功，处理数量：%s", request.getImageIds().size()));
        }

        // Reached only when no image IDs were given, so a request with neither IDs nor types is
        // reported as a failure.
        if (CollectionUtils.isEmpty(request.getTypes())) {
            return CommonResponse.failed("没有可处理数据");
        }

        try {
            // Puts the tenant code into the context service for the queries issued from this
            // thread; the finally block clears it whatever the outcome.
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
            request.getTypes().forEach(relType -> {
                // Codes that fromCode cannot resolve return null and are skipped without a log
                // entry. Only resolved types missing from the switch reach the warning in the
                // default branch.
                TicketRelType ticketRelType = TicketRelType.fromCode(relType);
                if (ticketRelType == null) {
                    return;
                }
                switch (ticketRelType) {
                    case REPEAT:
                        RequestBuilder repeatBuilder = new RequestBuilder().field(EntityMeta.Ticket.IS_REPEAT.code(), ConditionOp.eq, YesNo._1.getCode());
                        selectAndHandleTickets(context, repeatBuilder);
                        break;
                    case SHEET:
                        RequestBuilder sheetBuilder = new RequestBuilder().field(EntityMeta.Ticket.IS_EXIST_SHEET.code(), ConditionOp.eq, YesNo._1.getCode());
                        selectAndHandleTickets(context, sheetBuilder);
                        break;
                    case SALES:
                        // Runs two passes with the same builder: first tickets whose exception key
                        // contains the check, then, after swapping that condition for the warning
                        // key, tickets whose warning key contains it. A ticket carrying the key in
                        // both fields is selected by both passes.
                        RequestBuilder salesBuilder = new RequestBuilder().field(EntityMeta.Ticket.EXCEPTION_KEY.code(), ConditionOp.in, "sales_list_check");
                        selectAndHandleTickets(context, salesBuilder);
                        salesBuilder.removeField(EntityMeta.Ticket.EXCEPTION_KEY.code());
                        salesBuilder.field(EntityMeta.Ticket.WARNING_KEY.code(), ConditionOp.in, "sales_list_check");
                        selectAndHandleTickets(context, salesBuilder);
                        break;
                    case SERIES:
                        RequestBuilder seriesBuilder = new RequestBuilder().field(EntityMeta.Ticket.EXCEPTION_KEY.code(), ConditionOp.in, "consecutive_check");
                        selectAndHandleTickets(context, seriesBuilder);
                        seriesBuilder.removeField(EntityMeta.Ticket.EXCEPTION_KEY.code());
                        seriesBuilder.field(EntityMeta.Ticket.WARNING_KEY.code(), ConditionOp.in, "consecutive_check");
                        selectAndHandleTickets(context, seriesBuilder);
                        break;
                    case ATTACH:
                        RequestBuilder attachBuilder = new RequestBuilder().field(EntityMeta.Ticket.EXCEPTION_KEY.code(), ConditionOp.in, "custom_attachment_check");
                        selectAndHandleTickets(context, attachBuilder);
                        attachBuilder.removeField(EntityMeta.Ticket.EXCEPTION_KEY.code());
                        attachBuilder.field(EntityMeta.Ticket.WARNING_KEY.code(), ConditionOp.in, "custom_attachment_check");
                        selectAndHandleTickets(context, attachBuilder);
                        break;
                    default:
                        log.warn("未知的处理类型：{}", relType);
                }
            });
        } catch (Throwable throwable) {
            log.error("处理异常", throwable);
            // Catches only failures raised while selecting and submitting pages; exceptions inside
            // the submitted tasks are logged there and do not reach this handler.
            return CommonResponse.failed("处理异常:" + throwable.getMessage());
        } finally {
            contextService.clear();
        }
        // Returned once all pages have been submitted; the method does not wait for the pool
        // tasks, so processing may still be running.
        return CommonResponse.ok("处理成功");
    }

    /**
     * Chooses among four paths: the compare or normal ticket entity, and the new handler set or
     * the legacy check. With the new handlers, tickets are loaded by image ID first, since those
     * handlers work per ticket row.
     */
    private void handleTicketsByImageIds(HandleContext context, List<Long> imageIds) {
        if (context.isCompare) {
            if (context.isNewRelationHandle) {
                List<Map<String, Object>> tickets = ticketService.selectTicketByImageIds(context.tenantId, imageIds, EntityMeta.CompareTicket.code());
                newRelationHandle(context, tickets);
            } else {
                compareBillImageTicketService.checkTicketRepeatAndReuse(context.tenantId, imageIds, OperateEnum.HOOK, null);
            }
        } else {
            if (context.isNewRelationHandle) {
                List<Map<String, Object>> tickets = ticketService.selectTicketByImageIds(context.tenantId, imageIds, EntityMeta.Ticket.code());
                newRelationHandle(context, tickets);
            } else {
                billImageTicketService.checkTicketRepeatAndReuse(context.tenantId, imageIds, OperateEnum.HOOK, null);
            }
        }
    }


    /**
     * Handles tickets one at a time. Each ticket is presented as a newly created value (operator
     * CREATE) to every handler in TicketRelationHandle.RELATIONS whose enable check accepts it.
     * The enabled handlers run in a parallel stream.
     */
    private void newRelationHandle(HandleContext context, List<Map<String, Object>> tickets) {
        tickets.forEach(ticket -> {
            long start = System.currentTimeMillis();
            RelationContext relationContext = new RelationContext().setTenantId(context.tenantId).setConfig(context.relationConfig)
                    .setOperator(RelationContext.Operator.CREATE).setNewValue(ticket);
            TicketRelationHandle.RELATIONS.stream().parallel().filter(relationHandle -> relationHandle.enable(relationContext))
                    .forEach(relationHandle -> {
                        try {
                            // Parallel-stream work can run on other threads, so the tenant ID and
                            // code are set immediately before each handler call and cleared after
                            // it.
                            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(context.tenantId));
                            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, context.tenantCode);
                            relationHandle.handle(relationContext);
                        } catch (Exception e) {
                            // A failing handler is only logged; the other handlers still run and
                            // the ticket still counts toward the success total.
                            log.error("处理异常", e);
                        } finally {
                            contextService.clear();
                        }
                    });
            context.handleSuccessCount.incrementAndGet();
            // Logs progress as processed/known total, e.g. "37/250". In the type-driven path the
            // total grows while later pages are still being found.
            log.info("{}/{}, 处理票据关联耗时：{}ms", context.handleSuccessCount.get(), context.handleCount.get(), System.currentTimeMillis() - start);
        });
    }

    /**
     * Walks both the ticket and compare-ticket entities with the same filter, paging by ID cursor.
     * The return inside the loop ends only the current entity and moves on to the next one.
     */
    private void selectAndHandleTickets(HandleContext context, RequestBuilder requestBuilder) {
        Stream.of(EntityMeta.Ticket.code(), EntityMeta.CompareTicket.code()).forEach(ticketBoCode -> {
            // The cursor starts at 0, so the first query asks for tickets with ID greater than 0.
            Long id = 0L;
            requestBuilder.pageSize(context.pageSize);
            List<Map<String, Object>> tickets;
            // Keeps fetching while a page comes back full. With a page size of 100, a page of 100
            // rows triggers another query for IDs above the last row's ID. A page of 40 stops the
            // loop, and an empty page returns early.
            do {
                // Removes the previous page's ID bound so the builder holds a single "greater
                // than" condition on ID.
                requestBuilder.removeField(EntityMeta.Ticket.ID.code());
                requestBuilder.field(EntityMeta.Ticket.ID.code(), ConditionOp.gt, id);
                tickets = ticketService.selectTicketMapByParams(context.tenantId, requestBuilder, ticketBoCode);
                if (CollectionUtils.isEmpty(tickets)) {
                    return;
                }
                // Adds each page to the total as it is found, so the progress denominator reflects
                // the pages fetched so far.
                context.handleCount.addAndGet(tickets.size());

                // A lambda can only capture an effectively final variable, and tickets is
                // reassigned on every iteration.
                List<Map<String, Object>> finalTickets = tickets;
                // Each page runs asynchronously on imageThreadPool while this loop goes on
                // fetching the next page. Pool threads do not share the caller's context, so the
                // tenant ID and code are set inside the task and cleared at its end.
                CompletableFuture.runAsync(() -> {
                    try {
                        contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(context.tenantId));
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, context.tenantCode);
                        // Identifies the compare entity by its code starting with "compare".
                        handleTickets(context, finalTickets, StringUtils.startsWith(ticketBoCode, "compare"));
                    } catch (Exception e) {
                        log.error("处理异常", e);
                    } finally {
                        contextService.clear();
                    }
                }, imageThreadPool);
                // Advances the cursor to the ID of the last row on the page just submitted.
                id = MapUtils.getLong(tickets.get(tickets.size() - 1), EntityMeta.Ticket.ID.code());
            } while (CollectionUtils.size(tickets) == context.pageSize);
        });
    }

    /**
     * Maps the page's tickets to their image IDs for the legacy check. The new handler path
     * instead takes the ticket rows as they are.
     */
    private void handleTickets(HandleContext context, List<Map<String, Object>> tickets, boolean isCompare) {
        List<Long> imageIds = tickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code()))
                .collect(Collectors.toList());
        if (isCompare) {
            if (context.isNewRelationHandle) {
                newRelationHandle(context, tickets);
            } else {
                compareBillImageTicketService.checkTicketRepeatAndReuse(context.tenantId, imageIds, OperateEnum.HOOK, null);
            }
        } else {
            if (context.isNewRelationHandle) {
                newRelationHandle(context, tickets);
            } else {
                billImageTicketService.checkTicketRepeatAndReuse(context.tenantId, imageIds, OperateEnum.HOOK, null);
            }
        }
    }

    /**
     * Mutable state shared by every batch and pool task of one request. The setters are used only
     * while the context is built, before any work starts. The two counters are atomic because pool
     * threads and parallel-stream threads update them concurrently.
     */
    @Setter
    @Accessors(chain = true)
    private class HandleContext {
        //租户ID
        private Long tenantId;
        //租户code
        private String tenantCode;
        //票据关联配置
        private RelationConfig relationConfig;
        //是否使用最新规则处理
        private boolean isNewRelationHandle;
        //是否是比对
        private boolean isCompare;
        //分页大小
        private int pageSize;
        //处理总数
        private AtomicLong handleCount = new AtomicLong(0);
        //处理成功数
        private AtomicInteger handleSuccessCount = new AtomicInteger(0);
    }

}
