/*
 * Copies a supplier bill and its tickets, images and ticket details into a purchaser tenant, and
 * removes them again, driven by the SupplierSyncConfig dictionary entry of that purchaser tenant.
 * syncBill and deleteBill each reload the config and return false unless the event's external
 * status, as a string, is in the matching list. Each then acts on its own step flags. Syncing
 * copies the bill, then for every ticket whose invoice type the config accepts it inserts a new
 * image, a ticket pointing at it and the ticket's detail rows. Along the way it collects the new
 * image ids for the repeat and reuse check and for the auto-commit. The caller's ticket maps carry
 * "image" and "ticketDetails" entries, which are removed from those maps as they are used.
 */
package com.calnelor.elephant.image.core.business.application.calculate.sync.service.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.image.core.business.application.calculate.sync.domain.SupplierSyncConfig;
import com.calnelor.elephant.image.core.business.application.calculate.sync.service.SupplierSyncService;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.RelEnum;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.calculate.commit.TicketCommitFacade;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitDto;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SupplierSyncServiceImpl implements SupplierSyncService {

    private static final Logger log = LoggerFactory.getLogger(SupplierSyncServiceImpl.class);
    private final ConfigService configService;
    private final BillService billService;
    private final TicketService ticketService;
    private final ImageService imageService;
    private final TicketDetailService ticketDetailService;
    private final BillImageTicketService billImageTicketService;
    private final TicketCommitFacade ticketCommitFacade;

    /**
     * Returns false when no sync statuses are set, when the status isn't listed, or when the bill
     * insert returns null. Otherwise it returns true, even when both step flags are off.
     */
    @Override
    public boolean syncBill(Map<String, Object> billMap, List<Map<String, Object>> tickets, TenantDto purchaserTenant, Integer extStatus) {
        // 1.验证是否需要同步
        SupplierSyncConfig supplierSyncConfig = Optional.ofNullable(configService.selectDictObj(purchaserTenant.getTenantId(), DictEnum.SUPPLIER_SYNC_CONFIG.getCode(), SupplierSyncConfig.class)).orElse(new SupplierSyncConfig());
        log.info("单据{}同步配置：{}", billMap.get(EntityMeta.BaseBill.BILL_CODE.code()), JSON.toJSONString(supplierSyncConfig));
        if (CollectionUtils.isEmpty(supplierSyncConfig.getSyncExtStatuses())) {
            log.warn("可同步的外部状态为空");
            return false;
        }
        // The status is compared as text: extStatus 3 matches a configured "3", and a null
        // extStatus becomes "null".
        if (!supplierSyncConfig.getSyncExtStatuses().contains(String.valueOf(extStatus))) {
            log.warn("该外部状态【{}】未触发同步到中心用户，可同步的外部状态：【{}】", extStatus, supplierSyncConfig.getSyncExtStatuses());
            return false;
        }
        Long billId = null;
        // 2.同步单据，并获取billId
        if (supplierSyncConfig.isSyncPurchaserBill()) {
            billId = syncPurchaserBill(supplierSyncConfig, billMap, purchaserTenant);
            if (billId == null) {
                return false;
            }
        }
        // 3.同步票据
        if (supplierSyncConfig.isSyncPurchaserTicket()) {
            syncPurchaserTicket(supplierSyncConfig, billMap, tickets, purchaserTenant);
        }
        return true;
    }

    private Long syncPurchaserBill(SupplierSyncConfig supplierSyncConfig, Map<String, Object> billMap, TenantDto purchaserTenant) {
        // Shallow copy of the supplier bill without its own id and image id, with tenant fields
        // rewritten so the copy belongs to the purchaser tenant.
        Map<String, Object> purchaserBill = new HashMap<>(billMap);
        purchaserBill.remove(EntityMeta.BaseBill.ID.code());
        purchaserBill.remove(EntityMeta.BaseBill.IMAGE_ID.code());
        purchaserBill.put(EntityMeta.BaseBill.TENANT_ID.code(), purchaserTenant.getTenantId());
        purchaserBill.put(EntityMeta.BaseBill.TENANT_CODE.code(), purchaserTenant.getTenantCode());

        String billTypeCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_TYPE_CODE.code());
        // The bill type code selects the entity that insert writes to; a null result makes
        // syncBill return false before tickets are copied.
        return billService.insert(billTypeCode, purchaserBill);
    }

    private void syncPurchaserTicket(SupplierSyncConfig supplierSyncConfig, Map<String, Object> billMap, List<Map<String, Object>> tickets, TenantDto purchaserTenant) {
        String billCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_CODE.code());
        // 中心用户审核的推送图片id集合
        List<Long> pushImageIds = new ArrayList<>();
        // 需要做查重校验的图片集合
        List<Long> calculateImageIds = new ArrayList<>();
        // A ticket passes when the sync invoice types contain "*" or its own invoice type. For
        // example, ["*"] lets every ticket through, while ["a"] passes only type "a".
        tickets.stream()
                .filter(ticket -> CollectionUtils.containsAny(supplierSyncConfig.getSyncInvoiceTypes(), new String[]{"*", MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code())}))
                .forEach(ticket -> {
                    // Removing "image" changes the caller's map; a ticket without an image is
                    // skipped whole, with no ticket or detail copy.
                    Image image = (Image) ticket.remove("image");
                    if (image == null) {
                        return;
                    }
                    // 插入图片
                    image.setId(null);
                    image.setCreateTime(null);
                    image.setTenantId(purchaserTenant.getTenantId());
                    image.setTenantCode(purchaserTenant.getTenantCode());
                    image.setBillImageId(0L);
                    image.setTicketImageId(0L);
                    // Without bill info the image copy is detached from the bill: bill code "-"
                    // and bill link id 0.
                    if (!supplierSyncConfig.isSyncPurchaserTicketWithBillInfo()) {
                        image.setBillCode("-");
                        image.setBillOTMImageId(0L);
                    }
                    // The new image id becomes both IMAGE_ID and IMAGE_O_T_M_TICKET_ID of the
                    // ticket copy, and is queued for the repeat check.
                    Long id = imageService.insert(EntityMeta.Image.code(), image.toOQSMap());

                    calculateImageIds.add(id);

                    // 插入票据
                    List<Map<String, Object>> ticketDetails = (List<Map<String, Object>>) ticket.remove("ticketDetails");
                    Map<String, Object> purchaserTicket = new HashMap<>(ticket);
                    purchaserTicket.remove(EntityMeta.Ticket.ID.code());
                    purchaserTicket.remove(EntityMeta.Ticket.CREATE_TIME.code());
                    purchaserTicket.remove(EntityMeta.Ticket.REPEAT_TAG.code());
                    purchaserTicket.put(EntityMeta.Ticket.IMAGE_ID.code(), id);
                    purchaserTicket.put(EntityMeta.Ticket.IMAGE_O_T_M_TICKET_ID.code(), id);
                    // The copy starts at CommitStatus._0, whatever commit status the supplier
                    // ticket had.
                    purchaserTicket.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._0.getCode());
                    purchaserTicket.put(EntityMeta.Ticket.TENANT_ID.code(), purchaserTenant.getTenantId());
                    purchaserTicket.put(EntityMeta.Ticket.TENANT_CODE.code(), purchaserTenant.getTenantCode());
                    // Mirrors the detaching of the image: bill code "-", not hooked, no hook time
                    // or bill source, and bill link id 0.
                    if (!supplierSyncConfig.isSyncPurchaserTicketWithBillInfo()) {
                        purchaserTicket.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                        purchaserTicket.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._0.getCode());
                        purchaserTicket.remove(EntityMeta.Ticket.HOOK_TIME.code());
                        purchaserTicket.remove(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code());
                        purchaserTicket.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                    }
                    String ticketCode = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code());
                    purchaserTicket.put(EntityMeta.Ticket.TICKET_CODE.code(), ticketCode);
                    // The ticket code chooses the entity the ticket is inserted into; the returned
                    // id links the detail rows below.
                    Long ticketId = ticketService.insertTicket(ticketCode, purchaserTicket);

                    // 将需要推送的票据图片放入列表，等待统一审核推送
                    String invoiceType = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code());
                    // Same wildcard rule as the sync filter, but against the auto-commit types;
                    // only matching tickets' new images are committed.
                    if (CollectionUtils.containsAny(supplierSyncConfig.getAutoCommitInvoiceTypes(), new String[]{"*", invoiceType})) {
                        pushImageIds.add(id);
                    }

                    // Tickets without detail rows end here, after their image and ticket are
                    // inserted.
                    if (CollectionUtils.isEmpty(ticketDetails)) {
                        return;
                    }
                    ticketDetails.forEach(ticketDetail -> {
                        // 插入票据详情
                        Map<String, Object> purchaserTicketDetail = new HashMap<>(ticketDetail);
                        purchaserTicketDetail.remove(EntityMeta.TicketInvoiceDetail.ID.code());
                        // The new ticket id is written both to TICKET_ID and to the relation field
                        // of RelEnum.TICKET_DETAIL.
                        purchaserTicketDetail.put(EntityMeta.TicketInvoiceDetail.TICKET_ID.code(), ticketId);
                        purchaserTicketDetail.put(RelEnum.TICKET_DETAIL.getRelId(), ticketId);
                        purchaserTicketDetail.put(EntityMeta.TicketInvoiceDetail.TENANT_ID.code(), purchaserTenant.getTenantId());
                        purchaserTicketDetail.put(EntityMeta.TicketInvoiceDetail.TENANT_CODE.code(), purchaserTenant.getTenantCode());
                        ticketDetailService.insertTicketDetail(ticketCode, purchaserTicketDetail);
                    });

                });
        // 是否进行中心用户的票据查重与复用校验
        if (supplierSyncConfig.isSyncPurchaserTicketCheck()) {
            // Uses "-" as the bill code when tickets were detached, to match what was written; the
            // check runs even if no images were inserted.
            String ticketBillCode = supplierSyncConfig.isSyncPurchaserTicketWithBillInfo() ? billCode : "-";
            billImageTicketService.checkTicketRepeatAndReuse(purchaserTenant.getTenantId(), calculateImageIds, OperateEnum.HOOK, ticketBillCode);
        }
        // 4.是否需要进行中心用户的自动审核、推送
        if (CollectionUtils.isNotEmpty(pushImageIds)) {
            // Commits all matching images in one call as user 0, "system", in the purchaser
            // tenant.
            ticketCommitFacade.commitTicket(TicketCommitDto.builder()
                    .tenantId(purchaserTenant.getTenantId())
                    .userId(0L)
                    .userName("system")
                    .imageIds(pushImageIds)
                    .ticketEntityCode(EntityMeta.Ticket.code())
                    .imageEntityCode(EntityMeta.Image.code())
                    .build());
        }
    }

    /**
     * Returns false on every path, including after deleting, so the result doesn't show whether
     * anything was removed.
     */
    @Override
    public boolean deleteBill(Map<String, Object> billMap, TenantDto purchaserTenant, Integer extStatus) {
        // 1.验证是否需要删除
        SupplierSyncConfig supplierSyncConfig = Optional.ofNullable(configService.selectDictObj(purchaserTenant.getTenantId(), DictEnum.SUPPLIER_SYNC_CONFIG.getCode(), SupplierSyncConfig.class)).orElse(new SupplierSyncConfig());
        if (CollectionUtils.isEmpty(supplierSyncConfig.getDeleteExtStatuses())) {
            log.warn("可删除的外部状态为空");
            return false;
        }
        if (!supplierSyncConfig.getDeleteExtStatuses().contains(String.valueOf(extStatus))) {
            log.warn("该外部状态【{}】未触发中心用户单据删除，可删除的外部状态：【{}】", extStatus, supplierSyncConfig.getDeleteExtStatuses());
            return false;
        }
        // 2.删除单据
        String billCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_CODE.code());
        if (supplierSyncConfig.isDeletePurchaserBill()) {
            // The bill is found by code in the purchaser tenant; when none exists, nothing is
            // deleted at this step.
            BaseBill purchaserBill = billService.selectBaseBillByCode(purchaserTenant.getTenantId(), billCode, EntityMeta.BaseBill.code());
            if (purchaserBill != null) {
                billService.deleteBaseBillById(purchaserBill.getId(), EntityMeta.BaseBill.code());
            }
        }
        // 3.删除票据
        if (supplierSyncConfig.isDeletePurchaserTicket()) {
            // Purchaser tickets are matched on RESERVED3 equal to the supplier bill code, and
            // their images and tickets are then deleted by image id.
            RequestBuilder purchaserRequest = new RequestBuilder()
                    .field(EntityMeta.Ticket.RESERVED3.code(), ConditionOp.eq, billCode);
            List<Ticket> purchaserTickets = ticketService.selectTicketByParams(purchaserTenant.getTenantId(), purchaserRequest, EntityMeta.Ticket.code());
            if (CollectionUtils.isNotEmpty(purchaserTickets)) {
                List<Long> imageIds = purchaserTickets.stream().map(Ticket::getImageId).collect(Collectors.toList());
                billImageTicketService.deleteImageAndTicketByImageIds(purchaserTenant.getTenantId(), imageIds);
            }
        }
        return false;
    }

    public SupplierSyncServiceImpl(ConfigService configService, BillService billService, TicketService ticketService, ImageService imageService, TicketDetailService ticketDetailService, BillImageTicketService billImageTicketService, TicketCommitFacade ticketCommitFacade) {
        this.configService = configService;
        this.billService = billService;
        this.ticketService = ticketService;
        this.imageService = imageService;
        this.ticketDetailService = ticketDetailService;
        this.billImageTicketService = billImageTicketService;
        this.ticketCommitFacade = ticketCommitFacade;
    }
}
