/*
 * Reacts to bill status change events with two listeners that receive the same event. The compare
 * listener hands the bill to the compare-sync service and then asks it to delete by external
 * status. The supplier listener first checks the bill's public flag, its purchaser tenant code and
 * that the tenant can be found. It then loads the bill's tickets and puts each ticket's image and
 * detail rows into the ticket maps under "image" and "ticketDetails". Finally it runs the supplier
 * sync and delete on imageThreadPool with the purchaser tenant in the context. The enriching runs
 * on the event thread, so the async task receives maps that are already filled.
 */
package com.calnelor.elephant.image.core.business.application.calculate.event;

import com.alibaba.fastjson.JSON;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.image.core.business.application.calculate.sync.service.SupplierSyncService;
import com.calnelor.elephant.image.core.business.application.collect.compare.service.SyncCompareService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class BillEventListener {

    private static final Logger log = LoggerFactory.getLogger(BillEventListener.class);

    private final SyncCompareService syncCompareService;
    private final SupplierSyncService supplierSyncService;
    private final UserCenterFacade userCenterFacade;
    private final TicketService ticketService;
    private final ImageService imageService;
    private final TicketDetailService ticketDetailService;
    private final ContextService contextService;

    /**
     * Executor for the supplier sync task; the event thread submits the task and returns without
     * waiting for it.
     */
    private final ExecutorService imageThreadPool;

    /**
     * Runs the compare sync first, then passes the external status, tenant id and bill code to
     * deleteBill, which decides whether anything is removed for that status.
     */
    @EventListener
    public void statusChangeForCompare(BillDataStatusChangeEvent event) {
        syncCompareService.syncBill(event.getBill(), event.getUserId(), event.getUserName(), event.getUserCode());
        // MapUtils yields null when the key is missing or its value can't be converted, so
        // tenantId or billCode may reach deleteBill as null.
        Long tenantId = MapUtils.getLong(event.getBill(), EntityMeta.BaseBill.TENANT_ID.code());
        String billCode = MapUtils.getString(event.getBill(), EntityMeta.BaseBill.BILL_CODE.code());
        syncCompareService.deleteBill(event.getExtStatus(), tenantId, billCode);
    }

    @EventListener
    public void statusChangeForSupplier(BillDataStatusChangeEvent event) {
        // 1.验证单据，是否应该同步至中心
        String isPublic = MapUtils.getString(event.getBill(), EntityMeta.BaseBill.IS_PUBLIC.code());
        // Only bills whose IS_PUBLIC value equals the IsPublic._4 code go on; a missing flag gives
        // null, which never equals the code, so such bills stop here.
        if (!IsPublic._4.getCode().equals(isPublic)) {
            log.warn("非供应商单据无需处理");
            return;
        }
        String purchaserTenantCode = MapUtils.getString(event.getBill(), EntityMeta.BaseBill.PURCHASER_TENANT_CODE.code());
        if (StringUtils.isBlank(purchaserTenantCode)) {
            log.warn("该单据未包含中心用户租户信息");
            return;
        }
        // An empty Optional becomes null and stops the sync, so a purchaser tenant code with no
        // matching tenant is only logged.
        TenantDto tenantDto = userCenterFacade.getTenantByTenantCode(purchaserTenantCode).orElse(null);
        if (tenantDto == null) {
            log.warn("中心用户租户不存在，无法同步");
            return;
        }
        log.info("执行供应商同步，billCode:{}", JSON.toJSONString(event.getBill()));
        // 2.补充票据数据
        Long tenantId = MapUtils.getLong(event.getBill(), EntityMeta.BaseBill.TENANT_ID.code());
        String billCode = MapUtils.getString(event.getBill(), EntityMeta.BaseBill.BILL_CODE.code());
        RequestBuilder ticketRequest = new RequestBuilder()
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        // Tickets are read from the supplier's own tenant (the bill's TENANT_ID), matched on the
        // bill code.
        List<Map<String, Object>> tickets = ticketService.selectAllTicketMapByRequestBuilder(tenantId, ticketRequest, EntityMeta.Ticket.code());
        if (CollectionUtils.isNotEmpty(tickets)) {
            List<Long> imageIds = tickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code())).collect(Collectors.toList());
            // The merge function keeps the first Image when two results share an id, so duplicate
            // ids don't make toMap throw IllegalStateException.
            Map<Long, Image> imageMap = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code()).stream()
                    .collect(Collectors.toMap(Image::getId, Function.identity(), (o1, o2) -> o1, HashMap::new));
            // Stores the Image object in the ticket map itself; a ticket whose image was not
            // returned gets null, and the sync service skips such tickets.
            tickets.forEach(ticket -> ticket.put("image", imageMap.get(MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code()))));
            // Grouping by ticket code lets detail rows be loaded with one query per code, using
            // the entity class named code + "Detail".
            Map<String, List<Map<String, Object>>> ticketCodeMap = tickets.stream().collect(Collectors.groupingBy(ticket -> MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())));
            ticketCodeMap.forEach((ticketCode, ticketList) -> {
                IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
                // When a ticket code has no detail entity class, its tickets get no
                // "ticketDetails" entry at all.
                if (entityClass == null) {
                    return;
                }
                List<Long> ids = ticketList.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).collect(Collectors.toList());
                Map<Long, List<Map<String, Object>>> ticketDetailMap = ticketDetailService.selectTicketDetails(entityClass, ids);
                // Tickets with no rows in the result map get null under "ticketDetails".
                ticketList.forEach(ticket -> ticket.put("ticketDetails", ticketDetailMap.get(MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code()))));
            });
        }
        // The returned future is discarded and every exception is caught inside, so failures only
        // show up in the error log.
        CompletableFuture.runAsync(() -> {
            log.info("执行供应商同步，tenantDao:{}, billCode:{}", JSON.toJSONString(tenantDto), JSON.toJSONString(event.getBill()));
            try {
                // Sets the purchaser tenant into the context for the calls that follow on this
                // pool thread; the finally clear stops it from leaking into the next task on the
                // same thread.
                contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(tenantDto.getTenantId()));
                contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantDto.getTenantCode());
                // 3.执行同步
                supplierSyncService.syncBill(event.getBill(), tickets, tenantDto, event.getExtStatus());
                // Runs after syncBill whatever syncBill returned; each method checks its own list
                // of external statuses, so one event can trigger both, either or neither.
                supplierSyncService.deleteBill(event.getBill(), tenantDto, event.getExtStatus());
            } catch (Exception e) {
                log.error("供应商单据同步异常", e);
            } finally {
                contextService.clear();
            }
        }, imageThreadPool);


    }

    public BillEventListener(SyncCompareService syncCompareService, SupplierSyncService supplierSyncService, UserCenterFacade userCenterFacade, TicketService ticketService, ImageService imageService, TicketDetailService ticketDetailService, ContextService contextService, ExecutorService imageThreadPool) {
        this.syncCompareService = syncCompareService;
        this.supplierSyncService = supplierSyncService;
        this.userCenterFacade = userCenterFacade;
        this.ticketService = ticketService;
        this.imageService = imageService;
        this.ticketDetailService = ticketDetailService;
        this.contextService = contextService;
        this.imageThreadPool = imageThreadPool;
    }
}
