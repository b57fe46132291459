/*
 * Serves open-API calls on bills, tickets and images. It fills company numbers into invoice JSON,
 * hooks tickets to a bill or unhooks them, changes ticket status (back, delete, submitted), and
 * builds dictionary-mapped payloads for outbound pushes. Hook and unhook run one task per ticket
 * on the shared imageThreadPool and wait on every future. They then publish a recalculation
 * request for the bill to "billTicketExceptionQueue". handleTicketStatus collects tickets by image
 * ids and business key, refuses when a hooked bill's data status forbids the change, and then
 * hands off to a private executor for that status. The push builders read type-specific sub-ticket
 * rows through selectByParentTicketID and rename their fields through config dictionary items
 * keyed by item code.
 */
package com.calnelor.elephant.image.core.expand.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.cqp.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceSheetEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.BillDataStatusExtStatusEnum;
import com.calnelor.elephant.image.core.business.application.config.common.domain.PushEnableConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.devops.backlog.BackLogService;
import com.calnelor.elephant.image.core.business.application.devops.backlog.mapper.TicketBackLogMapper;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.DictionaryFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.ImageReturnEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.BusinessLogMqUtils;
import com.calnelor.imagesaas.dict.BackReason;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.BackType;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.alibaba.fastjson.JSON;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A Spring singleton whose fields are injected collaborators plus a logger, so no per-call data is
 * kept in fields between requests.
 */
@Service
public class OpenapiServiceImpl implements OpenapiService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private MQUtils rabbitmqUtils;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private BackLogService backLogService;

    @Autowired
    private ImageReturnService imageReturnService;

    /**
     * Pool shared by hook and unhook; tasks run on other threads, so each task must set its own
     * tenant context.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private DictionaryFacade dictionaryFacade;

    @Autowired
    private BusinessLogMqUtils businessLogMqUtils;

    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private TicketBackLogMapper ticketBackLogMapper;

    /**
     * Thread-bound context; every pooled task sets the tenant code on entry and clears it in
     * finally so a reused pool thread does not carry one ticket's tenant into the next task.
     */
    @Autowired
    private  ContextService contextService;

    @Autowired
    private MultiOQSUtil multiOQSUtil;

    @Autowired
    private ConfigService configService;

    @Autowired
    private CompanyUtils companyUtils;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    /**
     * Supplies the image URL prefix that is stripped from local file URLs before paths are
     * returned or pushed.
     */
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private TicketDetailService ticketDetailService;

    @Override
    public void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject) {
        // Mutates jsonObject in place and does nothing for ticket codes other than ticketInvoice
        // and ticketVehicle.
        if (!Arrays.asList("ticketInvoice", "ticketVehicle").contains(ticketCode)) {
            return;
        }
        //查询公司号
        if (ValidatorUtil.isNotEmpty(jsonObject.getString("purchaser_tax_no"))) {
            // When the lookup finds a company, purchaser_no falls back to "" and org_id to 0L; for
            // example {"orgId":12} with no companyNo writes purchaser_no "" and org_id 12.
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, jsonObject.getString("purchaser_tax_no"));
            if (ValidatorUtil.isNotEmpty(companyInfo)) {
                jsonObject.put("purchaser_no", ValidatorUtil.isEmpty(companyInfo.getString("companyNo")) ? "" : companyInfo.getString("companyNo"));
                jsonObject.put("org_id", ValidatorUtil.isEmpty(companyInfo.getLong("orgId")) ? 0L : companyInfo.getLong("orgId"));
            }
        }
        //查询供应商号
        if (ValidatorUtil.isNotEmpty(jsonObject.getString("seller_tax_no"))) {
            // The seller number is written as returned, with no check on the lookup result.
            jsonObject.put("seller_no", openapiWilmarUtils.getSellerCompanyNo(jsonObject.getString("seller_tax_no")));
        }
    }

    /**
     * 影像脱挂重算单据
     * @param tenantId
     * @param billCode
     */
    @Override
    public void unHookImageReReuse(Long tenantId, String billCode) {
        // Base ticket rows currently tied to this bill; with none found, no image is unhooked and
        // no recalculation message is sent.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        // Futures are kept so the method can wait for every ticket before asking for the bill to
        // be recalculated.
        List<Future> futures = new ArrayList<>();
        entityList.forEach(r -> {
            futures.add(imageThreadPool.submit(()->{
                try {
                    // The tenant code comes from the ticket itself because the worker thread has
                    // no context of its own.
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, r.getTenantCode());
                    Map<String, Object> paramMap = Maps.newHashMap();
                    // Loads the type-specific sub row; a ticket without one is skipped entirely,
                    // its image included.
                    Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
                    if (null == entityMap) {
                        return;
                    }
                    // The update below targets the sub row (its id and its ticket_code), not the
                    // base ticket row.
                    Long subId = Long.valueOf(entityMap.get("id").toString());
                    String ticketCode = entityMap.get("ticket_code").toString();
                    // Unhooks just this ticket's image from the bill.
                    imageService.unhookImages(tenantId, billCode, Collections.singletonList(r.getImageId()));
                    // bill_code gets the "-" placeholder, while hook time and system source are
                    // cleared with EmptyValue and the bill id is reset to 0L.
                    paramMap.put("bill_code", "-");
                    paramMap.put("is_hooked", YesOrNoEnum.NO.getCode());
                    paramMap.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                    paramMap.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                    paramMap.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                    paramMap.put("ticket_status", ExtStatusEnum.UN_HOOK.getCode());
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", StringUtils.EMPTY);
                    ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                }finally {
                    contextService.clear();
                }
            }));
        });
        // get() blocks until each task ends; a failure is logged and swallowed, so other tickets
        // and the final message still go ahead.
        for (Future future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                logger.error("异步执行异常", e);
            }
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        // billCode was already used for the lookup, so this guard only skips the message when
        // billCode is empty.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "openapi接口影像脱挂重算单据");
            Map<String, Object> headers = new HashMap<>();
            // The message header carries the tenant code resolved from tenantId, since this thread
            // holds no per-ticket context.
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap, headers);
        }
    }

    @Override
    public void hookImageReReuse(Long tenantId, String billCode, List<TicketEntity> ticketEntityList) {
        // Without the bill, nothing is updated, hooked or sent.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == baseBillEntity) {
            return;
        }
        // Tenant setting read once for all tickets, defaulting to NO when unset.
        Integer checkNVatPermissionValue = configSettingsService.select(baseBillEntity.getTenantId(), EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(), Integer.class, YesOrNoEnum.NO.getCode());
        List<Future> futures = new ArrayList<>();
        Integer finalCheckNVatPermissionValue = checkNVatPermissionValue;
        ticketEntityList.forEach(ticketEntity -> {
            futures.add(imageThreadPool.submit(()->{
                try {
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, ticketEntity.getTenantCode());
                    JSONObject update = new JSONObject();
                    // ticket_status copies the bill's ext status only when that status maps to a
                    // BillDataStatusExtStatusEnum; otherwise the field is left out of the update.
                    if (ValidatorUtil.isNotEmpty(BillDataStatusExtStatusEnum.fromExtCode(baseBillEntity.getExtStatus()))) {
                        update.put("ticket_status", BillDataStatusExtStatusEnum.fromExtCode(baseBillEntity.getExtStatus()).getExtCode());
                    }

                    // Org and purchaser fields are copied from the bill only when the setting is
                    // YES, the ticket is not a ticketInvoice, and the ticket has no org id yet.
                    if (YesOrNoEnum.YES.getCode().equals(finalCheckNVatPermissionValue)
                            && !EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())
                            && null == ticketEntity.getOrgId()) {
                        update.put(EntityMeta.Ticket.ORG_ID.code(), baseBillEntity.getOrgId());
                        update.put(EntityMeta.Ticket.ORG_CODE.code(), baseBillEntity.getOrgCode());
                        update.put(EntityMeta.Ticket.ORG_NAME.code(), baseBillEntity.getOrgName());
                        update.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), baseBillEntity.getPurchaserTaxNo());
                        update.put(EntityMeta.Ticket.PURCHASER_NAME.code(), baseBillEntity.getPurchaserName());
                    }
                    // Clears any earlier back state, sets commit status to _1 and marks the ticket
                    // hooked to this bill.
                    update.put("commit_status", CommitStatus._1.getCode());
                    update.put("back_status", BackStatus._0.getCode());
                    update.put("back_type", BackType._0.getCode());
                    update.put("back_reason", BackReason._0.getCode());
                    update.put("back_remark", StringUtils.EMPTY);
                    update.put("back_user", StringUtils.EMPTY);
                    update.put("bill_code", billCode);
                    update.put("bill_entity_code", baseBillEntity.getBillTypeCode());
                    update.put("bill_type_code", baseBillEntity.getBillTypeCode());
                    update.put("is_hooked", YesOrNoEnum.YES.getCode());
                    // Hook time is the current epoch milliseconds.
                    update.put(EntityMeta.Ticket.HOOK_TIME.code(), Long.valueOf(System.currentTimeMillis()));
                    update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), baseBillEntity.getSystemSource());
                    update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), baseBillEntity.getId());
                    // Unlike unhook, this updates the base "ticket" row by the ticket's own id.
                    ticketService.updateTicketByParam(ticketEntity.getId(), "ticket", update);
                    imageService.autoHookImages(tenantId, baseBillEntity, Arrays.asList(ticketEntity.getImageId()), ticketEntity.getIsPublic());
                    // Returning a value makes the task a Callable; the result is not read.
                    return true;
                }finally {
                    contextService.clear();
                }
            }));

        });

        // Waits for all tasks; exceptions are only logged, so the later steps always run.
        for (Future future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                logger.error("异步执行异常", e);
            }
        }
        // The entities still hold the bill codes they had before this hook, so each other bill
        // that lost tickets gets its recognition info refreshed once; for example, codes [B1,
        // null, B2, B1] with billCode B2 refresh B1 once.
        ticketEntityList.stream().map(TicketEntity::getBillCode).filter(ValidatorUtil::isNotEmpty)
                .filter(code -> !StringUtils.equals(billCode, code))
                .distinct().forEach(code -> billImageTicketService.updateRecogBillInfo(tenantId, code));
        // Unlike unhook, the recalculation message is sent whatever the bill code.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", "openapi接口影像挂接重算单据");
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap, headers);
    }

    /**
     * 发票状态处理
     * @param ticketImageIds
     * @param extStatusEnum
     * @param remark
     * @param commitStatus
     * @return
     */
    @Override
    public String handleTicketStatus(Long tenantId, List<Long> ticketImageIds, ExtStatusEnum extStatusEnum, String remark, String commitStatus) {
        // With a null businessKey, ticketImageIds must be non-empty or the guard in the full
        // overload returns its error text.
        return handleTicketStatus(tenantId, ticketImageIds, extStatusEnum, remark, commitStatus, null);
    }

    /**
     * 发票状态处理
     *
     * @param ticketImageIds
     * @param extStatusEnum
     * @param remark
     * @param commitStatus
     * @return
     */
    @Override
    public String handleTicketStatus(Long tenantId, List<Long> ticketImageIds,
                                     ExtStatusEnum extStatusEnum, String remark,
                                     String commitStatus, String businessKey) {
        // Errors come back as message strings rather than exceptions; an empty string means no
        // failure was reported.
        if (ValidatorUtil.isEmpty(ticketImageIds) && ValidatorUtil.isEmpty(businessKey)) {
            return "imageIds和businessKey不能同时为空";
        }

        //是否需要同时操作销货清单和附件
        List<Long> imageIds = new ArrayList<>();
        if (ValidatorUtil.isNotEmpty(ticketImageIds)) {
            imageIds.addAll(ticketImageIds);
            // Sales-list and attachment tickets tied to the given images are added by image id;
            // for example, ids [10] with a sales list on image 11 become [10, 11].
            List<Long> salesListImageIds = billImageTicketService.selectIsExistSalesListAndAttch(tenantId, ticketImageIds)
                    .stream().map(TicketEntity::getImageId)
                    .collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(salesListImageIds)) {
                imageIds.addAll(salesListImageIds);
            }
        }
        //查询发票、销货清单、附件
        List<TicketEntity> ticketEntityList = ValidatorUtil.isNotEmpty(imageIds) ? ticketService.selectBaseTicketByImageIds(tenantId, imageIds) : new ArrayList<>();
        if (ValidatorUtil.isNotEmpty(businessKey)) {
            List<TicketEntity> tmpTicketList = ticketService.selectTicketByBusinessKey(tenantId, businessKey);
            if (ValidatorUtil.isNotEmpty(tmpTicketList)) {
                ticketEntityList.addAll(tmpTicketList);
            }
        }
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return "未找到发票信息";
        }
        //若发票已挂接单据，单据状态对应扩展状态不能变更则返回错误信息
        List<String> billCodes = ticketEntityList.stream()
                .filter(r -> ValidatorUtil.isNotEmpty(r.getBillCode())).map(TicketEntity::getBillCode).distinct().collect(Collectors.toList());
        List<BaseBillEntity> billEntityList = null;
        if (ValidatorUtil.isNotEmpty(billCodes)) {
            billEntityList = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);
            List<String> tempList = new ArrayList<>();
            // Each bill is checked against the target ext status and its own data status; any
            // refusal aborts before a single ticket changes.
            billEntityList.forEach(item -> {
                JSONObject bill = BeanUtils.convertJSON(item);
                bill.put("ext_status", extStatusEnum.getCode());
                boolean flag = dictionaryFacade.checkUpdateTicket(tenantId, extStatusEnum.getCode(), item.getBillDataStatus());
                if (!flag) {
                    tempList.add(item.getBillCode());
                }
            });
            if (ValidatorUtil.isNotEmpty(tempList)) {
                // Refused bill codes are joined with commas into the error text.
                return String.format("当前发票已挂接单据【%s】，此单据所在状态无法变更",
                        tempList.stream().collect(Collectors.joining(",")));
            }
        }
        String message = "";
        Map<String, Object> paramMap = new HashMap<>();
        // ticket_status is set for every branch, and the executors below extend this same map.
        paramMap.put(EntityMeta.Ticket.TICKET_STATUS.code(), extStatusEnum.getCode());
        switch (extStatusEnum) {
            //回退——回传
            case VERIFY_BACK:
                paramMap.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.RE_UPLOAD.getCode());
                // billEntityList is null when no ticket is hooked; backHandleBill returns early on
                // that.
                message = executeTicketBack(tenantId, remark, commitStatus, ticketEntityList, message, paramMap, billEntityList);
                break;
            //删除——回传
            case DELETE_SUCCESS:
                paramMap.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.RE_UPLOAD.getCode());
                // The delete path returns nothing, so message stays "".
                executeTicketDelete(tenantId, remark, ticketEntityList, paramMap);
                break;
            //已提交——回传
            case BEEN_SUBMITTED:
                paramMap.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.NO_UPLOAD.getCode());
                // The returned message lists the image ids whose updates failed, or is empty.
                message = executeTicketLock(tenantId, commitStatus, ticketEntityList, message, paramMap);
                break;
            //不支持的状态变更
            default:
                // No ticket is touched for any other status.
                message = "当前状态无法变更";
        }
        return message;
    }

    /**
     * Per ticket, it runs the multipurpose check, collects ids, picks images to sync, resolves the
     * invoice number and builds a back log. It then updates all rows at once, optionally syncs,
     * deletes, and saves the logs only when the delete reports success.
     */
    private void executeTicketDelete(Long tenantId, String remark, List<TicketEntity> ticketEntityList, Map<String, Object> paramMap) {
        List<BackLog> logList = new ArrayList<>();
        List<Long> imageIds = new ArrayList<>();
        List<Long> ticketIds = new ArrayList<>();
        List<Long> syncImageIds = new ArrayList<>();
        String backType = BackTypeEnum.RE_UPLOAD.getCode().toString();
        ticketEntityList.forEach(ticket -> {
            //检验一票多用
            ticketFacade.checkMultipurposeTicket(tenantId, ticket.getInvoiceNo(), ticket.getInvoiceCode(), backType, new JSONObject(paramMap));
            ticketIds.add(ticket.getId());
            // An image is synced when its commit status is present and not _0, or its back status
            // is _1.
            if ((ValidatorUtil.isNotEmpty(ticket.getCommitStatus()) && !CommitStatus._0.getCode().equals(ticket.getCommitStatus().toString()))
                    || (ValidatorUtil.isNotEmpty(ticket.getBackStatus()) && BackStatus._1.getCode().equals(ticket.getBackStatus().toString()))) {
                syncImageIds.add(ticket.getImageId());
            }
            String invoiceNo = ticket.getInvoiceNo();
            //机票查询对应的电子客票号码
            if (EntityMeta.TicketPlane.code().equals(ticket.getTicketCode())) {
                // For plane tickets, the electronic ticket number on the sub row replaces
                // invoiceNo in the back log when present.
                Map<String, Object> entityMap = ticketService.selectByParentTicketID(EntityMeta.Ticket.code(), ticket.getTicketCode(), ticket.getId());
                if (null != entityMap && ValidatorUtil.isNotEmpty(entityMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code()))) {
                    invoiceNo = entityMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code()).toString();
                }
            }
            imageIds.add(ticket.getImageId());
            // The image row is read before deletion so the back log can be built from it.
            ImageEntity imageEntity = imageService.selectOne(tenantId, ticket.getImageId());
            logList.add(saveBackLog(ticket, imageEntity, remark, invoiceNo));
        });
        // One bulk status update covers every collected ticket with the shared paramMap.
        ticketFacade.updateMulti(ticketIds, paramMap, EntityMeta.Ticket.code());
        //同步更新发票状态
        PushEnableConfig pushEnableConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.PUSH_ENABLE_CONFIG.getCode(), PushEnableConfig.class)).orElse(new PushEnableConfig());
        if (pushEnableConfig.isUpdateTicketStatusSyncTicketEnable()) {
            billImageTicketService.syncTicket(tenantId, syncImageIds, false);
        }
        // Logs were built from rows loaded earlier because those rows are removed here; they are
        // persisted only if this call returns true.
        boolean flag = billImageTicketService.deleteImageAndTicketByImageIds(tenantId, imageIds);
        if (flag) {
            logList.forEach(r -> {
                backLogService.saveBackLog(r);
            });
        }
    }

    /**
     * The map gains back status _1, the current time, and remark and commitStatus when given; the
     * same map is applied to every ticket.
     */
    private String executeTicketBack(Long tenantId, String remark, String commitStatus, List<TicketEntity> ticketEntityList, String message, Map<String, Object> paramMap, List<BaseBillEntity> billEntityList) {
        paramMap.put(EntityMeta.Ticket.BACK_STATUS.code(), BackStatus._1.getCode());
        paramMap.put(EntityMeta.Ticket.BACK_TIME.code(), System.currentTimeMillis());
        if (ValidatorUtil.isNotEmpty(remark)) {
            paramMap.put(EntityMeta.Ticket.BACK_REMARK.code(), remark);
        }
        if (ValidatorUtil.isNotEmpty(commitStatus)) {
            paramMap.put(EntityMeta.Ticket.COMMIT_STATUS.code(), commitStatus);
        }
        List<Long> failedList = new ArrayList<>();
        ticketEntityList.forEach(ticket -> {
            // count is the number of rows updated; zero puts the image on the failed list.
            Integer count = ticketService.updateTicketByParam(ticket.getId(), "ticket", paramMap);
            if (ValidatorUtil.isNotEmpty(commitStatus)) {
                // The logged new status is YES only when commitStatus parses to YES's integer
                // code; anything else, such as "x", logs RETURN.
                Integer newStatus = ValidatorUtil.isInteger(commitStatus) && CommitStatusEnum.YES.getCode().intValue() == Integer.parseInt(commitStatus) ? CommitStatusEnum.YES.getCode() : CommitStatusEnum.RETURN.getCode();
                // Old back and commit statuses come from the entity loaded before the update.
                businessLogMqUtils.addTicketLog(tenantId, ticket.getImageId(),
                        ticket.getBackStatus() != null ? String.valueOf(ticket.getBackStatus()) : null, ticket.getCommitStatus(), newStatus, null, remark);
            }
            if (count > 0) {
                //同步更新发票状态
                if ((ValidatorUtil.isNotEmpty(ticket.getCommitStatus()) && CommitStatus._1.getCode().equals(ticket.getCommitStatus().toString()))
                        || (ValidatorUtil.isNotEmpty(ticket.getBackStatus()) && BackStatus._1.getCode().equals(ticket.getBackStatus().toString()))) {
                    // The push config and tenant code are read again for each qualifying ticket.
                    PushEnableConfig pushEnableConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.PUSH_ENABLE_CONFIG.getCode(), PushEnableConfig.class)).orElse(new PushEnableConfig());
                    String tenantCode = multiOQSUtil.getTenantCodeByTenantId(tenantId);
                    if (pushEnableConfig.isUpdateTicketStatusSyncTicketEnable()) {
                        Map<String, Object> pushMap = Maps.newHashMap();
                        pushMap.put("tenantId", tenantId);
                        pushMap.put("imageId", ticket.getImageId());
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("tenantCode", tenantCode);
                        // One sync message per image goes to the "syncTicket" direct exchange.
                        rabbitmqUtils.sendByDirectExchange("syncTicket", pushMap, headers);
                    }
                }
                // Successful tickets also mark their image as returned and add an image-return
                // record; failed ones skip both.
                backHandleImage(ticket.getImageId(), ImageReturnStatusEnum.BACK.getCode(), remark);
                //新增影像回退记录
                saveImageReturn(ticket, remark);
                return;
            }
            failedList.add(ticket.getImageId());
        });

        //回退单据
        backHandleBill(tenantId, billEntityList);

        if (failedList.size() > 0) {
            // For example, failed ids [5, 9] give "2条数据更新失败，imageIds：[5,9]".
            message = String.format("%d条数据更新失败，imageIds：%s", failedList.size(), JSONObject.toJSONString(failedList));
        }
        return message;
    }

    /**
     * Only builds the log; the ticket and image are converted to the metadata types by a JSON
     * round trip, and invoiceNo overrides whatever the mapper set.
     */
    private BackLog saveBackLog(TicketEntity ticketEntity, ImageEntity imageEntity, String remark, String invoiceNo) {
        BackLog entity = ticketBackLogMapper.mapper(JSON.parseObject(JSON.toJSONString(ticketEntity), Ticket.class),
                JSON.parseObject(JSON.toJSONString(imageEntity), Image.class));
        entity.setInvoiceNo(invoiceNo);
        entity.setRemark(remark);
        return entity;
    }

    /**
     * Inserts one return record; the sheet name and the prior commit status name become "" when
     * their codes match no enum constant.
     */
    private void saveImageReturn(TicketEntity ticketEntity, String remark) {
        ImageReturnEntity returnEntity = new ImageReturnEntity();
        returnEntity.setInvoiceNo(ticketEntity.getInvoiceNo());
        returnEntity.setInvoiceCode(ticketEntity.getInvoiceCode());
        returnEntity.setImageId(ticketEntity.getImageId());
        InvoiceSheetEnum invoiceSheetEnum = InvoiceSheetEnum.fromCode(ticketEntity.getInvoiceSheet());
        returnEntity.setInvoiceSheet(invoiceSheetEnum == null ? StringUtils.EMPTY : invoiceSheetEnum.getName());
        returnEntity.setTenantId(ticketEntity.getTenantId());
        returnEntity.setOperateType(LogOperateTypeEnum.BACK.getCode());
        returnEntity.setReturnRemark(remark);
        returnEntity.setCreateTime(new Date());
        CommitStatusEnum commitStatusEnum = CommitStatusEnum.fromCode(ticketEntity.getCommitStatus());
        returnEntity.setBeforeStatus(commitStatusEnum == null ? StringUtils.EMPTY : commitStatusEnum.getName());
        imageReturnService.insertImageBack(returnEntity);
    }

    /**
     * The remark key is left out of the update when it is empty.
     */
    private void backHandleImage(Long imageId, Integer returnStatus, String returnRemark) {
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Image.RETURN_STATUS.code(), returnStatus);
        if (ValidatorUtil.isNotEmpty(returnRemark)) {
            update.put(EntityMeta.Image.RETURN_REMARK.code(), returnRemark);
        }
        imageService.updateByParam(imageId, update);
    }

    /**
     * Null or empty input does nothing; otherwise each bill gets data status _4 and the current
     * time in milliseconds.
     */
    private void backHandleBill(Long tenantId, List<BaseBillEntity> billEntityList) {
        if (ValidatorUtil.isEmpty(billEntityList)) {
            return;
        }
        billEntityList.forEach(item -> {
            JSONObject update = new JSONObject();
            update.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatus._4.getCode());
            update.put(EntityMeta.BaseBill.BILL_DATA_TIME.code(), Long.valueOf(System.currentTimeMillis()));
            baseBillService.updateByBillIdSelective(item.getId(), update);
        });
    }

    /**
     * Same shape as executeTicketBack but without back fields, image return or bill changes.
     */
    private String executeTicketLock(Long tenantId, String commitStatus, List<TicketEntity> ticketEntityList, String message, Map<String, Object> paramMap) {
        if (ValidatorUtil.isNotEmpty(commitStatus)) {
            paramMap.put(EntityMeta.Ticket.COMMIT_STATUS.code(), commitStatus);
        }
        List<Long> failedList = new ArrayList<>();
        ticketEntityList.forEach(ticket -> {
            Integer count = ticketService.updateTicketByParam(ticket.getId(), "ticket", paramMap);
            // Every ticket is logged, success or not; the new status is commitStatus parsed as an
            // integer, or null when it is absent or not numeric.
            businessLogMqUtils.addTicketLog(tenantId, ticket.getImageId(),
                    ticket.getBackStatus() != null ? String.valueOf(ticket.getBackStatus()) : null, ticket.getCommitStatus(),
                    ValidatorUtil.isNotEmpty(commitStatus) && ValidatorUtil.isInteger(commitStatus) ? Integer.parseInt(commitStatus) : null, null, null);
            // Unlike the back path, sync is pushed for every updated ticket regardless of its
            // previous status.
            if (count > 0) {
                //同步更新发票状态
                PushEnableConfig pushEnableConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.PUSH_ENABLE_CONFIG.getCode(), PushEnableConfig.class)).orElse(new PushEnableConfig());
                String tenantCode = multiOQSUtil.getTenantCodeByTenantId(tenantId);
                if (pushEnableConfig.isUpdateTicketStatusSyncTicketEnable()) {
                    Map<String, Object> pushMap = Maps.newHashMap();
                    pushMap.put("tenantId", tenantId);
                    pushMap.put("imageId", ticket.getImageId());
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("tenantCode", tenantCode);
                    rabbitmqUtils.sendByDirectExchange("syncTicket", pushMap, headers);
                }
                return;
            }
            failedList.add(ticket.getImageId());
        });

        if (failedList.size() > 0) {
            message = String.format("%d条数据更新失败，imageIds：%s", failedList.size(), JSONObject.toJSONString(failedList));
        }
        return message;
    }

    @Override
    public List<String> packageSharePointDeleteInfo(Long tenantId, List<Long> imageIds) {
        if (CollectionUtils.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        return imageEntityList.stream().map(r -> r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), "")).collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> pushBillTicketInfoSAP(Long tenantId, String billCode, List<Long> imageIds, String type) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<Map<String, Object>> resultList = Lists.newArrayList();
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // One-element arrays let the lambdas below read values set later in the method.
        Integer[] invoiceNum = {0};
        if (null == billEntity) {
            logger.info("没有找到单据数据，业务单号：{}", billCode);
            return new HashMap<>();
        }
        Integer total = 0;
        // Type "01" lists the bill's own tickets; any other type uses the given image ids.
        if ("01".equals(type)) {
            //SAP过滤场景(单据下查询)
            ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
            if (CollectionUtils.isEmpty(ticketEntityList)) {
                logger.info("没有找到影像结构数据，业务单号：{}", billCode);
                // With no tickets found, the result is empty unless the bill type is otherBill or
                // the code starts with "F01"; in that case only the bill row is returned.
                if (!"otherBill".equals(billEntity.getBillTypeCode()) && !billEntity.getBillCode().startsWith("F01")) {
                    return new HashMap<>();
                }
            }
            invoiceNum[0] = ticketEntityList.size();
            total = ticketEntityList.size();
        } else {
            //拍照过滤场景(影像下查询)
            total = ticketService.countTicketByBillCode(tenantId, "ticket", billCode);
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
            if (CollectionUtils.isEmpty(ticketEntityList)) {
                logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
                if (!"otherBill".equals(billEntity.getBillTypeCode()) && !billEntity.getBillCode().startsWith("F01")) {
                    return new HashMap<>();
                }
            }
            invoiceNum[0] = total - ticketEntityList.size();
        }
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "push_bill_ticket_field");
        // When item codes repeat, the first item is kept.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        //单据字段
        JSONObject billMain = configDictionaryService.getDictionaryJson(dictionaryMap, "bill", BeanUtils.convertJSON(billEntity));
        billMain.put("INVAT", total + "");
        //增加扫描状态
        billMain.put("SCSTS", type);
        //附件数
        billMain.put("ATCAT", ticketEntityList.stream().filter(r -> "ticketAttachment".equals(r.getTicketCode()) || "ticketSalesList".equals(r.getTicketCode())).count() + "");
        //判断是否个人手机扫描产生的影像,是 创建人，否 审核人为手机扫描账号
        billMain.put("ZSCR", "");
        billMain.put("ZSCRQ", "");
        // A bill with no scan user (null or 0) takes ZSCR and ZSCRQ from its creator and scan time
        // and blanks ZSMR and ZSMRQ; otherwise ZSCR and ZSCRQ stay "".
        boolean isElectricBill = (billEntity.getScanUserId() == null || billEntity.getScanUserId() == 0);
        if (isElectricBill) {
            billMain.put("ZSCR", billEntity.getCreateUserCode());
            String scanCreateTime = DateHelp.getTimeStrYMD(billEntity.getScanCreateTime());
            billMain.put("ZSCRQ", scanCreateTime);
            billMain.put("ZSMR", "");
            billMain.put("ZSMRQ", "");
        }
        resultList.add(billMain);
        //tips:增加批次号取值,仅针对报销单添加
        String[] batchNo = {""};
        if ("expensesBill".equals(billEntity.getBillTypeCode())) {
            // One batch value per call, the date followed by a 6-character random code, shared by
            // every invoice row below.
            batchNo[0] = DateHelp.getYMD(new Date()) + StringHelp.getRandomCode(6);
        }
        //所有发票
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).filter(r -> !"ticketAttachment".equals(r.getTicketCode())).filter(r -> !"ticketSalesList".equals(r.getTicketCode())).forEach(r -> {
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, r.getTicketCode(), ticketMap);
            if (Arrays.asList("ticketInvoice", "ticketVehicle").contains(r.getTicketCode()) && ticketMap.get("invoice_type") != null) {
                // For these two ticket types the invoice type is sent in upper case.
                invoiceMain.put("ZFPLX", ticketMap.get("invoice_type").toString().toUpperCase());
            }
            String detailCode = r.getTicketCode() + "Detail";
            IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
            // ZHTAX takes the tax rate of the first detail row; with no detail class it is "", and
            // with no rows or a null rate it keeps whatever the dictionary mapping produced.
            if (null != entityClass) {
                //明细表字段抛送
                List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, Long.valueOf(ticketMap.get("id").toString()));
                if (!CollectionUtils.isEmpty(detailEntityList)) {
                    if (null != detailEntityList.get(0).get("tax_rate")) {
                        invoiceMain.put("ZHTAX", detailEntityList.get(0).get("tax_rate").toString());
                    }
                }
            } else {
                invoiceMain.put("ZHTAX", "");
            }
            //增加凭证数
            invoiceMain.put("INVAT", invoiceNum[0].toString());
            //增加扫描状态
            invoiceMain.put("SCSTS", type);
            //增加批次号字段赋值
            if (!ValidatorUtil.isEmpty(billEntity.getSerialNumber())) {
                //切换批次号(使用查询的单据的流水号)
                invoiceMain.put("BCHNR", billEntity.getSerialNumber());
            } else {
                //报销单流水号特殊处理
                if ("expensesBill".equals(billEntity.getBillTypeCode())) {
                    //增值税发票，专用发票，必须按照格式传递批次号
                    if ("ticketInvoice".equals(r.getTicketCode()) && ValidatorUtil.isNotEmpty(ticketMap.get("invoice_type"))) {
                        if (InvoiceTypeEnum.S_INVOICE.getCode().equals(ticketMap.get("invoice_type")) || InvoiceTypeEnum.SE_INVOICE.getCode().equals(ticketMap.get("invoice_type"))) {
                            invoiceMain.put("BCHNR", String.format("INE%s%s", batchNo[0], StringHelp.safeToString(ticketMap.get("purchaser_no0"))));
                        }
                    }
                    if ("ticketVehicle".equals(r.getTicketCode())) {
                        invoiceMain.put("BCHNR", String.format("INE%s%s", batchNo[0], StringHelp.safeToString(ticketMap.get("purchaser_no0"))));
                    }
                }
            }
            if (ticketMap.get("amount_with_tax") != null) {
                // Amounts are passed through safeStringToBigDecimal with 2 as the scale argument
                // before being sent as strings.
                invoiceMain.put("ZJSHJ", StringHelp.safeStringToBigDecimal(ticketMap.get("amount_with_tax").toString(), 2).toString());
            }
            if (ticketMap.get("amount_without_tax") != null) {
                invoiceMain.put("ZHJE", StringHelp.safeStringToBigDecimal(ticketMap.get("amount_without_tax").toString(), 2).toString());
            }
            if (ticketMap.get("tax_amount") != null) {
                invoiceMain.put("ZHSE", StringHelp.safeStringToBigDecimal(ticketMap.get("tax_amount").toString(), 2).toString());
            }
            //判断是否个人手机扫描产生的影像 否 审核人为手机扫描账号 是 则为创建人
            processSAPElectricTicketData(invoiceMain, r);
            resultList.add(invoiceMain);
        });
        // IT_IMPORT holds the bill row first, then one row per invoice.
        resultMap.put("IT_IMPORT", resultList);
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> pushBillImageStructInfoEMP(Long tenantId, List<Long> imageIds, Integer status) {
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // Attachments and sales lists are removed before the empty check, so a list holding only
        // those returns empty.
        ticketEntityList = ticketEntityList.stream()
                .filter(r -> !EntityEnum.TICKET_ATTACHMENT.getCode().equals(r.getTicketCode()) &&
                        !EntityEnum.TICKET_SALES_LIST.getCode().equals(r.getTicketCode()))
                .collect(Collectors.toList());
        logger.debug("过滤单证类型：" + ticketEntityList.toString());
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        //获取文件四级路径
        imageEntityList = imageEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileUrlLocal()) && !ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType())).map(r -> {
            r.setFileUrlLocal(r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), ""));
            return r;
        }).collect(Collectors.toList());
        return packageDataForSAP(tenantId, imageEntityList, ticketEntityList, status, "push_epm_image_ticket_field");
    }

    @Override
    public List<TicketBackResultEntity> setTicketBackResultEntity(Long tenantId, List<Long> imageIds, String status) {
        List<TicketBackResultEntity> resultList = new ArrayList<>();
        //报文返回结果
        if (CollectionUtils.isEmpty(imageIds)) {
            return resultList;
        }
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            return resultList;
        }
        //所有发票
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).filter(r -> !"ticketSalesList".equals(r.getTicketCode())).filter(r -> !"ticketAttachment".equals(r.getTicketCode())).forEach(r -> {
            TicketBackResultEntity entity = new TicketBackResultEntity();
            Map<String, Object> subMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            entity.setType(status);
            entity.setImageId(r.getImageId());
            entity.setTenantId(tenantId);
            if (null != subMap && null != subMap.get("invoice_no0")) {
                entity.setInvoiceNo(subMap.get("invoice_no0").toString());
            }
            if (null != subMap && null != subMap.get("invoice_code0")) {
                entity.setInvoiceCode(subMap.get("invoice_code0").toString());
            }
            resultList.add(entity);
        });
        return resultList;
    }

    /**
     * Returns an empty list when the ticket type has no detail entity class; mapped details that
     * come out empty are dropped.
     */
    private List<JSONObject> getDetailList(Long ticketId, String ticketCode, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<JSONObject> detailList = Lists.newArrayList();
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null != entityClass) {
            List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, ticketId);
            detailEntityList.forEach(item -> {
                JSONObject detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, detailCode, item);
                if (null != detailJson && detailJson.size() > 0) {
                    detailList.add(detailJson);
                }
            });
        }
        return detailList;
    }

    private String getInvoiceType(String ticketCode, String invoiceType) {
        // Only ticketInvoice gets "_" plus the invoice type, so ("ticketInvoice", "s") looks up
        // "ticketInvoice_s".
        if ("ticketInvoice".equals(ticketCode)) {
            if (ValidatorUtil.isNotEmpty(invoiceType)) {
                ticketCode = ticketCode + "_" + invoiceType;
            }
        }
        InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
        if (null != invoiceTypeEnum) {
            return invoiceTypeEnum.getCode();
        }
        // Unknown codes map to F_ATTACHMENT, which packageDataForSAP then filters out.
        return InvoiceTypeEnum.F_ATTACHMENT.getCode();
    }

    private void processSAPElectricTicketData(JSONObject invoiceMain, TicketEntity r) {
        invoiceMain.put("ZSCR", "");
        invoiceMain.put("ZSCRQ", "");
        //判断是否个人手机扫描产生的影像 否 审核人为手机扫描账号 是 则为创建人
        // is_public 7 is an EPM ticket, 8 an MK one
        boolean isElectricTicket = Integer.valueOf(7).equals(r.getIsPublic());
        // Invoice types that count as electronic when is_public is 8.
        List<String> targetList = new ArrayList<>();
        targetList.add(InvoiceTypeEnum.CE_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.SE_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.CB_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.CT_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.CD_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.QC_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.QS_INVOICE.getCode());
        if (Integer.valueOf(8).equals(r.getIsPublic()) && targetList.contains(r.getTicketType())) {
            isElectricTicket = true;
        }
        // The ticket's own create time is used, not the bill's scan time.
        String scanCreateTime = DateHelp.getTimeStrYMD(r.getCreateTime());
        if (isElectricTicket) {
            invoiceMain.put("ZSCR", r.getCreateUserCode());
            invoiceMain.put("ZSCRQ", scanCreateTime);
            invoiceMain.put("ZSMR", "");
            invoiceMain.put("ZSMRQ", "");
        } else {
            invoiceMain.put("ZSMR", r.getCreateUserCode());
            invoiceMain.put("ZSMRQ", scanCreateTime);
        }
    }
    /**
     * The wilmar form of the tickets for EMP: verified machine-printed invoices and the other tickets, attachments
     * left out, each with its image URL, the invoice type, isEffe as a string and its dictionary-mapped details.
     */
    private List<Map<String, Object>> packageDataForSAP(Long tenantId, List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList, Integer status, String dictCode) {
        List<Map<String, Object>> resultList = Lists.newArrayList();
        // Images are indexed by id; if ids repeat, the first image is kept.
        Map<Long, ImageEntity> imageMap = imageEntityList.stream().collect(Collectors.toMap(ImageEntity::getId, a -> a, (k1, k2) -> k1));
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, dictCode);
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        // Many-ticket rows are skipped, as are tickets without a sub row.
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).forEach(r -> {
            Map<String, Object> itemMap = Maps.newHashMap();
            //查询子表
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            //WILMAR同步的发票数据，过滤非机打发票
            if (Arrays.asList("ticketInvoice", "ticketVehicle").contains(r.getTicketCode())) {
                // ticketInvoice and ticketVehicle rows must have check status SUCCESS.
                if (!CheckStatusEnum.SUCCESS.getCode().equals(r.getCheckStatus())) {
                    return;
                }
                // An empty invoice_sheet passes; any value other than "1" leaves the invoice out.
                if (ValidatorUtil.isNotEmpty(ticketMap.get("invoice_sheet")) && !"1".equals(ticketMap.get("invoice_sheet"))) {
                    return;
                }
            }
            //WILMAR明细表字段抛送--> map
            List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), dictionaryMap);
            //根据数据字典作字段转换
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, r.getTicketCode(), ticketMap);
            invoiceMain.put("id", r.getId());
            // imageUrl is set only when the ticket's image survived the filtering in
            // pushBillImageStructInfoEMP.
            if (null != imageMap.get(r.getImageId())) {
                invoiceMain.put("imageUrl", imageMap.get(r.getImageId()).getFileUrlLocal());
            }
            //发票类型
            invoiceMain.put("invoiceType", getInvoiceType(r.getTicketCode(), StringHelp.safeToString(ticketMap.get("invoice_type"))));
            //过滤销货清单
            if ("ticketSalesList".equals(r.getTicketCode())) {
                invoiceMain.put("invoiceType", InvoiceTypeEnum.F_ATTACHMENT.getCode());
            }
            //WILMAR过滤附件
            if (InvoiceTypeEnum.F_ATTACHMENT.getCode().equals(invoiceMain.get("invoiceType"))) {
                return;
            }
            //是否有效, as a string such as "1"
            if (YesOrNoEnum.YES.getCode().equals(status) || YesOrNoEnum.NO.getCode().equals(status)) {
                invoiceMain.put("isEffe", status.toString());
            }
            String remark = invoiceMain.getString("remark");
            // Remarks longer than 500 characters are cut to their first 500.
            if (StringUtils.isNotBlank(remark) && remark.length() > 500) {
                invoiceMain.put("remark", remark.substring(0, 500));
            }
            itemMap.put("invoiceMain", invoiceMain);
            itemMap.put("invoiceDetails", detailList);
            resultList.add(itemMap);
        });
        logger.debug("推送给EPM的数据：" + resultList.toString());
        return resultList;
    }
}
