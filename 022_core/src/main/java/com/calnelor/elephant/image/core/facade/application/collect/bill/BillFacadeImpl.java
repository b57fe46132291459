/*
 * Attaches ("hooks") images and their tickets to a bill and detaches them again, alongside
 * pass-through bill lookups that go to BillService. Hooking loads the bill and widens the image
 * set with matching sales-list tickets through mergeSalesImage. It then adds each image's
 * attachments, numbers file orders after the bill's current highest one, and stamps the bill link
 * onto images and tickets; unhooking writes "-" and a zero link back. The multipurpose variants
 * let one invoice serve several bills through copied image and ticket records, queue every change
 * in lists, and share per-image Redis keys for a hook lock and a cached balance.
 */
package com.calnelor.elephant.image.core.facade.application.collect.bill;

import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.SalesConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.BackReason;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.BackType;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xplatalarm.content.ExceptionNotice;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; the seven collaborators come through the constructor, while alarmService
 * and retryTimes are set by field injection.
 */
@Service
public class BillFacadeImpl implements BillFacade {
    private static final Logger log = LoggerFactory.getLogger(BillFacadeImpl.class);

    private final BillService billService;

    private final ImageService imageService;

    private final TicketService ticketService;

    private final ConfigService configService;

    private final PlainEntityServiceWrapper plainEntityService;

    private final RedisUtils redisUtils;

    private final BillImageTicketService billImageTicketService;

    /**
     * Read only in deleteMulti, which raises an alarm through it only when it holds a service.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    /**
     * Extra attempts deleteMulti makes after its first delete call; with the default 3, a delete
     * that keeps falling short is tried 4 times in total.
     */
    @Value("${image.openapi.unhook.delete.retryTimes:3}")
    private int retryTimes;

    /**
     * This and the next five methods pass their arguments straight to BillService and add no
     * checks of their own.
     */
    @Override
    public Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus) {
        return billService.countBillByParams(tenantId, userId, entityCode, billDataStatus);
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        return billService.getUltPageBoItemList(tenantId, tenantCode, pageCode);
    }

    @Override
    public BaseBill selectBaseBillByCode(Long tenantId, String billCode, String entityCode) {
        return billService.selectBaseBillByCode(tenantId, billCode, entityCode);
    }

    @Override
    public Integer updateBillByParam(Long billId, Map<String, Object> entityMap, String entityCode) {
        return billService.updateBillByParam(billId, entityMap, entityCode);
    }

    @Override
    public Integer deleteBaseBillById(Long billId, String entityCode) {
        return billService.deleteBaseBillById(billId, entityCode);
    }

    @Override
    public BaseBill selectMatchBillByCode(Long tenantId, String billCode) {
        return billService.selectMatchBillByCode(tenantId, billCode);
    }

    @Override
    public List<Long> hook(Long tenantId, String billCode, List<Long> imageIds) {
        // Hooking needs both a target bill code and at least one image id. Otherwise an empty list
        // is returned without touching any record, as it is for an unknown bill or when no image
        // rows are found.
        if (CollectionUtils.isEmpty(imageIds) || ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        BaseBill bill = billService.selectBaseBillByCode(tenantId, billCode, EntityMeta.BaseBill.code());
        if (bill == null) {
            return new ArrayList<>();
        }
        List<Image> images = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code());
        if (CollectionUtils.isEmpty(images)) {
            return new ArrayList<>();
        }
        // Bill codes the images carry before the move, other than the target itself; each of these
        // bills gets its recognition info refreshed once the tickets are rewritten.
        List<String> relaBillCodes = images.stream()
                .map(Image::getBillCode)
                .filter(ValidatorUtil::isNotEmpty)
                .filter(code -> !StringUtils.equals(billCode, code))
                .distinct()
                .collect(Collectors.toList());

        // Passes "-", the bill code the unhook paths write into released records, as the bill
        // filter for the sales-list lookup. A null result means none of the images has a ticket,
        // and then nothing is hooked even though images were found.
        Tuple2<List<Long>, List<Long>> mergeRet = mergeSalesImage(tenantId, "-", images.stream().map(Image::getId).collect(Collectors.toList()));
        if (null == mergeRet) {
            return new ArrayList<>();
        }
        // results holds the requested image ids plus any sales-list images the merge added;
        // ticketIds holds their tickets.
        List<Long> results = mergeRet._1;
        List<Long> ticketIds = mergeRet._2;

        // 查询张图片的附图
        RequestBuilder attachBuilder = new RequestBuilder()
                .field(EntityMeta.Image.TICKET_IMAGE_ID.code(), ConditionOp.in, results)
                .item(EntityMeta.Image.ID.code(), EntityMeta.Image.TICKET_IMAGE_ID.code())
                .sort(EntityMeta.Image.FILE_ORDER.code(), "asc");

        // Groups attachment images by the main image they belong to; within a group the ids keep
        // the ascending FILE_ORDER of the query.
        Map<Long, List<Long>> imageAttachMap = imageService.selectByParams(tenantId, attachBuilder, EntityMeta.Image.code())
                .getRows()
                .stream()
                .collect(Collectors.groupingBy(Image::getTicketImageId, Collectors.mapping(Image::getId, Collectors.toList())));

        // Each main image is followed directly by its own attachments, so the sequence numbers
        // given below keep every attachment next to its main image.
        List<Long> updateIds = new ArrayList<>();
        results.forEach(id -> {
            updateIds.add(id);
            if (imageAttachMap.containsKey(id)) {
                updateIds.addAll(imageAttachMap.get(id));
            }
        });

        // 当前图纸组中最大的fileOrder，用于下单增量
        RequestBuilder fileOrderBuilder = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .sort(EntityMeta.Image.FILE_ORDER.code(), "desc")
                .item(EntityMeta.Image.FILE_ORDER.code())
                .pageSize(1);
        // FILE_ORDER is a string: the single row sorted descending gives the bill's current
        // highest value, or "0" when the bill has no images yet.
        String fileOrder = imageService.selectByParams(tenantId, fileOrderBuilder, EntityMeta.Image.code())
                .getRows().stream()
                .map(Image::getFileOrder)
                .findFirst()
                .orElse("0");

        AtomicInteger index = new AtomicInteger();
        List<Map<String, Object>> imageUpdates = updateIds.stream()
                .map(id -> {
                    Map<String, Object> update = new HashMap<>();
                    update.put(EntityMeta.Image.ID.code(), id);
                    // New orders append a zero-padded sequence to that value, e.g. highest "3" and
                    // 12 images give "301" to "312", which all compare above "3" as strings.
                    update.put(EntityMeta.Image.FILE_ORDER.code(), fileOrder + sequence(index.incrementAndGet(), updateIds.size()));
                    update.put(EntityMeta.Image.BILL_CODE.code(), billCode);
                    // Links each image to the bill row by id, as well as by BILL_CODE and the
                    // bill's type code.
                    update.put("billOTMImage.id", bill.getId());
                    update.put(EntityMeta.Image.BILL_ENTITY_CODE.code(), bill.getBillTypeCode());
                    return update;
                })
                .collect(Collectors.toList());

        // Every map carries its own ID, so this one call writes all images and attachments with
        // their distinct orders.
        imageService.updateMulti(imageUpdates, EntityMeta.Image.code());

        // When there are no ticket rows to change, the method returns here, before the ticket
        // update and the refresh of the previously linked bills.
        if (CollectionUtils.isEmpty(ticketIds)) {
            return results;
        }

        Map<String, Object> ticketUpdate = new HashMap<>();
        // Ticket status is copied from the bill's ext status and commit status is set, while back
        // status, type, reason, remark and user are reset to their _0 codes or empty strings.
        ticketUpdate.put(EntityMeta.Ticket.TICKET_STATUS.code(), bill.getExtStatus());
        ticketUpdate.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_STATUS.code(), BackStatus._0.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_TYPE.code(), BackType._0.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_REASON.code(), BackReason._0.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_REMARK.code(), StringUtils.EMPTY);
        ticketUpdate.put(EntityMeta.Ticket.BACK_USER.code(), StringUtils.EMPTY);
        ticketUpdate.put(EntityMeta.Ticket.BILL_CODE.code(), billCode);
        ticketUpdate.put(EntityMeta.Ticket.BILL_ENTITY_CODE.code(), bill.getBillTypeCode());
        ticketUpdate.put(EntityMeta.Ticket.BILL_TYPE_CODE.code(), bill.getBillTypeCode());
        ticketUpdate.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._1.getCode());
        // Hook time is the current epoch milliseconds.
        ticketUpdate.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
        ticketUpdate.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), bill.getSystemSource());
        ticketUpdate.put("billOTMTicket.id", bill.getId());

        // One update map is applied to all ticket ids, unlike the image writes, which differ per
        // row in FILE_ORDER.
        ticketService.updateMulti(ticketIds, ticketUpdate, EntityMeta.Ticket.code());
        // Runs after both updates, once per distinct bill the images were taken from.
        relaBillCodes.forEach(code -> billImageTicketService.updateRecogBillInfo(tenantId, code));

        // Returns the main image ids, without attachments.
        return results;
    }

    /**
     * 处理下单 关联处理hook操作
     *
     * @param tenantId
     * @param imageIds
     * @return
     */
    private Tuple2<List<Long>, List<Long>> mergeSalesImage(Long tenantId, String billCode, List<Long> imageIds) {
        // Tickets of the given images; with none, the method returns null, and every caller then
        // returns an empty list.
        List<Ticket> sourceTickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds, EntityMeta.Ticket.code());
        if (ValidatorUtil.isEmpty(sourceTickets)) {
            return null;
        }
        // ticket ids
        List<Long> ticketIds = sourceTickets.stream()
                .map(Ticket::getId)
                .collect(Collectors.toList());

        // When the tenant's sales config does not ask for hooking with the invoice, the ids come
        // back as given and no sales-list lookup happens.
        SalesConfig salesConfig = configService.selectDictObj(tenantId, DictEnum.SALES_CONFIG.getCode(), SalesConfig.class);
        if (!salesConfig.isHookWithInvoice()) {
            return Tuple.of(imageIds, ticketIds);
        }

        //发票代码、发票号码
        Set<String> filterInvoices = sourceTickets.stream()
                .map(p -> p.getInvoiceCode() + "," + p.getInvoiceNo())
                .collect(Collectors.toSet());
        // The lookup below is by invoice number only and takes numbers from invoice-type tickets,
        // while filterInvoices keys every source ticket as "code,no" (a null part becomes the text
        // "null"). The later filter drops sales rows whose code and number pair matches no source
        // ticket.
        Set<String> invoiceNos = sourceTickets.stream()
                .filter(p -> EntityMeta.TicketInvoice.code().equals(p.getTicketCode()))
                .map(Ticket::getInvoiceNo)
                .collect(Collectors.toSet());

        // Sales-list rows ("ticketSalesList") for those numbers under billCode; hook passes "-"
        // here, the unhook methods pass the bill being released.
        List<Ticket> salesTickets = ticketService.selectBaseTicketByInvoiceNos(tenantId, billCode, invoiceNos, "ticketSalesList");

        if (ValidatorUtil.isNotEmpty(salesTickets)) {
            // 同发票代码、号码的货物明细
            List<Ticket> sourceSalesTicket = salesTickets.stream().filter(s -> filterInvoices.contains((s.getInvoiceCode() + "," + s.getInvoiceNo())))
                    .collect(Collectors.toList());
            // imageIds and ticketIds are extended in place, so the caller's list grows too; the
            // distinct pass then removes ids that were already present.
            imageIds.addAll(sourceSalesTicket.stream().map(Ticket::getImageId).collect(Collectors.toSet()));
            ticketIds.addAll(sourceSalesTicket.stream().map(Ticket::getId).collect(Collectors.toSet()));
            return Tuple.of(imageIds.stream().distinct().collect(Collectors.toList()), ticketIds.stream().distinct().collect(Collectors.toList()));
        }

        // No sales rows found: the inputs come back unchanged, without de-duplication.
        return Tuple.of(imageIds, ticketIds);
    }

    /**
     * Zero-pads index to the digit count of size: size 9 gives width 1, size 10 gives width 2 so
     * index 3 becomes "03", size 100 gives width 3. Callers pass indexes from 1 to size and never
     * call it with a size of 0.
     */
    private String sequence(int index, int size) {
        int digits = (int) Math.log10(size) + 1;
        DecimalFormat format = new DecimalFormat(StringUtils.repeat("0", digits));
        return format.format(index);
    }


    /**
     * 一键解挂 不需要保存原图组关系，基于billCode查询image
     *
     * @param tenantId
     * @param billCode
     * @return

     */
    @Override
    public List<Long> unhook(Long tenantId, String billCode) {
        // Releases every image currently on the bill. Attachments need no separate query, because
        // hook and cacheHookOneTicket write the bill code onto attachments too.
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        List<Image> images = imageService.selectImageByBillCode(tenantId, Collections.singletonList(billCode), EntityMeta.Image.code());
        if (CollectionUtils.isEmpty(images)) {
            return new ArrayList<>();
        }
        // The real bill code is passed, so the merge picks up that bill's sales-list images and
        // tickets.
        Tuple2<List<Long>, List<Long>> mergeRet = mergeSalesImage(tenantId, billCode, images.stream().map(Image::getId).collect(Collectors.toList()));
        if (null == mergeRet) {
            return new ArrayList<>();
        }
        List<Long> results = mergeRet._1;
        List<Long> ticketIds = mergeRet._2;
        // 更新原图组
        Map<String, Object> imageUpdate = new HashMap<>();
        // Released images get "-" as bill code, 0 as bill link and an empty entity code; every
        // unhook path in this class writes these same three values.
        imageUpdate.put(EntityMeta.Image.BILL_CODE.code(), "-");
        imageUpdate.put("billOTMImage.id", 0L);
        imageUpdate.put(EntityMeta.Image.BILL_ENTITY_CODE.code(), StringUtils.EMPTY);
        // One update map is shared by all ids, including any sales-list images the merge added.
        imageService.updateMulti(results, imageUpdate, EntityMeta.Image.code());

        if (CollectionUtils.isEmpty(ticketIds)) {
            return results;
        }

        Map<String, Object> ticketUpdate = new HashMap<>();
        ticketUpdate.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
        ticketUpdate.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
        // Hook time and system source are cleared with EmptyValue.emptyValue, while text fields
        // get empty strings. The status becomes UN_HOOK, and the reuse flag and tag are reset.
        ticketUpdate.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
        ticketUpdate.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
        ticketUpdate.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatusEnum.UN_HOOK.getCode());
        ticketUpdate.put(EntityMeta.Ticket.IS_REUSE.code(), YesOrNoEnum.NO.getCode());
        ticketUpdate.put(EntityMeta.Ticket.REUSE_TAG.code(), StringUtils.EMPTY);
        ticketUpdate.put("billOTMTicket.id", 0L);

        ticketService.updateMulti(ticketIds, ticketUpdate, EntityMeta.Ticket.code());
        return results;
    }

    @Override
    public List<Long> unhook(Long tenantId, String billCode, List<Long> imageIds) {
        // Same guard as hook: a missing bill code or an empty id list releases nothing.
        if (CollectionUtils.isEmpty(imageIds) || ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        List<Image> images = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code());
        if (CollectionUtils.isEmpty(images)) {
            return new ArrayList<>();
        }
        // 过滤出billCode匹配的imageId
        List<Long> needUpdateIds = images.stream()
                .filter(image -> billCode.equals(image.getBillCode()))
                .map(Image::getId)
                .collect(Collectors.toList());

        // Only images on this bill are released; ids on other bills or on none are dropped, and if
        // none remain nothing is written.
        if (CollectionUtils.isEmpty(needUpdateIds)) {
            return new ArrayList<>();
        }
        Tuple2<List<Long>, List<Long>> mergeRet = mergeSalesImage(tenantId, billCode, needUpdateIds);
        if (null == mergeRet) {
            return new ArrayList<>();
        }
        List<Long> unhookImageIds = mergeRet._1;
        List<Long> ticketIds = mergeRet._2;

        // 查询张图片的附图，这里非法幂等的附图，直接包含在原图中
        RequestBuilder attachBuilder = new RequestBuilder()
                .field(EntityMeta.Image.TICKET_IMAGE_ID.code(), ConditionOp.in, unhookImageIds)
                .item(EntityMeta.Image.ID.code(), EntityMeta.Image.TICKET_IMAGE_ID.code())
                .sort(EntityMeta.Image.FILE_ORDER.code(), "asc");

        // Attachments are looked up for the merged ids, so sales-list images added by the merge
        // release their attachments too.
        Map<Long, List<Long>> imageAttachMap = imageService.selectByParams(tenantId, attachBuilder, EntityMeta.Image.code())
                .getRows()
                .stream()
                .collect(Collectors.groupingBy(Image::getTicketImageId, Collectors.mapping(Image::getId, Collectors.toList())));

        List<Long> updateIds = new ArrayList<>();
        unhookImageIds.forEach(id -> {
            updateIds.add(id);
            if (imageAttachMap.containsKey(id)) {
                updateIds.addAll(imageAttachMap.get(id));
            }
        });

        // 更新原图组
        Map<String, Object> imageUpdate = new HashMap<>();
        imageUpdate.put(EntityMeta.Image.BILL_CODE.code(), "-");
        imageUpdate.put("billOTMImage.id", 0L);
        imageUpdate.put(EntityMeta.Image.BILL_ENTITY_CODE.code(), StringUtils.EMPTY);
        imageService.updateMulti(updateIds, imageUpdate, EntityMeta.Image.code());

        Map<String, Object> ticketUpdate = new HashMap<>();
        ticketUpdate.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
        ticketUpdate.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
        ticketUpdate.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
        ticketUpdate.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
        ticketUpdate.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatusEnum.UN_HOOK.getCode());
        ticketUpdate.put(EntityMeta.Ticket.IS_REUSE.code(), YesOrNoEnum.NO.getCode());
        ticketUpdate.put(EntityMeta.Ticket.REUSE_TAG.code(), StringUtils.EMPTY);
        ticketUpdate.put("billOTMTicket.id", 0L);

        // No empty check is needed here: a non-null merge result always carries the ids of at
        // least one found ticket.
        ticketService.updateMulti(ticketIds, ticketUpdate, EntityMeta.Ticket.code());

        // Returns the released main image ids without attachments, matching what hook returns.
        return unhookImageIds;
    }

    /**
     * 一票多用挂单
     *
     * @param tenantId      租户ID
     * @param billCode      单据号
     * @param imageIds      图片id
     * @param usedAmountMap 图片id对应的使用金额
     * @return 挂单图片组
     */
    @Override
    public List<Long> hookMultipurposeTicket(Long tenantId, String billCode, List<Long> imageIds, Map<Long, BigDecimal> usedAmountMap) {
        // The first hook of an invoice image claims its source ticket. Each further bill gets a
        // copied image and ticket carrying its own share in USED_AMOUNT, and every record of that
        // invoice has its balance reduced.
        if (CollectionUtils.isEmpty(imageIds) || ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        BaseBill bill = billService.selectBaseBillByCode(tenantId, billCode, EntityMeta.BaseBill.code());
        if (bill == null) {
            return new ArrayList<>();
        }

        List<Image> images = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code());
        // Maps image id to its loaded row so the copy path can clone the image; built before the
        // empty check, where an empty list just yields an empty map.
        Map<Long, List<Image>> imageMap = images.stream()
                .collect(Collectors.groupingBy(Image::getId));

        if (CollectionUtils.isEmpty(images)) {
            return new ArrayList<>();
        }

        // Returned as is, so copies created below are not part of the result.
        List<Long> results = images.stream()
                .map(Image::getId)
                .collect(Collectors.toList());

        // Unlike hook, no sales-list merge happens; tickets are loaded directly for the found
        // images.
        List<Ticket> tickets = ticketService.selectBaseTicketByImageIds(tenantId, results, EntityMeta.Ticket.code());
        // 当前图纸组中最大的fileOrder，用于下单增量
        RequestBuilder fileOrderBuilder = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .sort(EntityMeta.Image.FILE_ORDER.code(), "desc")
                .item(EntityMeta.Image.FILE_ORDER.code())
                .pageSize(1);

        // Same highest-order lookup as in hook; every image queued below gets this prefix.
        String fileOrder = imageService.selectByParams(tenantId, fileOrderBuilder, EntityMeta.Image.code())
                .getRows().stream()
                .map(Image::getFileOrder)
                .findFirst()
                .orElse("0");

        // Changes are queued here and written after the loop: images first, then ticket hook
        // updates, then balance updates.
        List<Map<String, Object>> cacheUpdateImages = new ArrayList<>();
        List<Map<String, Object>> cacheUpdateTickets = new ArrayList<>();
        List<Map<String, Object>> cacheAmountMulTickets = new ArrayList<>();
        tickets.forEach(ticket -> {
            // Null when usedAmountMap has no entry for the image; on the invoice paths that null
            // goes into USED_AMOUNT and counts as zero in the balance change.
            BigDecimal usedAmount  = usedAmountMap.get(ticket.getImageId());
            // Tickets that are not invoices are hooked as in hook, with the image's attachments
            // found per ticket and USED_AMOUNT set to zero.
            if (!EntityMeta.TicketInvoice.code().equals(ticket.getTicketCode())) {
                RequestBuilder attachBuilder = new RequestBuilder()
                        .field(EntityMeta.Image.TICKET_IMAGE_ID.code(), ConditionOp.eq, ticket.getImageId())
                        .item(EntityMeta.Image.ID.code(), EntityMeta.Image.TICKET_IMAGE_ID.code())
                        .sort(EntityMeta.Image.FILE_ORDER.code(), "asc");

                List<Image> imageAttachs = new ArrayList<>(imageService.selectByParams(tenantId, attachBuilder, EntityMeta.Image.code()).getRows());
                List<Long> updateImageIds = new ArrayList<>();
                updateImageIds.add(ticket.getImageId());
                updateImageIds.addAll(imageAttachs.stream().map(Image::getId).collect(Collectors.toList()));
                this.cacheHookOneTicket(ticket.getId(), bill, billCode, BigDecimal.ZERO, updateImageIds, fileOrder, cacheUpdateTickets, cacheUpdateImages);
            } else {
                // Both keys use the source image id. The lock key is deleted again by
                // cacheUnhookOneTicket, and this class only reads the balance key.
                String ticketUpdateBillCodeKey = String.format("ticketUpdateBillCodeKey:%s", ticket.getImageId());
                String balanceAmountKey = String.format("imageIdForBalanceAmount:%s", ticket.getImageId());

                // The source ticket is claimed only when it has no bill code and the lock is
                // obtained (time argument 1000 * 60 = 60000); otherwise this bill gets a copy.
                if (ValidatorUtil.isEmpty(ticket.getBillCode()) &&
                    redisUtils.tryGetDistributedLock(ticketUpdateBillCodeKey, ticketUpdateBillCodeKey, (1000 * 60))) {
                    // Only the source ticket and its own image are hooked; invoice attachments are
                    // not looked up on this path.
                    this.cacheHookOneTicket(ticket.getId(), bill, billCode, usedAmount, Collections.singletonList(ticket.getImageId()), fileOrder, cacheUpdateTickets, cacheUpdateImages);

                    // The source ticket plus its copies: invoice tickets with the same code and
                    // number whose image id or main image id is this image.
                    List<Ticket> mulTickets = ticketService.selectBaseTicketByInvoiceCodeNo(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketInvoice.code())
                            .stream()
                            .map(Ticket::fromOQSMap)
                            .filter(invoice -> ticket.getImageId().equals(invoice.getImageId()) || ticket.getImageId().equals(invoice.getMainImageId()))
                            .collect(Collectors.toList());

                    // A cached balance, when present, replaces the per-ticket calculation in
                    // cacheHookMultipurAmount.
                    BigDecimal balanceAmount = redisUtils.getBigDecimal(balanceAmountKey);
                    log.info("hook imageId:{}余额:{}", ticket.getImageId(), balanceAmount);
                    this.cacheHookMultipurAmount(usedAmount, mulTickets, balanceAmount, cacheAmountMulTickets);
                } else {
                    // Kept because ticket.setImageId below points the ticket object at the copied
                    // image.
                    Long orgTicketImageId = ticket.getImageId();
                    Image orgImage = imageMap.get(ticket.getImageId()).get(0);
                    // The loaded image row serves as the template: with its id cleared it is
                    // created again, and create returns the new row's id for the copy.
                    orgImage.setId(null);
                    Long dupImageid = plainEntityService.create(EntityMeta.Image.code(), orgImage.toOQSMap());

                    // The ticket object becomes the copy: no id, mainImageId pointing at the
                    // source image, imageId at the copied one, and copyFlag set, which makes the
                    // unhook path delete it instead of releasing it.
                    ticket.setId(null);
                    ticket.setMainImageId(ticket.getImageId());
                    ticket.setImageId(dupImageid);
                    ticket.setCopyFlag(true);
                    Map<String, Object> ticketMap = ticket.toOQSMap();
                    // Links the copied ticket to the copied image row; the ticket is created under
                    // its own ticket code.
                    ticketMap.put("imageOTMTicket.id", dupImageid);

                    Long dupTicketId = plainEntityService.create(ticket.getTicketCode(), ticketMap);
                    // Only the copied image is hooked, with this bill's used amount on the copied
                    // ticket.
                    this.cacheHookOneTicket(dupTicketId, bill, billCode, usedAmount, Collections.singletonList(dupImageid), fileOrder, cacheUpdateTickets, cacheUpdateImages);

                    // Filtered by the saved source image id; this query runs after the copy was
                    // created.
                    List<Ticket> mulTickets = ticketService.selectBaseTicketByInvoiceCodeNo(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketInvoice.code())
                            .stream().map(Ticket::fromOQSMap)
                            .filter(invoice -> orgTicketImageId.equals(invoice.getImageId()) || orgTicketImageId.equals(invoice.getMainImageId()))
                            .collect(Collectors.toList());

                    BigDecimal balanceAmount = redisUtils.getBigDecimal(balanceAmountKey);
                    log.info("hook imageId:{}余额:{}", orgTicketImageId, balanceAmount);
                    this.cacheHookMultipurAmount(usedAmount, mulTickets, balanceAmount, cacheAmountMulTickets);
                }
            }
        });

        // Each batch is written only if something was queued.
        if (cacheUpdateImages.size() > 0) {
            imageService.updateMulti(cacheUpdateImages, EntityMeta.Image.code());
        }
        if (cacheUpdateTickets.size() > 0) {
            ticketService.updateMulti(cacheUpdateTickets, EntityMeta.Ticket.code());
        }
        // Balance writes go after the hook writes, as separate maps for the same ticket ids.
        if (cacheAmountMulTickets.size() > 0) {
            ticketService.updateMulti(cacheAmountMulTickets, EntityMeta.Ticket.code());
        }
        return results;
    }

    /**
     * 一票多用解挂单
     *
     * @param tenantId      租户ID
     * @param billCode      单据号
     * @param imageIds      图片id
     * @return 挂单图片组
     */
    @Override
    public List<Long> unhookMultipurposeTicket(Long tenantId, String billCode, List<Long> imageIds, Boolean opAll, List<Long> idempotentImages) {
        // Releases invoice uses from one bill. Copies on this bill are deleted, source tickets on
        // it are cleared, and the freed used amounts go back to the balance of the invoice's
        // remaining records.
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        List<Image> images;
        // Without image ids, the whole bill is released only when opAll is true.
        if (ValidatorUtil.isEmpty(imageIds)) {
            if (!opAll) {
                return new ArrayList<>();
            }
            images = imageService.selectImageByBillCode(tenantId, Arrays.asList(billCode), EntityMeta.Image.code());
        } else {
            images = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code());
        }

        if (CollectionUtils.isEmpty(images)) {
            return new ArrayList<>();
        }

        // 只处理该发票未处理过的图片组
        List<Long> results = images.stream()
                .map(Image::getId)
                .filter(id -> !idempotentImages.contains(id))
                .collect(Collectors.toList());

        // Tickets of the ids left after removing idempotentImages (ids already handled, which must
        // be non-null). With no tickets, the filtered ids are returned and nothing is written.
        List<Ticket> tickets = ticketService.selectBaseTicketByImageIds(tenantId, results, EntityMeta.Ticket.code());
        if (CollectionUtils.isEmpty(tickets)) {
            return results;
        }

        // Queued changes, written after the loop: image deletions, then ticket deletions, then
        // image releases, ticket releases and balance writes.
        List<Map<String, Object>> cacheUpdateImages = new ArrayList<>();
        List<Map<String, Object>> cacheUpdateTickets = new ArrayList<>();
        List<Map<String, Object>> cacheAmountMulTickets = new ArrayList<>();

        List<Long> cacheDeleteImages = new ArrayList<>();
        List<Long> cacheDeleteTickets = new ArrayList<>();
        Set<Long> handledRootImageIds = new HashSet<>();

        tickets.forEach(ticket -> {
            // Non-invoice tickets are released with their attachments and need no balance
            // handling.
            if (!EntityMeta.TicketInvoice.code().equals(ticket.getTicketCode())) {
                this.cacheUnhookOneTicket(tenantId, ticket, cacheUpdateTickets, cacheUpdateImages);
                return;
            }

            // A copy carries the source image id in mainImageId, so the source and its copies
            // share one root; a null or non-positive mainImageId marks the source ticket itself.
            Long rootImageId = ticket.getMainImageId() != null && ticket.getMainImageId() > 0 ? ticket.getMainImageId() : ticket.getImageId();
            // The original and all its copies on this bill are released in one pass per invoice.
            if (!handledRootImageIds.add(rootImageId)) {
                return;
            }
            // Balance key of the root image, the same key hookMultipurposeTicket reads.
            String balanceAmountKey = String.format("imageIdForBalanceAmount:%s", rootImageId);

            // All records of this invoice: the source ticket and every copy, whatever bill they
            // are on.
            List<Ticket> mulTickets = ticketService.selectBaseTicketByInvoiceCodeNo(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketInvoice.code())
                    .stream().map(Ticket::fromOQSMap)
                    .filter(invoice -> rootImageId.equals(invoice.getImageId()) || rootImageId.equals(invoice.getMainImageId()))
                    .collect(Collectors.toList());

            // A single record means no copies exist; it is released only if it is on this bill or
            // on none.
            if (mulTickets.size() == 1) {
                if (billCode.equals(mulTickets.get(0).getBillCode()) || ValidatorUtil.isEmpty(mulTickets.get(0).getBillCode())) {
                    this.cacheUnhookOneTicket(tenantId, ticket, cacheUpdateTickets, cacheUpdateImages);

                    BigDecimal balanceAmount = redisUtils.getBigDecimal(balanceAmountKey);
                    log.info("unhook imageId:{}余额:{}", ticket.getImageId(), balanceAmount);
                    // Gives this ticket's used amount back to the balance.
                    this.cacheUnhookMultipurAmount(ticket.getUsedAmount(), mulTickets, balanceAmount, cacheAmountMulTickets);
                }
            } else if (mulTickets.size() > 1) {
                // Several records: each one on this bill or on none is released, copies by
                // deletion and the source ticket by clearing; records on other bills stay
                // untouched.
                BigDecimal balanceAmount = redisUtils.getBigDecimal(balanceAmountKey);
                log.info("unhook imageId:{}余额:{}", ticket.getImageId(), balanceAmount);
                List<Long> deletedTicketIds = new ArrayList<>();
                // An array and an AtomicInteger hold the running totals, because the lambda below
                // can only capture effectively final locals.
                BigDecimal[] releasedAmount = {BigDecimal.ZERO};
                AtomicInteger releasedCount = new AtomicInteger();
                mulTickets.forEach(dupTicket -> {
                    if (billCode.equals(dupTicket.getBillCode()) || ValidatorUtil.isEmpty(dupTicket.getBillCode())) {
                        releasedCount.incrementAndGet();
                        // copyFlag marks a record created by hookMultipurposeTicket; a null flag
                        // counts as the source ticket.
                        if (null != dupTicket.getCopyFlag() && dupTicket.getCopyFlag()) {
                            cacheDeleteImages.add(dupTicket.getImageId());
                            cacheDeleteTickets.add(dupTicket.getId());
                            deletedTicketIds.add(dupTicket.getId());
                            // Used amounts of released records are summed, with null counting as
                            // zero.
                            releasedAmount[0] = releasedAmount[0].add(Optional.ofNullable(dupTicket.getUsedAmount()).orElse(BigDecimal.ZERO));
                        } else {
                            this.cacheUnhookOneTicket(tenantId, dupTicket, cacheUpdateTickets, cacheUpdateImages);
                            releasedAmount[0] = releasedAmount[0].add(Optional.ofNullable(dupTicket.getUsedAmount()).orElse(BigDecimal.ZERO));
                        }
                    }
                });
                // Example: a source ticket on bill A used 30 and a copy on bill B used 20, both at
                // balance 50. Releasing B deletes the copy, sums 20, and the source ticket is
                // written back as 50 + 20 = 70.
                if (releasedCount.get() > 0) {
                    // The deleted copies are excluded so no balance write targets a row that
                    // is being removed.
                    this.cacheUnhookMultipurAmount(releasedAmount[0], mulTickets.stream().filter(t -> !deletedTicketIds.contains(t.getId())).collect(Collectors.toList()),
                            balanceAmount, cacheAmountMulTickets);
                }
            }
        });

        // Copies are deleted before the releases are written; images go before tickets.
        if (cacheDeleteImages.size() > 0) {
            this.deleteMulti(tenantId, billCode, EntityMeta.Image.code(), cacheDeleteImages);
        }
        if (cacheDeleteTickets.size() > 0) {
            this.deleteMulti(tenantId, billCode, EntityMeta.Ticket.code(), cacheDeleteTickets);
        }
        if (cacheUpdateImages.size() > 0) {
            imageService.updateMulti(cacheUpdateImages, EntityMeta.Image.code());
        }
        if (cacheUpdateTickets.size() > 0) {
            ticketService.updateMulti(cacheUpdateTickets, EntityMeta.Ticket.code());
        }
        if (cacheAmountMulTickets.size() > 0) {
            ticketService.updateMulti(cacheAmountMulTickets, EntityMeta.Ticket.code());
        }

        return results;
    }

    /**
     * Deletes the ids in one call and repeats while the returned count differs from the list size.
     * A shortfall that remains is recorded as a deleteError log point and sent to the alarm
     * service if one is present. Nothing is thrown, so the unhook goes on with its updates.
     */
    private void deleteMulti(Long tenantId, String billCode, String boCode, List<Long> ids) {
        int successDeleteCount = 0;
        // retry++ is evaluated only after a short delete, so the loop ends as soon as a call
        // reports the full count.
        int retry = 0;
        do {
            successDeleteCount = plainEntityService.deleteMulti(boCode, ids);
        } while (successDeleteCount != ids.size() && retry++ < retryTimes);
        if (successDeleteCount != ids.size()) {
            String message = String.format("租户%s单据【%s】解挂【%s】失败，请立即处理", tenantId, billCode, StringUtils.join(ids, ","));
            LogContext.setLogPoint("deleteError", message);
            alarmService.ifPresent(service -> service.createNotice(
                    new ExceptionNotice(new ElephantException(message))));
        }
    }

    /**
     * Queues the release of one ticket, its image and that image's attachments; the attachment
     * query runs immediately on each call.
     */
    private void cacheUnhookOneTicket(Long tenantId, Ticket ticket, List<Map<String, Object>> cacheUpdateTickets, List<Map<String, Object>> cacheUpdateImages) {
        // 查询张图片的附图，这里非法幂等的附图，直接包含在原图中
        List<Long> updateImageIds = new ArrayList<>();
        RequestBuilder attachBuilder = new RequestBuilder()
                .field(EntityMeta.Image.TICKET_IMAGE_ID.code(), ConditionOp.eq, ticket.getImageId())
                .item(EntityMeta.Image.ID.code(), EntityMeta.Image.TICKET_IMAGE_ID.code())
                .sort(EntityMeta.Image.FILE_ORDER.code(), "asc");

        List<Long> imageAttachIds = imageService.selectByParams(tenantId, attachBuilder, EntityMeta.Image.code()).getRows()
                .stream().map(Image::getId).collect(Collectors.toList());

        updateImageIds.add(ticket.getImageId());
        updateImageIds.addAll(imageAttachIds);

        // One map per image, each with its own ID, so they can be batched with other tickets'
        // images.
        updateImageIds.forEach(id -> {
            Map<String, Object> imageUpdate = new HashMap<>();
            imageUpdate.put(EntityMeta.Image.ID.code(), id);
            imageUpdate.put(EntityMeta.Image.BILL_CODE.code(), "-");
            imageUpdate.put("billOTMImage.id", 0L);
            imageUpdate.put(EntityMeta.Image.BILL_ENTITY_CODE.code(), StringUtils.EMPTY);

            cacheUpdateImages.add(imageUpdate);
        });

        Map<String, Object> ticketUpdate = new HashMap<>();
        ticketUpdate.put(EntityMeta.Ticket.ID.code(), ticket.getId());
        ticketUpdate.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
        ticketUpdate.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
        ticketUpdate.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
        ticketUpdate.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
        ticketUpdate.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatusEnum.UN_HOOK.getCode());
        ticketUpdate.put(EntityMeta.Ticket.IS_REUSE.code(), YesOrNoEnum.NO.getCode());
        ticketUpdate.put(EntityMeta.Ticket.REUSE_TAG.code(), StringUtils.EMPTY);
        ticketUpdate.put("billOTMTicket.id", 0L);

        // USED_AMOUNT is reset to zero; balances are moved separately by
        // cacheUnhookMultipurAmount.
        ticketUpdate.put(EntityMeta.Ticket.USED_AMOUNT.code(), BigDecimal.ZERO);
        String ticketUpdateBillCodeKey = String.format("ticketUpdateBillCodeKey:%s", ticket.getImageId());
        // Deletes the key hookMultipurposeTicket locks for this image; this happens at once,
        // before the queued writes are made.
        redisUtils.del(ticketUpdateBillCodeKey);

        cacheUpdateTickets.add(ticketUpdate);
    }

    /**
     * Queues the hook of one ticket and the given images; the ticket fields match those hook
     * writes, plus USED_AMOUNT.
     */
    private void cacheHookOneTicket(Long ticketUpdateId, BaseBill bill, String billCode, BigDecimal usedAmount,
                                    List<Long> updateImageIds, String fileOrder, List<Map<String, Object>> cacheUpdateTickets,
                                    List<Map<String, Object>> cacheUpdateImages) {
        // Numbering starts at 1 on each call, and its width comes from this call's list, e.g.
        // prefix "5" and two images give "51" and "52".
        AtomicInteger index = new AtomicInteger();
        List<Map<String, Object>> imageUpdates = updateImageIds.stream()
                .map(id -> {
                    Map<String, Object> update = new HashMap<>();
                    update.put(EntityMeta.Image.ID.code(), id);
                    update.put(EntityMeta.Image.FILE_ORDER.code(), fileOrder + sequence(index.incrementAndGet(), updateImageIds.size()));
                    update.put(EntityMeta.Image.BILL_CODE.code(), billCode);
                    update.put("billOTMImage.id", bill.getId());
                    update.put(EntityMeta.Image.BILL_ENTITY_CODE.code(), bill.getBillTypeCode());
                    return update;
                })
                .collect(Collectors.toList());

        cacheUpdateImages.addAll(imageUpdates);

        Map<String, Object> ticketUpdate = new HashMap<>();
        ticketUpdate.put(EntityMeta.Ticket.ID.code(), ticketUpdateId);
        ticketUpdate.put(EntityMeta.Ticket.TICKET_STATUS.code(), bill.getExtStatus());
        ticketUpdate.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_STATUS.code(), BackStatus._0.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_TYPE.code(), BackType._0.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_REASON.code(), BackReason._0.getCode());
        ticketUpdate.put(EntityMeta.Ticket.BACK_REMARK.code(), StringUtils.EMPTY);
        ticketUpdate.put(EntityMeta.Ticket.BACK_USER.code(), StringUtils.EMPTY);
        ticketUpdate.put(EntityMeta.Ticket.BILL_CODE.code(), billCode);
        ticketUpdate.put(EntityMeta.Ticket.BILL_ENTITY_CODE.code(), bill.getBillTypeCode());
        ticketUpdate.put(EntityMeta.Ticket.BILL_TYPE_CODE.code(), bill.getBillTypeCode());
        ticketUpdate.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._1.getCode());
        ticketUpdate.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
        ticketUpdate.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), bill.getSystemSource());
        ticketUpdate.put("billOTMTicket.id", bill.getId());

        // usedAmount is written as given; the non-invoice path passes zero.
        ticketUpdate.put(EntityMeta.Ticket.USED_AMOUNT.code(), usedAmount);
        cacheUpdateTickets.add(ticketUpdate);
    }

    /**
     * Only builds maps; nothing is written until the caller flushes cacheAmountMulTickets.
     */
    private void cacheUnhookMultipurAmount(BigDecimal amount, List<Ticket> mulTickets, BigDecimal balanceAmount, List<Map<String, Object>> cacheAmountMulTickets) {
        // Builds a balance write for every ticket in mulTickets. A non-null cached balance from
        // Redis is written as is to every ticket. Otherwise each ticket gets its own stored
        // balance plus amount, e.g. 70 + 30 = 100.
        List<Map<String, Object>> ticketUpdates = mulTickets.stream()
                .map(ticket -> {
                    BigDecimal updateBalanceAmount = (balanceAmount != null) ? balanceAmount : ticket.getBalanceAmount().add(Optional.ofNullable(amount).orElse(BigDecimal.ZERO));
                    Map<String, Object> update = new HashMap<>();
                    update.put(EntityMeta.Ticket.ID.code(), ticket.getId());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), updateBalanceAmount);
                    return update;
                })
                .collect(Collectors.toList());

        cacheAmountMulTickets.addAll(ticketUpdates);
    }

    /**
     * Counterpart of cacheUnhookMultipurAmount for hooking. Without a cached balance, each ticket
     * gets its stored balance minus amount, with a null amount counting as zero, e.g. 100 - 30 =
     * 70; a non-null cached balance is written unchanged to every ticket.
     */
    private void cacheHookMultipurAmount(BigDecimal amount, List<Ticket> mulTickets, BigDecimal balanceAmount, List<Map<String, Object>> cacheAmountMulTickets) {
        List<Map<String, Object>> ticketUpdates = mulTickets.stream()
                .map(ticket -> {
                    BigDecimal updateBalanceAmount = (balanceAmount != null) ? balanceAmount : ticket.getBalanceAmount().add(Optional.ofNullable(amount).orElse(BigDecimal.ZERO).negate());
                    Map<String, Object> update = new HashMap<>();
                    update.put(EntityMeta.Ticket.ID.code(), ticket.getId());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), updateBalanceAmount);
                    return update;
                })
                .collect(Collectors.toList());

        cacheAmountMulTickets.addAll(ticketUpdates);
    }

    /**
     * Like the delegates above, this and the next method pass straight to BillService.
     */
    @Override
    public Map<String, Object> selectBillMapByCode(Long tenantId, String billCode, String entityCode) {
        return billService.selectBillMapByCode(tenantId, billCode, entityCode);
    }

    @Override
    public List<BaseBill> selectBillDataByBillCodes(Long tenantId, List<String> billCodes, String entityCode) {
        return billService.selectBillDataByBillCodes(tenantId, billCodes, entityCode);
    }

    /**
     * Constructor injection for the final collaborators; the remaining two fields are injected
     * separately.
     */
    public BillFacadeImpl(BillService billService, ImageService imageService, TicketService ticketService,
                          ConfigService configService, PlainEntityServiceWrapper plainEntityService,
                          RedisUtils redisUtils, BillImageTicketService billImageTicketService) {
        this.billService = billService;
        this.imageService = imageService;
        this.ticketService = ticketService;
        this.configService = configService;
        this.plainEntityService = plainEntityService;
        this.redisUtils = redisUtils;
        this.billImageTicketService = billImageTicketService;
    }
}
