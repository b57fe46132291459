/*
 * Copies business bills, with their tickets and images, between the main entities and the compare
 * entities, and runs the auto-audit and submit steps around that copy. syncBill copies one bill
 * map, then its tickets of the configured invoice types and their images. syncElectricBill handles
 * a batch: it creates missing compare bills, auto-audits the bills that pass tenant rules and
 * publishes a queue message for each audited bill. syncBizOrder and
 * calculateAndCommitAndCompareBill both insert the bill before its tickets, because
 * syncBillByBizOrder writes the new id and type code onto the shared bill entity that
 * syncTicketByBizOrder then reads.
 */
package com.calnelor.elephant.image.core.business.application.collect.compare.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.SyncBizOrderBean;
import com.calnelor.elephant.image.core.business.application.collect.compare.service.SyncCompareService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillAuditService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillSubmitCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.cover.domain.CoverContext;
import com.calnelor.elephant.image.core.business.application.cover.domain.CoverResult;
import com.calnelor.elephant.image.core.business.application.cover.service.CoverImageService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.consts.Constants;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderMapper;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.RelatedInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.port.TaxwareService;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.compare.impl.billimageticket.DefaultCompareBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.repository.dao.AllElectricVoucherDao;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.AuditStatus;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.CompareStatus;
import com.calnelor.imagesaas.dict.ImageStatus;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.dict.ReceiveStatus;
import com.calnelor.imagesaas.dict.TransformScene;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.xlog.core.model.LogContext;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;

/**
 * Spring bean that holds no state of its own beyond the injected collaborators, so its methods
 * pass all data as arguments and through the entity objects they mutate.
 */
@Service
public class SyncCompareServiceImpl implements SyncCompareService {
    private final static Logger log = LoggerFactory.getLogger(SyncCompareServiceImpl.class);

    private final ConfigService configService;
    private final BillService billService;
    private final ImageService imageService;
    private final TicketService ticketService;
    /**
     * Ticket and bill helper for the compare side. billImageTicketService is the main-side
     * counterpart, and each step in calculateAndCommitAndCompareBill picks one of the two from its
     * isCompare flag.
     */
    private final DefaultCompareBillImageTicketServiceImpl compareBillImageTicketService;
    private final ConfigSettingsService configSettingsService;
    /**
     * Publishes the "syncBillTicket" message for every bill that syncElectricBill auto-audits.
     */
    private final MQUtils rabbitmqUtils;
    /**
     * Resolves the tenant code that is sent in message headers and passed to image conversion.
     */
    private final MultiOQSUtil multiOQSUtil;
    private final BizOrderMapper bizOrderMapper;
    private final AllElectricVoucherDao allElectricVoucherDao;
    private final TaxwareService taxwareService;
    private final CompareBillAuditService compareBillAuditService;
    private final BillImageTicketService billImageTicketService;
    /**
     * Builds an image URL from OFD or PDF sources when imageUrl cannot take a ready image URL from
     * the ticket.
     */
    private final CoverImageService coverImageService;

    /**
     * Entry point for a single bill. It returns false on an empty map, a missing tenant compare
     * config, or a bill that private syncBill declines. The boolean from syncTicket is not
     * checked, so true is returned once a compare bill id exists, even if no ticket was copied.
     */
    @Override
    public boolean syncBill(Map<String, Object> billMap, Long userId, String userName, String userCode) {
        log.info("接收到稽核同步请求，userId:{},userName:{},userCode:{},billMap:{}", userId, userName, userCode, JSON.toJSONString(billMap));

        if(MapUtils.isEmpty(billMap)){
            log.error("billMap为空");
            return false;
        }

        // MapUtils.getLong gives null when the tenant id key is absent. The same map key is read
        // again in each helper rather than passed along.
        Long tenantId = MapUtils.getLong(billMap, EntityMeta.BaseBill.TENANT_ID.code());
        CompareConfig compareConfig = configService.selectDictObj(tenantId, DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class);
        if(compareConfig == null){
            log.error("稽核配置为空");
            return false;
        }
        log.info("稽核同步配置：{}", JSON.toJSONString(compareConfig));

        // 单据同步
        Long billId = syncBill(compareConfig, billMap, userId, userName, userCode);

        // A null id covers both an empty list of trigger statuses in the config and a bill status
        // that is not in that list.
        if(billId == null){
            log.error("稽核单据未同步成功");
            return false;
        }

        // 发票同步
        syncTicket(compareConfig, billId, billMap, userId, userName, userCode);
        log.info("稽核同步请求完成，userId:{},userName:{},userCode:{},billMap:{}", userId, userName, userCode, JSON.toJSONString(billMap));
        return true;
    }

    /**
     * Returns the id of the compare bill for this bill code. It first checks that the main bill's
     * status is one of the configured trigger statuses. If a compare bill with the same code
     * already exists, it flags the main bill and returns the existing id, so the caller still goes
     * on to copy tickets into that bill.
     */
    private Long syncBill(CompareConfig compareConfig, Map<String, Object> billMap, Long userId, String userName, String userCode) {

        if(CollectionUtils.isEmpty(compareConfig.getSyncBillDataStatus())){
            log.error("稽核配置可触发的单据状态为空");
            return null;
        }
        String billDataStatus = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_DATA_STATUS.code());
        if(!compareConfig.getSyncBillDataStatus().contains(billDataStatus)){
            log.error("该单据状态【{}】未触发稽核【{}】", billDataStatus, compareConfig.getSyncBillDataStatus());
            return null;
        }

        // 检查稽核单据是否已经存在
        Long tenantId = MapUtils.getLong(billMap, EntityMeta.BaseBill.TENANT_ID.code());
        String billCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_CODE.code());
        // The lookup uses the compare bill entity, so a main bill and its compare copy share one
        // bill code.
        BaseBill baseBill = billService.selectBaseBillByCode(tenantId, billCode, EntityMeta.CompareBaseBill.code());
        if(baseBill != null) {
            compareTriggered(billMap);
            log.error("稽核单据已存在：{}", baseBill.getId());
            return baseBill.getId();
        }

        // 单据同步
        Map<String, Object> compareBillMap = new HashMap<>(billMap);
        compareBillMap.remove(EntityMeta.BaseBill.ID.code());
        compareBillMap.remove(EntityMeta.BaseBill.IMAGE_ID.code());
        compareBillMap.put(EntityMeta.BaseBill.MAIN_BILL_DATA_STATUS.code(), billDataStatus);
        compareBillMap.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        compareBillMap.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), 0);
        compareBillMap.put(EntityMeta.BaseBill.TICKET_COUNT.code(), 0);
        compareBillMap.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), 0);
        compareBillMap.put(EntityMeta.BaseBill.PAPER_COUNT.code(), 0);
        // Each user field is overwritten only when the caller passed it. Otherwise the value
        // copied from the main bill stays.
        if(userId != null){
            compareBillMap.put(EntityMeta.BaseBill.SCAN_USER_ID.code(), userId);
            compareBillMap.put(EntityMeta.BaseBill.CREATE_USER_ID.code(), userId);
        }
        if(userName != null){
            compareBillMap.put(EntityMeta.BaseBill.SCAN_USER_NAME.code(), userName);
            compareBillMap.put(EntityMeta.BaseBill.CREATE_USER_NAME.code(), userName);
        }
        if(userCode != null){
            compareBillMap.put(EntityMeta.BaseBill.CREATE_USER_CODE.code(), userCode);
        }

        String billTypeCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_TYPE_CODE.code());
        // The compare type code comes from prefixing "compare_" and passing the result through
        // NameUtils.cameName and firstLowerName. The result is stored as the bill type and also
        // used as the entity code for the insert.
        String compareBillTypeCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + billTypeCode));
        compareBillMap.put(EntityMeta.BaseBill.BILL_TYPE_CODE.code(), compareBillTypeCode);
        // Starts at receive status _1. syncTicket later moves it to _3 or _2, depending on how
        // many tickets were copied.
        compareBillMap.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._1.getCode());
        Long billId = billService.insert(compareBillTypeCode, compareBillMap);
        // Called only after a successful insert, so a failed insert leaves the main bill
        // unflagged.
        compareTriggered(billMap);
        log.info("稽核单据同步完成:{}", billId);
        return billId;
    }

    /**
     * Sets COMPARE_TRIGGERED on the main bill. It trusts the flag in the incoming map, not the
     * stored row, and skips the write when that flag already reads true. MapUtils.getBoolean also
     * accepts the string "true" or a non-zero number.
     */
    private void compareTriggered(Map<String, Object> billMap) {
        Long mainBillId = MapUtils.getLong(billMap, EntityMeta.BaseBill.ID.code());
        Boolean compareTriggered = MapUtils.getBoolean(billMap, EntityMeta.BaseBill.COMPARE_TRIGGERED.code());
        if(Boolean.TRUE.equals(compareTriggered)){
            log.info("主单据已触发，无需再次触发：{}", mainBillId);
            return;
        }
        Map<String, Object> mainUpdate = new HashMap<>();
        mainUpdate.put(EntityMeta.BaseBill.COMPARE_TRIGGERED.code(), true);
        billService.updateBillByParam(mainBillId, mainUpdate, EntityMeta.BaseBill.code());
    }

    /**
     * Copies the main tickets whose invoice type is in the configured list, together with their
     * images, into the compare entities, then writes image, ticket, electric and paper counts onto
     * the compare bill. It returns false before writing anything when the type list, the ticket
     * query or the image lookup comes back empty.
     */
    private boolean syncTicket(CompareConfig compareConfig, Long billId, Map<String, Object> billMap, Long userId, String userName, String userCode) {

        if(CollectionUtils.isEmpty(compareConfig.getSyncTicketInvoiceType())){
            log.error("稽核配置可同步的发票类型为空");
            return false;
        }
        Long tenantId = MapUtils.getLong(billMap, EntityMeta.BaseBill.TENANT_ID.code());
        String billCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_CODE.code());

        //查找发票
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Ticket.INVOICE_TYPE.code(), ConditionOp.in, compareConfig.getSyncTicketInvoiceType());
        List<Map<String, Object>> tickets = ticketService.selectTicketMapByParams(tenantId, requestBuilder, EntityMeta.Ticket.code());

        if(CollectionUtils.isEmpty(tickets)){
            log.error("稽核配置可同步的发票为空，单据:{}, 发票类型:{}", billCode, compareConfig.getSyncTicketInvoiceType());
            return false;
        }

        // The list can hold nulls and repeated ids when several tickets share one image. Repeats
        // are collapsed by the toMap below, which keeps the first image for a key.
        List<Long> imageIds = tickets.stream().map(ticket -> {
            return MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code());
        }).collect(Collectors.toList());

        if(CollectionUtils.isEmpty(imageIds)){
            return false;
        }

        Map<Long, Image> imageMap = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code()).stream()
                .collect(Collectors.toMap(Image::getId, Function.identity(), (o1,o2)->o1, HashMap::new));
        if(MapUtils.isEmpty(imageMap)){
            return false;
        }

        Map<Long, Long> compareImageIds = new HashMap<>();
        tickets.forEach(ticket -> {
            Long imageId = MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code());
            // A ticket whose image was not found is not copied. The counts written at the end
            // still come from the full ticket list.
            if(!imageMap.containsKey(imageId)){
                return;
            }
            // Id and create time are cleared so the copy is inserted as a new compare image
            // instead of clashing with the main image. Each image is copied once and shared by its tickets.
            Long id = compareImageIds.computeIfAbsent(imageId, key -> {
                Image image = imageMap.get(key);
                image.setId(null);
                image.setCreateTime(null);
                return imageService.insert(EntityMeta.CompareImage.code(), image.toOQSMap());
            });

            // The copy drops id and create time so a new compare ticket is inserted, and it points
            // IMAGE_ID at the copied compare image, not the main one.
            Map<String, Object> compareTicketMap = new HashMap<>(ticket);
            compareTicketMap.remove(EntityMeta.CompareTicket.ID.code());
            compareTicketMap.remove(EntityMeta.CompareTicket.CREATE_TIME.code());
            compareTicketMap.put(EntityMeta.CompareTicket.IMAGE_ID.code(), id);
            compareTicketMap.put(EntityMeta.CompareTicket.SCAN_TIME.code(), System.currentTimeMillis());
            // The repeat tag is cleared on every copied ticket.
            compareTicketMap.put(EntityMeta.CompareTicket.REPEAT_TAG.code(), "");
            if(userId != null){
                compareTicketMap.put(EntityMeta.CompareTicket.SCAN_USER_ID.code(), userId);
                compareTicketMap.put(EntityMeta.CompareTicket.CREATE_USER_ID.code(), userId);
            }
            if(userName != null){
                compareTicketMap.put(EntityMeta.CompareTicket.SCAN_USER_NAME.code(), userName);
                compareTicketMap.put(EntityMeta.CompareTicket.CREATE_USER_NAME.code(), userName);
            }
            if(userCode != null){
                compareTicketMap.put(EntityMeta.CompareTicket.CREATE_USER_CODE.code(), userCode);
            }

            // The ticket's own code gets the same "compare_" conversion as the bill type. The
            // converted code is both the stored TICKET_CODE and the entity the ticket is inserted
            // into.
            String ticketCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + StringHelp.safeToString(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()))));
            compareTicketMap.put(EntityMeta.CompareTicket.TICKET_CODE.code(), ticketCode);
            ticketService.insertTicket(ticketCode, compareTicketMap);
        });

        log.info("稽核单证同步完成:{}个", tickets.size());

        // getIntValue returns 0 for a missing count. Example: if the main bill reports 5 tickets
        // and 5 matched the configured types, the status is _3. If only 3 matched, it is _2.
        int mainTicketCount = MapUtils.getIntValue(billMap, EntityMeta.BaseBill.TICKET_COUNT.code());
        BaseBill compareUpdate = new BaseBill();
        if(tickets.size() == mainTicketCount){
            compareUpdate.setReceiveStatus(ReceiveStatus._3.toString());
        }else{
            compareUpdate.setReceiveStatus(ReceiveStatus._2.toString());
        }
        // Image count is the number of distinct images found. Example: 4 tickets, one of them of
        // an electric invoice type, give an electric count of 1 and a paper count of 3.
        compareUpdate.setImageCount((long)imageMap.size());
        compareUpdate.setTicketCount((long)tickets.size());
        long electricCount = tickets.stream().filter(ticket -> {
            return Constants.ELECTRIC_INVOICE_TYPE.contains(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code()));
        }).count();
        compareUpdate.setElectricCount(electricCount);
        compareUpdate.setPaperCount((long)tickets.size() - electricCount);
        billService.updateBillByParam(billId, compareUpdate.toOQSMap(), EntityMeta.CompareBaseBill.code());

        return true;
    }

    /**
     * Deletes the compare data for one bill code, but only when the extension status is
     * VERIFY_BACK, BEEN_CANCELLED or DELETE_SUCCESS. A missing compare config does not block
     * deletion. Only a config that is present with delCompareBill turned off returns false.
     */
    @Override
    public boolean deleteBill(Integer extStatus, Long tenantId, String billCode) {

        // 扩展状态位于以下状态之一，执行删除
        if(!Arrays.asList(ExtStatusEnum.VERIFY_BACK.getCode(),
                ExtStatusEnum.BEEN_CANCELLED.getCode(),
                ExtStatusEnum.DELETE_SUCCESS.getCode()).contains(extStatus)){
            return false;
        }

        CompareConfig compareConfig = configService.selectDictObj(tenantId, DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class);
        if(null != compareConfig && !compareConfig.isDelCompareBill()){
            return false;
        }

        return compareBillImageTicketService.deleteBillData(tenantId, Arrays.asList(billCode), false);
    }

    /**
     * Batch version of the sync. In order, it finds existing compare bills and main tickets by
     * bill code, decides which bills are auto-audited, creates missing compare bills grouped by
     * type, updates existing compare bills that were audited, flags every main bill, and finally
     * sends one message per audited bill.
     */
    @Override
    public boolean syncElectricBill(Long tenantId, List<Map<String, Object>> bills, Long userId, String userName, String userCode) {
        log.info("接收到稽核同步请求，userId:{},userName:{},userCode:{},bills:{}", userId, userName, userCode, JSON.toJSONString(bills));

        if(CollectionUtils.isEmpty(bills)){
            log.error("bills为空");
            return false;
        }

        CompareConfig compareConfig = configService.selectDictObj(tenantId, DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class);
        if(compareConfig == null){
            log.error("稽核同步配置为空");
            return false;
        }
        log.info("稽核同步配置：{}", JSON.toJSONString(compareConfig));

        List<String> billCodes = bills.stream().map(bill -> {
            return MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
        }).collect(Collectors.toList());

        // When bill codes repeat, the merge function keeps the first compare bill, so later steps
        // see one compare bill per code.
        List<BaseBill> compareBills = billService.selectBillDataByBillCodes(tenantId, billCodes, EntityMeta.CompareBaseBill.code());
        Map<String, BaseBill> compareBillMap = compareBills.stream()
                .collect(Collectors.toMap(BaseBill::getBillCode, Function.identity(), (o1,o2)->o1));

        // Tickets are read from the main ticket entity and grouped by bill code. groupingBy throws
        // NullPointerException if any ticket has a null bill code.
        List<Ticket> tickets = ticketService.selectTicketByBillCodes(tenantId, billCodes, EntityMeta.Ticket.code());
        Map<String, List<Ticket>> billTicketsMap = tickets.stream().collect(Collectors.groupingBy(Ticket::getBillCode));
        //筛选符合审核的稽核单
        Map<String, Map<String, Object>> compareUpdate = filterAuditCompareBill(tenantId, bills, billTicketsMap, userId, userName);

        // 创建稽核单
        List<Map<String, Object>> batchCreateCompareBills = convertCompareBills(compareConfig, bills, compareBillMap, userId, userName, userCode);
        // A new compare bill takes the audit fields when its code passed the auto-audit filter.
        // Otherwise it gets receive status _2 when the main bill has tickets, and keeps _1 from
        // convertCompareBills when it has none. Bills are then grouped by compare type code,
        // because that code is also the entity to create in.
        Map<String, List<Map<String, Object>>> batchCreateTypeCompareBillsMap = batchCreateCompareBills.stream().map(bill -> {
            String billCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
            if(compareUpdate.containsKey(billCode)){
                bill.putAll(compareUpdate.get(billCode));
            }else if(billTicketsMap.containsKey(billCode)){
                // 有发票
                bill.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._2.getCode());
            }
            return bill;
        }).collect(Collectors.groupingBy(bill -> MapUtils.getString(bill, EntityMeta.BaseBill.BILL_TYPE_CODE.code())));
        // One createMulti call per compare bill type, since each type is a separate entity.
        batchCreateTypeCompareBillsMap.forEach((billTypeCode, batchCreateTypeCompareBills) -> {
            billService.createMulti(batchCreateTypeCompareBills, billTypeCode);
        });

        // 更新逻辑

        List<Map<String, Object>> batchUpdateCompareBills = compareUpdate.keySet().stream()
                .filter(billCode -> {
                    // 稽核单存在
                    return compareBillMap.containsKey(billCode);
                }).map(billCode -> {
                    // 更新稽核单
                    Map<String, Object> compareUpdateBill = new HashMap<>(compareUpdate.get(billCode));
                    // The audit map is copied before the id is added, because the same map is
                    // merged into the main bill update below and must not carry the compare bill
                    // id.
                    compareUpdateBill.put(EntityMeta.BaseBill.ID.code(), compareBillMap.get(billCode).getId());
                    return compareUpdateBill;
                }).collect(Collectors.toList());
        billService.updateMulti(batchUpdateCompareBills, EntityMeta.CompareBaseBill.code());

        // Every bill in the batch is flagged as triggered, not only the ones with a compare bill
        // created. Audited bills also receive the same audit fields on the main side.
        List<Map<String, Object>> batchUpdateMainBills = bills.stream().map(billMap -> {
            String billId = MapUtils.getString(billMap, EntityMeta.BaseBill.ID.code());
            String billCode = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_CODE.code());
            Map<String, Object> mainUpdate = new HashMap<>();
            // compareUpdate.get returns null for a bill that failed the filter, so only the flag
            // and id are written for it.
            if(MapUtils.isNotEmpty(compareUpdate.get(billCode))) {
                mainUpdate.putAll(compareUpdate.get(billCode));
            }
            mainUpdate.put(EntityMeta.BaseBill.ID.code(), billId);
            mainUpdate.put(EntityMeta.BaseBill.COMPARE_TRIGGERED.code(), true);
            return mainUpdate;
        }).collect(Collectors.toList());
        billService.updateMulti(batchUpdateMainBills, EntityMeta.BaseBill.code());

        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // Auto-audit does not look at the sync-status filter in convertCompareBills. A bill whose
        // status is not configured can therefore be marked audited on the main side and announced
        // here even though no compare bill was created or updated for it.
        bills.forEach(bill -> {
            String billCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
            if(!compareUpdate.containsKey(billCode)){
                return;
            }
            String billTypeCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_TYPE_CODE.code());
            Map<String, Object> pushMap = Maps.newHashMap();
            pushMap.put("source", "单据稽核通过");
            pushMap.put("tenantId", tenantId);
            pushMap.put("billCode", billCode);
            pushMap.put("billTypeCode", billTypeCode);
            // All messages share one header map carrying the tenant code that was resolved once
            // before the loop.
            rabbitmqUtils.sendByDirectExchange("syncBillTicket", pushMap, headers);
        });

        log.info("稽核同步请求完成，userId:{},userName:{},userCode:{}", userId, userName, userCode);
        return true;
    }


    /**
     * 筛选符合审核的稽核单
     */
    private Map<String, Map<String, Object>> filterAuditCompareBill(Long tenantId, List<Map<String, Object>> bills, Map<String, List<Ticket>> billTicketsMap, Long userId, String userName) {
        // Returns a map from bill code to the audit field updates, for bills that pass every rule.
        // The rules, in order: the bill has at least one ticket; in multipurpose mode, no invoice
        // ticket has a non-zero balance; with the count check on, every ticket is electric; and
        // the configured SpEL expression, if any, is true.
        Map<String, Map<String, Object>> result = new HashMap<>();
        // 获取单据配置
        BillSubmitCompareConfig billSubmitCompareConfig = configService.selectDictObj(tenantId, DictEnum.BILL_SUBMIT_COMPARE_CONFIG.getCode(), BillSubmitCompareConfig.class);
        // Only a missing config or an autoSubmitEnble equal to the NO code turns auto-audit off. A
        // null flag or any other value leaves it on.
        if (billSubmitCompareConfig == null || YesOrNoEnum.NO.getCode().equals(billSubmitCompareConfig.getAutoSubmitEnble())) {
            return result;
        }
        // 判断是否多用途发票
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());

        bills.forEach(bill -> {
            String billCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
            List<Ticket> tickets = billTicketsMap.get(billCode);
            // CollectionUtils.size(null) is 0, so a bill with no grouped tickets is never
            // auto-audited.
            if (CollectionUtils.size(tickets) == 0) {
                log.warn("单据{}下发票数量为0", billCode);
                return;
            }
            // Under multipurpose-ticket mode, any invoice-type ticket with a non-zero balance
            // blocks auto-audit. A null balance amount does not block.
            if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && tickets.stream().anyMatch(item -> EntityMeta.TicketInvoice.code().equals(item.getTicketCode()) && item.getBalanceAmount() != null && item.getBalanceAmount().compareTo(BigDecimal.ZERO) != 0)) {
                log.warn("单据{}下有发票余额不为0", billCode);
                return;
            }
            // Example: with checkCompareCount set to YES, a bill with two electric tickets and one
            // ticket of another type is skipped.
            if (YesOrNoEnum.YES.getCode().equals(billSubmitCompareConfig.getCheckCompareCount())
                    && tickets.stream().anyMatch(ticket -> !Constants.ELECTRIC_INVOICE_TYPE.contains(ticket.getInvoiceType()))) {
                log.warn("单据{}下包含非电票", billCode);
                return;
            }

            // The expression sees the bill as #obj, converted to BaseBillEntity.
            // SimpleEvaluationContext with read-only data binding allows property reads and
            // instance method calls, but not type references or constructors.
            if (StringUtils.isNotBlank(billSubmitCompareConfig.getExpression())) {
                // 获取单据配置表达式
                ExpressionParser parser = new SpelExpressionParser();
                EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
                context.setVariable("obj", BeanUtils.convertObject(bill, BaseBillEntity.class));
                try {
                    // A null result cannot unbox to boolean, so an expression that yields null
                    // throws here. That exception, like a parse error, is caught below and the
                    // bill is skipped.
                    boolean flag = parser.parseExpression(billSubmitCompareConfig.getExpression()).getValue(context, Boolean.class);
                    if (!flag) {
                        log.warn("单据{}稽核表达式[{}]不通过", billCode, billSubmitCompareConfig.getExpression());
                        return;
                    }
                } catch (Exception e) {
                    log.error(String.format("单据%s稽核表达式[%s]执行异常", billCode, billSubmitCompareConfig.getExpression()), e);
                    return;
                }
            }

            // These are the same submitted status (_3) and receive status (_4) that
            // calculateAndCommitAndCompareBill writes. This map also records compare and audit
            // status _1 and the calling user as auditor.
            Map<String, Object> billUpdate = new HashMap<>();
            billUpdate.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatus._3.getCode());
            billUpdate.put(EntityMeta.BaseBill.COMPARE_STATUS.code(), CompareStatus._1.getCode());
            billUpdate.put(EntityMeta.BaseBill.AUDIT_STATUS.code(), AuditStatus._1.getCode());
            billUpdate.put(EntityMeta.BaseBill.AUDIT_REMARK.code(), "自动稽核通过");
            billUpdate.put(EntityMeta.BaseBill.AUDIT_USER_ID.code(), userId);
            billUpdate.put(EntityMeta.BaseBill.AUDIT_USER_NAME.code(), userName);
            billUpdate.put(EntityMeta.BaseBill.AUDIT_TIME.code(), System.currentTimeMillis());
            billUpdate.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._4.getCode());
            result.put(billCode, billUpdate);
        });
        return result;

    }



    /**
     * Builds the maps for new compare bills without inserting them: skip bills that already have a
     * compare bill or whose status is not configured, then prepare the same field copy as the
     * single-bill syncBill. An empty trigger list yields no new bills, but the update steps in
     * syncElectricBill still run.
     */
    private List<Map<String, Object>> convertCompareBills(CompareConfig compareConfig, List<Map<String, Object>> bills, Map<String, BaseBill> compareBillMap, Long userId, String userName, String userCode) {

        if(CollectionUtils.isEmpty(compareConfig.getSyncBillDataStatus())){
            log.error("稽核配置可触发的单据状态为空");
            return new ArrayList<>();
        }

        return bills.stream().filter(bill -> {
            return !compareBillMap.containsKey(MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code()));

        }).filter(bill -> {
            String billDataStatus = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_DATA_STATUS.code());
            return compareConfig.getSyncBillDataStatus().contains(billDataStatus);

        }).map(bill -> {
            // 单据同步
            String billCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
            Map<String, Object> compareBill = new HashMap<>(bill);
            compareBill.remove(EntityMeta.BaseBill.ID.code());
            compareBill.remove(EntityMeta.BaseBill.IMAGE_ID.code());
            compareBill.put(EntityMeta.BaseBill.MAIN_BILL_DATA_STATUS.code(), MapUtils.getString(bill, EntityMeta.BaseBill.BILL_DATA_STATUS.code()));
            compareBill.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
            compareBill.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), 0);
            compareBill.put(EntityMeta.BaseBill.TICKET_COUNT.code(), 0);
            compareBill.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), 0);
            compareBill.put(EntityMeta.BaseBill.PAPER_COUNT.code(), 0);
            if(userId != null){
                compareBill.put(EntityMeta.BaseBill.SCAN_USER_ID.code(), userId);
                compareBill.put(EntityMeta.BaseBill.CREATE_USER_ID.code(), userId);
            }
            if(userName != null){
                compareBill.put(EntityMeta.BaseBill.SCAN_USER_NAME.code(), userName);
                compareBill.put(EntityMeta.BaseBill.CREATE_USER_NAME.code(), userName);
            }
            if(userCode != null){
                compareBill.put(EntityMeta.BaseBill.CREATE_USER_CODE.code(), userCode);
            }
            String billTypeCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_TYPE_CODE.code());
            String compareBillTypeCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + billTypeCode));
            compareBill.put(EntityMeta.BaseBill.BILL_TYPE_CODE.code(), compareBillTypeCode);
            // Receive status _1 is the default. syncElectricBill may overwrite it with _2 or with
            // the audit values before creating the bill.
            compareBill.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._1.getCode());
            return compareBill;
        }).collect(Collectors.toList());
    }

    /**
     * Maps an external order into a bill and invoice tickets, inserts the bill, then inserts one
     * image and one ticket per invoice. Success needs a positive bill id and one positive id per
     * ticket. When the order has no invoices and createMulti returns an empty list, allMatch over
     * that empty list is true, so the call succeeds once the bill is inserted.
     */
    @Override
    public boolean syncBizOrder(SyncBizOrderBean bean) {
        BaseBillEntity billEntity = bizOrderMapper.mapperBill(bean.getBizOrder());
        List<Ticket> tickets = Optional.ofNullable(bizOrderMapper.mapperInvoice(bean.getBizOrder().getRelatedInvoices())).orElse(new ArrayList<>());

        // 单据类型同步映射
        CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(bean.getTenantId(), DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class)).orElse(new CompareScanConfig());
        // The mapping is keyed by business type, and an unmapped type keeps the current code.
        // Example: with mapping {A→x}, business type A gives bill type x, and business type B
        // leaves the type unchanged.
        if(MapUtils.isNotEmpty(compareScanConfig.getBillTypeMapping()) && StringUtils.isNotBlank(billEntity.getBusinessType())){
            billEntity.setBillTypeCode(compareScanConfig.getBillTypeMapping().getOrDefault(billEntity.getBusinessType(), billEntity.getBillTypeCode()));
        }

        // 单据同步
        Long billId = syncBillByBizOrder(bean, billEntity, tickets);
        if(billId == null || billId <= 0){
            return false;
        }

        // 所有发票同步的单证结果
        List<Long> ids = syncTicketByBizOrder(bean, billEntity, tickets);
        return  CollectionUtils.size(ids) == CollectionUtils.size(tickets) &&
                ids.stream().allMatch(id -> id != null && id > 0L);
    }

    /**
     * Inserts the bill and writes the chosen type code and the new id back onto billEntity, which
     * syncTicketByBizOrder then reads for its bill code, entity code and link id. Image count
     * equals ticket count because one image is generated per ticket.
     */
    private Long syncBillByBizOrder(SyncBizOrderBean bean, BaseBillEntity billEntity, List<Ticket> tickets) {
        // 单据同步
        Map<String, Object> billMap = new HashMap<>(BeanUtils.convertJSON(billEntity));
        billMap.put(EntityMeta.BaseBill.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        billMap.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), bean.getBillDataStatus());
        billMap.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), tickets.size());
        billMap.put(EntityMeta.BaseBill.TICKET_COUNT.code(), tickets.size());
        long electricCount = tickets.stream().filter(ticket -> Constants.ELECTRIC_INVOICE_TYPE.contains(ticket.getInvoiceType())).count();
        billMap.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), electricCount);
        long paperCount = tickets.size() - electricCount;
        billMap.put(EntityMeta.BaseBill.PAPER_COUNT.code(), paperCount);
        if(bean.getUserId() != null){
            billMap.put(EntityMeta.BaseBill.SCAN_USER_ID.code(), bean.getUserId());
            billMap.put(EntityMeta.BaseBill.CREATE_USER_ID.code(), bean.getUserId());
        }
        if(bean.getUserName() != null){
            billMap.put(EntityMeta.BaseBill.SCAN_USER_NAME.code(), bean.getUserName());
            billMap.put(EntityMeta.BaseBill.CREATE_USER_NAME.code(), bean.getUserName());
        }
        if(bean.getUserCode() != null){
            billMap.put(EntityMeta.BaseBill.CREATE_USER_CODE.code(), bean.getUserCode());
        }
        // There are four cases. A compare-prefixed type is kept for the compare side, or has
        // "compare" removed for the main side. A plain type is converted with the "compare_"
        // prefix for the compare side, or kept for the main side. StringUtils.replace removes
        // every occurrence of "compare", not only the prefix, and startsWith is case-sensitive.
        boolean isCompareType = StringUtils.startsWith(billEntity.getBillTypeCode(), "compare");
        String billTypeCode;
        if (isCompareType) {
            billTypeCode = bean.isCompare() ? billEntity.getBillTypeCode() : NameUtils.firstLowerName(StringUtils.replace(billEntity.getBillTypeCode(), "compare", ""));
        } else {
            billTypeCode = bean.isCompare() ? NameUtils.firstLowerName(NameUtils.cameName("compare_" + billEntity.getBillTypeCode())) : billEntity.getBillTypeCode();
        }

        billMap.put(EntityMeta.BaseBill.BILL_TYPE_CODE.code(), billTypeCode);
        Long billId = billService.insert(billTypeCode, billMap);
        billEntity.setBillTypeCode(billTypeCode);
        billEntity.setId(billId);
        return billId;
    }


    /**
     * For each ticket, it inserts an image first to get its id, fills the ticket with bill, image
     * and user links, works out the image URL, and writes that URL back onto the image. All
     * tickets are then created in one batch into the invoice ticket entity for the chosen side.
     */
    @Override
    public List<Long> syncTicketByBizOrder(SyncBizOrderBean bean, BaseBillEntity billEntity, List<Ticket> tickets) {
        // One fallback batch number per call, used for both the image and the ticket whenever a
        // ticket has no batch number of its own.
        String batchNo = Long.toString(System.currentTimeMillis());
        String tenantCode = multiOQSUtil.getTenantCodeByTenantId(bean.getTenantId());
        AtomicInteger index = new AtomicInteger();

        String imageEntityCode = bean.isCompare() ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        String ticketEntityCode = bean.isCompare() ? EntityMeta.CompareTicketInvoice.code() : EntityMeta.TicketInvoice.code();
        tickets.forEach(ticket -> {

            // 插入图片信息
            Image entity = new Image();
            entity.setImageType(ImageType._2.getCode());
            entity.setBillCode(billEntity.getBillCode());
            entity.setBillEntityCode(billEntity.getBillTypeCode());
            // 图片批次号取发票的批次号
            entity.setBatchNo(StringUtils.isNotBlank(ticket.getBatchNo()) ? ticket.getBatchNo() : batchNo);
            // The counter runs from 1 to the ticket count and is passed with that total to
            // ImageUtils.sequence, so images within one call get distinct orders after the bean's
            // last file order.
            entity.setFileOrder(bean.getLastFileOrder() + ImageUtils.sequence(index.incrementAndGet(), tickets.size()));
            entity.setRequireOcrFlag(YesNo._0.getCode());
            entity.setRecStatus(RecStatus._2.getCode());
            entity.setCalculateStatus(CalculateStatus._1.getCode());
            entity.setStatus(ImageStatus._1.getCode());
            entity.setIsManualUnhook(YesNo._0.getCode());
            entity.setExceptionStatus(YesNo._0.getCode());
            entity.setReturnStatus(BackStatus._0.getCode());
            entity.setFileUrlLocal("-");
            entity.setCreateUserCode(bean.getUserCode());
            entity.setCreateUserId(bean.getUserId());
            entity.setCreateUserName(bean.getUserName());
            entity.setCreateTime(LocalDateTime.now());
            entity.setBillOTMImageId(billEntity.getId());
            // The image is inserted before its URL is known, because imageUrl puts this image id
            // into the conversion context.
            Long imageId = imageService.insert(imageEntityCode, entity.toOQSMap());

            // 插入发票信息
            ticket.setImageId(imageId);
            // Every ticket is stored under the invoice ticket entity code of the chosen side,
            // whatever invoice type it has.
            ticket.setTicketCode(ticketEntityCode);
            ticket.setCalculateStatus(CalculateStatus._1.getCode());
            ticket.setBillCode(billEntity.getBillCode());
            ticket.setBillEntityCode(billEntity.getBillTypeCode());
            ticket.setBatchNo(StringUtils.isNotBlank(ticket.getBatchNo()) ? ticket.getBatchNo() : batchNo);
            ticket.setCreateUserCode(bean.getUserCode());
            ticket.setScanUserId(bean.getUserId());
            ticket.setScanUserName(bean.getUserName());
            ticket.setCreateUserId(bean.getUserId());
            ticket.setCreateUserName(bean.getUserName());
            ticket.setCreateTime(LocalDateTime.now());
            ticket.setBillOTMTicketId(billEntity.getId());
            ticket.setImageOTMTicketId(imageId);
            // Called after the ticket fields are set, because imageUrl reads the bill code and
            // image id from the ticket. It also replaces the ticket's systemOrig before the batch
            // insert.
            String imageUrl = imageUrl(tenantCode, bean, ticket);

            String fileSuffix = FileUtils.getFileSuffix(imageUrl);
            Map<String, Object> imageUpdate = new HashMap<>();
            imageUpdate.put(EntityMeta.Image.FILE_URL.code(), imageUrl);
            imageUpdate.put(EntityMeta.Image.FILE_TYPE.code(), fileSuffix);
            imageUpdate.put(EntityMeta.Image.FILE_URL_HANDLE.code(), imageUrl);
            imageUpdate.put(EntityMeta.Image.FILE_TYPE_HANDLE.code(), fileSuffix);
            // The URL and file suffix go into both the plain and the handled file fields, in a
            // second write to the image inserted above.
            imageService.update(imageId, imageUpdate, imageEntityCode);

        });

        return ticketService.createMulti(tickets, ticketEntityCode);
    }

    /**
     * Returns the first JPEG, JPG or PNG recognition URL directly when the saved systemOrig does
     * not contain "5". Otherwise it collects OFD and PDF URLs into the context, where the last of
     * each type wins, and asks coverImageService to produce an image. Any exception while parsing
     * or looping is logged, and the method falls through to the conversion with whatever was
     * collected.
     */
    public String imageUrl(String tenantCode, SyncBizOrderBean bean, Ticket ticket) {

        CoverContext context = new CoverContext()
                .setTenantId(bean.getTenantId())
                .setTenantCode(tenantCode)
                .setCompare(bean.isCompare())
                .setInvoiceType(ticket.getInvoiceType())
                .setInvoiceCode(ticket.getInvoiceCode())
                .setInvoiceNo(ticket.getInvoiceNo())
                .setBillCode(ticket.getBillCode())
                .setImageId(ticket.getImageId())
                .setTransformScene(TransformScene.TRANS_COMPARE_AUDIT);
        // 原系统来源不含5时直接取图片地址，否则走转换；系统来源改为取来源系统
        String invoiceSource = ticket.getSystemOrig();
        ticket.setSystemOrig(ticket.getSystemSource());

        String urls = ticket.getOriginMoreUrl();
        try {
            List<RelatedInvoiceDTO.InvoiceRecognition> recognitions = JSON.parseArray(urls, RelatedInvoiceDTO.InvoiceRecognition.class);
            for (RelatedInvoiceDTO.InvoiceRecognition recognition : recognitions) {

                // Example: systemOrig "1,3" with a PNG recognition returns its URL at once. With
                // "1,5" the PNG is neither returned nor collected, and only OFD or PDF entries
                // reach the context. A null systemOrig becomes an empty string, which splits to no
                // entries, so direct URLs are allowed.
                if (!Arrays.asList(StringUtils.split(StringUtils.defaultString(invoiceSource), ",")).contains("5")
                        && Arrays.asList(FileTypeEnum.JPEG.getCode(), FileTypeEnum.JPG.getCode(), FileTypeEnum.PNG.getCode()).contains(recognition.getFileType())) {
                    return recognition.getInvoiceImageUrl();
                } else if (FileTypeEnum.OFD.getCode().equals(recognition.getFileType())) {
                    context.setOfdUrl(recognition.getInvoiceImageUrl());
                } else if (FileTypeEnum.PDF.getCode().equals(recognition.getFileType())) {
                    context.setPdfUrl(recognition.getInvoiceImageUrl());
                }
            }
        } catch (Exception e) {
            LogContext.setLogPoint("error", String.format("解析发票url异常:%s", e.getMessage()));
            log.error("解析发票url异常", e);
        }

        CoverResult coverResult = coverImageService.coverImage(context);
        return coverResult.getImageUrl();
    }

    /**
     * Recalculates the bill's tickets and then the bill, checks that it may be committed, marks it
     * submitted, copies it with its tickets to the opposite side through the order sync methods,
     * and runs the bill comparison. Progress text is appended to businesses, so the caller must
     * pass a mutable list.
     */
    @Override
    public boolean calculateAndCommitAndCompareBill(Long tenantId, String billCode, boolean isCompare, List<String> exceptionKeys, List<String> businesses) {
        // 计算单证
        RequestBuilder ticketRequestBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        String billBoCode = isCompare ? EntityMeta.CompareBaseBill.code() : EntityMeta.BaseBill.code();
        String ticketBoCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();

        List<Map<String, Object>> tickets = ticketService.selectTicketMapByParams(tenantId, ticketRequestBuilder, ticketBoCode);

        List<Map<String, Object>> ticketUpdates = new ArrayList<>();
        // Example: with keys [B], a ticket whose EXCEPTION_KEY is "A,B" is recalculated, and one
        // with an empty key is not. With no keys given, every ticket of the bill is recalculated.
        if (CollectionUtils.isNotEmpty(exceptionKeys)) {
            tickets.stream().filter(ticket -> {
                List<String> ticketExceptionKeys = Splitter.on(",").omitEmptyStrings().splitToList(MapUtils.getString(ticket, EntityMeta.Ticket.EXCEPTION_KEY.code(), ""));
                return CollectionUtils.containsAny(ticketExceptionKeys, exceptionKeys);
            }).forEach(ticket -> {
                JSONObject ticketUpdate = isCompare
                        ? compareBillImageTicketService.checkTicketExceAndWarn(tenantId, new JSONObject(ticket))
                        : billImageTicketService.checkTicketExceAndWarn(tenantId, new JSONObject(ticket));
                // The ticket id is added to each check result so that updateMulti can find the row
                // to update.
                ticketUpdate.put(EntityMeta.Ticket.ID.code(), ticket.get(EntityMeta.Ticket.ID.code()));
                ticketUpdates.add(ticketUpdate);
            });
        } else {
            tickets.forEach(ticket -> {
                JSONObject ticketUpdate = isCompare
                        ? compareBillImageTicketService.checkTicketExceAndWarn(tenantId, new JSONObject(ticket))
                        : billImageTicketService.checkTicketExceAndWarn(tenantId, new JSONObject(ticket));
                ticketUpdate.put(EntityMeta.Ticket.ID.code(), ticket.get(EntityMeta.Ticket.ID.code()));
                ticketUpdates.add(ticketUpdate);
            });
        }
        int ticketUpdateCount = ticketService.updateMulti(ticketUpdates, ticketBoCode);
        businesses.add(String.format("单证计算%s条", ticketUpdateCount));

        // The bill-level recalculation runs after the ticket updates have been written.
        boolean billCalculate = isCompare
                ? compareBillImageTicketService.updateRecogBillInfo(tenantId, billCode)
                : billImageTicketService.updateRecogBillInfo(tenantId, billCode);
        businesses.add(String.format("单据计算结果：%s", billCalculate));

        // 提交单据
        Tuple2<Boolean, String> checkResult = isCompare
                ? compareBillImageTicketService.checkCommit(tenantId, billCode)
                : billImageTicketService.checkCommit(tenantId, billCode);
        // A failed commit check stops the whole flow, and its reason goes into businesses.
        if (!checkResult._1()) {
            businesses.add(String.format("单据提交失败，原因：%s", checkResult._2()));
            return false;
        }
        // The bill is read again after recalculation. A missing bill, a positive exception count
        // or an audit status already at _1 stops the flow. A null exception count is treated as no
        // exceptions.
        BaseBill newBill = billService.selectBaseBillByCode(tenantId, billCode, billBoCode);
        if (newBill == null) {
            businesses.add("单据提交失败，原因：单据不存在");
            return false;
        } else if (newBill.getExceptionCount() != null && newBill.getExceptionCount() > 0) {
            businesses.add("单据提交失败，原因：单据下有异常");
            return false;
        } else if (AuditStatus._1.getCode().equals(newBill.getAuditStatus())) {
            LogContext.setLogPoint("error", "业务单已稽核通过");
            log.info("业务单{}已稽核通过，不再执行提交稽核比对下发", billCode);
            return false;
        }

        if (newBill != null) {
            // Marks the bill submitted (_3) with receive status _4 and the current time as its
            // data time.
            JSONObject update = new JSONObject();
            update.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatus._3.getCode());
            update.put(EntityMeta.BaseBill.BILL_DATA_TIME.code(), System.currentTimeMillis());
            update.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._4.getCode());
            Integer updateCount = billService.updateBillByParam(newBill.getId(), update, billBoCode);
            businesses.add(String.format("单据提交结果：%s", updateCount > 0));
        }

        // 同步单证到对侧单据（稽核单与主单互相同步）
        SyncBizOrderBean bean = SyncBizOrderBean.builder()
                .tenantId(tenantId)
                .isCompare(!isCompare)
                .billDataStatus(BillDataStatus._3.getCode())
                .userId(0L)
                .userName("系统")
                .userCode("system")
                .build();
        // newBill was read before the submit update, so its in-memory fields do not include those
        // changes. syncBillByBizOrder then sets the bill data status from the bean's _3.
        BaseBillEntity billEntity = BeanUtils.convertObject(newBill.toOQSMap(), BaseBillEntity.class);
        // 生成新的id
        billEntity.setId(null);
        List<Long> imageIds = tickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code())).collect(Collectors.toList());
        String imageBoCode = isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        List<Image> images = imageService.selectImages(tenantId, imageIds, imageBoCode);
        // toMap has no merge function here, so an image id that appears twice in the result throws
        // IllegalStateException.
        Map<Long, Image> imageMap = images.stream().collect(Collectors.toMap(Image::getId, Function.identity()));
        List<Ticket> syncTickets = tickets.stream().map(ticket -> {
            // 删除id
            ticket.remove(EntityMeta.Ticket.ID.code());
            Long imageId = MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code());
            Image image = imageMap.get(imageId);
            // The source image's handled type and URL become a one-entry ORIGIN_MORE_URL. Through
            // imageUrl, a JPG or PNG is reused directly, while OFD or PDF goes through conversion.
            if (image != null) {
                RelatedInvoiceDTO.InvoiceRecognition recognition = new RelatedInvoiceDTO.InvoiceRecognition();
                recognition.setFileType(image.getFileTypeHandle());
                recognition.setInvoiceImageUrl(image.getFileUrlHandle());
                ticket.put(EntityMeta.Ticket.ORIGIN_MORE_URL.code(), JSON.toJSONString(Arrays.asList(recognition)));
            }
            return Ticket.fromOQSMap(ticket);
        }).collect(Collectors.toList());

        // 单据同步
        Long billId = syncBillByBizOrder(bean, billEntity, syncTickets);
        if (billId != null && billId > 0) {
            // 所有发票同步的单证结果
            List<Long> ids = syncTicketByBizOrder(bean, billEntity, syncTickets);
            // The ids are compared with the source ticket count, which is the same as the size of
            // syncTickets.
            boolean mainSync = CollectionUtils.size(ids) == CollectionUtils.size(tickets) &&
                    ids.stream().allMatch(id -> id != null && id > 0L);
            businesses.add(String.format("提单单据同步结果：%s", mainSync));
            if (!mainSync) {
                LogContext.setLogPoint("error", "提单单据同步失败");
                return false;
            }
            // 单据稽核比对
            Integer auditCount = compareBillAuditService.processBillCompare(tenantId, null, null, billCode);
            businesses.add(String.format("比对结果：%s", auditCount > 0));
            return true;
        }
        return false;
    }

    /**
     * Spring supplies every collaborator through this single constructor.
     */
    public SyncCompareServiceImpl(ConfigService configService,
                                  BillService billService,
                                  ImageService imageService,
                                  TicketService ticketService,
                                  DefaultCompareBillImageTicketServiceImpl compareBillImageTicketService,
                                  ConfigSettingsService configSettingsService,
                                  MQUtils rabbitmqUtils,
                                  MultiOQSUtil multiOQSUtil,
                                  BizOrderMapper bizOrderMapper,
                                  AllElectricVoucherDao allElectricVoucherDao,
                                  TaxwareService taxwareService,
                                  CompareBillAuditService compareBillAuditService,
                                  BillImageTicketService billImageTicketService,
                                  CoverImageService coverImageService) {
        this.configService = configService;
        this.billService = billService;
        this.imageService = imageService;
        this.ticketService = ticketService;
        this.compareBillImageTicketService = compareBillImageTicketService;
        this.configSettingsService = configSettingsService;
        this.rabbitmqUtils = rabbitmqUtils;
        this.multiOQSUtil = multiOQSUtil;
        this.bizOrderMapper = bizOrderMapper;
        this.allElectricVoucherDao = allElectricVoucherDao;
        this.taxwareService = taxwareService;
        this.compareBillAuditService = compareBillAuditService;
        this.billImageTicketService = billImageTicketService;
        this.coverImageService = coverImageService;
    }
}
