package com.calnelor.elephant.image.core.expand.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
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

    @Override
    public void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject) {
        if (!Arrays.asList("ticketInvoice", "ticketVehicle").contains(ticketCode)) {
            return;
        }
        //查询公司号
        if (ValidatorUtil.isNotEmpty(jsonObject.getString("purchaser_tax_no"))) {
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, jsonObject.getString("purchaser_tax_no"));
            if (ValidatorUtil.isNotEmpty(companyInfo)) {
                jsonObject.put("purchaser_no", ValidatorUtil.isEmpty(companyInfo.getString("companyNo")) ? "" : companyInfo.getString("companyNo"));
                jsonObject.put("org_id", ValidatorUtil.isEmpty(companyInfo.getLong("orgId")) ? 0L : companyInfo.getLong("orgId"));
            }
        }
        //查询供应商号
        if (ValidatorUtil.isNotEmpty(jsonObject.getString("seller_tax_no"))) {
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
        // Each base ticket is unhooked on the shared pool. The tenant code is set on the worker
        // thread because context does not follow the task there, and it is cleared in finally so
        // pooled threads do not carry it into later tasks.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        List<Future> futures = new ArrayList<>();
        entityList.forEach(r -> {
            futures.add(imageThreadPool.submit(()->{
                try {
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, r.getTenantCode());
                    Map<String, Object> paramMap1 = Maps.newHashMap();
                    Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
                    // A ticket with no child record is skipped entirely, and its image is not
                    // unhooked either.
                    if (null == entityMap) {
                        return;
                    }
                    Long subId = Long.valueOf(entityMap.get("id").toString());
                    String ticketCode = entityMap.get("ticket_code").toString();
                    imageService.unhookImages(tenantId, billCode, Collections.singletonList(r.getImageId()));
                    // "-" is written as the bill code placeholder, and the hook time and source
                    // are cleared with EmptyValue so the stored fields are emptied, not left as
                    // they were.
                    paramMap1.put("bill_code", "-");
                    paramMap1.put("is_hooked", YesOrNoEnum.NO.getCode());
                    paramMap1.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                    paramMap1.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                    paramMap1.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                    paramMap1.put("ticket_status", ExtStatusEnum.UN_HOOK.getCode());
                    paramMap1.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap1.put("reuse_tag", StringUtils.EMPTY);
                    ticketService.updateTicketByParam(subId, ticketCode, paramMap1);
                }finally {
                    contextService.clear();
                }
            }));
        });
        // Waits for all tasks before recalculating the bill. A failed task is only logged, so the
        // recalculation message is still sent.
        for (Future future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                logger.error("异步执行异常", e);
            }
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        // An empty billCode skips the recalculation message, although the tickets are still
        // unhooked.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "openapi接口影像脱挂重算单据");
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap, headers);
        }
    }

    @Override
    public void hookImageReReuse(Long tenantId, String billCode, List<TicketEntity> ticketEntityList) {
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == baseBillEntity) {
            return;
        }
        // Defaults to NO when the tenant has no setting. When it is YES, non-invoice tickets
        // lacking an org inherit org and purchaser data from the bill.
        Integer checkNVatPermissionValue = configSettingsService.select(baseBillEntity.getTenantId(), EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(), Integer.class, YesOrNoEnum.NO.getCode());
        List<Future> futures = new ArrayList<>();
        Integer finalCheckNVatPermissionValue = checkNVatPermissionValue;
        ticketEntityList.forEach(ticketEntity -> {
            futures.add(imageThreadPool.submit(()->{
                try {
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, ticketEntity.getTenantCode());
                    JSONObject update = new JSONObject();
                    // fromExtCode is evaluated twice; the ticket status is set only when the
                    // bill's ext status maps to a known value.
                    if (ValidatorUtil.isNotEmpty(BillDataStatusExtStatusEnum.fromExtCode(baseBillEntity.getExtStatus()))) {
                        update.put("ticket_status", BillDataStatusExtStatusEnum.fromExtCode(baseBillEntity.getExtStatus()).getExtCode());
                    }

                    if (YesOrNoEnum.YES.getCode().equals(finalCheckNVatPermissionValue)
                            && !EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())
                            && null == ticketEntity.getOrgId()) {
                        update.put(EntityMeta.Ticket.ORG_ID.code(), baseBillEntity.getOrgId());
                        update.put(EntityMeta.Ticket.ORG_CODE.code(), baseBillEntity.getOrgCode());
                        update.put(EntityMeta.Ticket.ORG_NAME.code(), baseBillEntity.getOrgName());
                        update.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), baseBillEntity.getPurchaserTaxNo());
                        update.put(EntityMeta.Ticket.PURCHASER_NAME.code(), baseBillEntity.getPurchaserName());
                    }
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
                    update.put(EntityMeta.Ticket.HOOK_TIME.code(), Long.valueOf(System.currentTimeMillis()));
                    update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), baseBillEntity.getSystemSource());
                    update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), baseBillEntity.getId());
                    // The ticket row is updated before the image is hooked. The return true makes
                    // the task a Callable, so get() below surfaces exceptions.
                    ticketService.updateTicketByParam(ticketEntity.getId(), "ticket", update);
                    imageService.autoHookImages(tenantId, baseBillEntity, Arrays.asList(ticketEntity.getImageId()), ticketEntity.getIsPublic());
                    return true;
                }finally {
                    contextService.clear();
                }
            }));

        });

        for (Future future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                logger.error("异步执行异常", e);
            }
        }
        // Bills that these tickets were previously hooked to, other than the target bill, get
        // their recognition info recalculated because they lost tickets. Duplicates are removed so
        // each bill is recalculated once.
        ticketEntityList.stream().map(TicketEntity::getBillCode).filter(ValidatorUtil::isNotEmpty)
                .filter(code -> !StringUtils.equals(billCode, code))
                .distinct().forEach(code -> billImageTicketService.updateRecogBillInfo(tenantId, code));
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", "openapi接口影像挂接重算单据");
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // Always sent once the bill exists, even if some hook tasks failed.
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
        // At least one selector is required. Either one alone is enough, and when both are given
        // their results are merged.
        if (ValidatorUtil.isEmpty(ticketImageIds) && ValidatorUtil.isEmpty(businessKey)) {
            return "imageIds和businessKey不能同时为空";
        }

        //是否需要同时操作销货清单和附件
        List<Long> imageIds = new ArrayList<>();
        if (ValidatorUtil.isNotEmpty(ticketImageIds)) {
            imageIds.addAll(ticketImageIds);
            // Adds the image ids of sales lists and attachments linked to the given tickets, so
            // they change status together with their invoice.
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
        // Stays null when no ticket is hooked to a bill. backHandleBill treats null as empty, so
        // VERIFY_BACK then rolls back no bills.
        List<BaseBillEntity> billEntityList = null;
        if (ValidatorUtil.isNotEmpty(billCodes)) {
            billEntityList = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);
            List<String> tempList = new ArrayList<>();
            billEntityList.forEach(item -> {
                JSONObject bill = BeanUtils.convertJSON(item);
                bill.put("ext_status", extStatusEnum.getCode());
                // Asks the dictionary whether the bill's current data status allows tickets to
                // move to the target status. Every bill that refuses is collected, so one call
                // reports all blocking bills. The bill JSON built above is not used by this check.
                boolean flag = dictionaryFacade.checkUpdateTicket(tenantId, extStatusEnum.getCode(), item.getBillDataStatus());
                if (!flag) {
                    tempList.add(item.getBillCode());
                }
            });
            if (ValidatorUtil.isNotEmpty(tempList)) {
                // Any blocking bill aborts the whole request before a single ticket is touched.
                // Example: billCodes [B1, B2] with B2 refused gives "当前发票已挂接单据【B2】…".
                return String.format("当前发票已挂接单据【%s】，此单据所在状态无法变更",
                        tempList.stream().collect(Collectors.joining(",")));
            }
        }
        String message = "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(EntityMeta.Ticket.TICKET_STATUS.code(), extStatusEnum.getCode());
        // Only three target statuses are handled. Any other ExtStatusEnum value changes nothing
        // and returns "当前状态无法变更", after the bill check has already passed.
        switch (extStatusEnum) {
            //回退——回传
            case VERIFY_BACK:
                paramMap.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.RE_UPLOAD.getCode());
                // paramMap already holds ticket_status and back_type; executeTicketBack adds the
                // back status, time, remark and commit status to the same map before each
                // per-ticket update.
                message = executeTicketBack(tenantId, remark, commitStatus, ticketEntityList, message, paramMap, billEntityList);
                break;
            //删除——回传
            case DELETE_SUCCESS:
                paramMap.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.RE_UPLOAD.getCode());
                executeTicketDelete(tenantId, remark, ticketEntityList, paramMap);
                break;
            //已提交——回传
            case BEEN_SUBMITTED:
                paramMap.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.NO_UPLOAD.getCode());
                // Returns a message that is not assigned here, so for BEEN_SUBMITTED this method
                // always returns the empty message, even when some updates fail.
                executeTicketLock(tenantId, commitStatus, ticketEntityList, message, paramMap);
                break;
            //不支持的状态变更
            default:
                message = "当前状态无法变更";
        }
        return message;
    }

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
            // Only tickets that were committed (commit status not 0) or already backed (back
            // status 1) are re-synced; never-submitted tickets have nothing downstream to update.
            if ((ValidatorUtil.isNotEmpty(ticket.getCommitStatus()) && !CommitStatus._0.getCode().equals(ticket.getCommitStatus().toString()))
                    || (ValidatorUtil.isNotEmpty(ticket.getBackStatus()) && BackStatus._1.getCode().equals(ticket.getBackStatus().toString()))) {
                syncImageIds.add(ticket.getImageId());
            }
            String invoiceNo = ticket.getInvoiceNo();
            //机票查询对应的电子客票号码
            if (EntityMeta.TicketPlane.code().equals(ticket.getTicketCode())) {
                // For plane tickets the back log records the electronic ticket number from the
                // child record, when present, instead of the invoice number.
                Map<String, Object> entityMap = ticketService.selectByParentTicketID(EntityMeta.Ticket.code(), ticket.getTicketCode(), ticket.getId());
                if (null != entityMap && ValidatorUtil.isNotEmpty(entityMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code()))) {
                    invoiceNo = entityMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code()).toString();
                }
            }
            imageIds.add(ticket.getImageId());
            ImageEntity imageEntity = imageService.selectOne(tenantId, ticket.getImageId());
            logList.add(saveBackLog(ticket, imageEntity, remark, invoiceNo));
        });
        // Status fields are written before the delete so that the sync below reads the new status.
        ticketFacade.updateMulti(ticketIds, paramMap, EntityMeta.Ticket.code());
        //同步更新发票状态
        PushEnableConfig pushEnableConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.PUSH_ENABLE_CONFIG.getCode(), PushEnableConfig.class)).orElse(new PushEnableConfig());
        if (pushEnableConfig.isUpdateTicketStatusSyncTicketEnable()) {
            billImageTicketService.syncTicket(tenantId, syncImageIds, false);
        }
        // Back logs are built before the delete, while image and ticket rows still exist, but they
        // are persisted only when the delete reports success.
        boolean flag = billImageTicketService.deleteImageAndTicketByImageIds(tenantId, imageIds);
        if (flag) {
            logList.forEach(r -> {
                backLogService.saveBackLog(r);
            });
        }
    }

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
            Integer count = ticketService.updateTicketByParam(ticket.getId(), "ticket", paramMap);
            if (ValidatorUtil.isNotEmpty(commitStatus)) {
                // Any commit status other than an integer equal to CommitStatusEnum.YES is logged
                // as RETURN. Example: "1" logs YES when YES is 1, while "abc" logs RETURN.
                Integer newStatus = ValidatorUtil.isInteger(commitStatus) && CommitStatusEnum.YES.getCode().intValue() == Integer.parseInt(commitStatus) ? CommitStatusEnum.YES.getCode() : CommitStatusEnum.RETURN.getCode();
                // The old back and commit status come from the entity loaded before the update, so
                // the log records the state prior to this change.
                businessLogMqUtils.addTicketLog(tenantId, ticket.getImageId(),
                        ticket.getBackStatus() != null ? String.valueOf(ticket.getBackStatus()) : null, ticket.getCommitStatus(), newStatus, null, remark);
            }
            // A count of 0 means the row was not updated. That image id goes into failedList and
            // no sync, image return status or return record is written for it.
            if (count > 0) {
                //同步更新发票状态
                if ((ValidatorUtil.isNotEmpty(ticket.getCommitStatus()) && CommitStatus._1.getCode().equals(ticket.getCommitStatus().toString()))
                        || (ValidatorUtil.isNotEmpty(ticket.getBackStatus()) && BackStatus._1.getCode().equals(ticket.getBackStatus().toString()))) {
                    // Config and tenant code are looked up per ticket inside the loop.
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
                }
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
            // Example: two failures with image ids 5 and 9 give "2条数据更新失败，imageIds：[5,9]".
            message = String.format("%d条数据更新失败，imageIds：%s", failedList.size(), JSONObject.toJSONString(failedList));
        }
        return message;
    }

    private BackLog saveBackLog(TicketEntity ticketEntity, ImageEntity imageEntity, String remark, String invoiceNo) {
        BackLog entity = ticketBackLogMapper.mapper(JSON.parseObject(JSON.toJSONString(ticketEntity), Ticket.class),
                JSON.parseObject(JSON.toJSONString(imageEntity), Image.class));
        entity.setInvoiceNo(invoiceNo);
        entity.setRemark(remark);
        return entity;
    }

    private void saveImageReturn(TicketEntity ticketEntity, String remark) {
        ImageReturnEntity returnEntity = new ImageReturnEntity();
        returnEntity.setInvoiceNo(ticketEntity.getInvoiceNo());
        returnEntity.setInvoiceCode(ticketEntity.getInvoiceCode());
        returnEntity.setImageId(ticketEntity.getImageId());
        // Unknown sheet or commit codes are stored as an empty string rather than null.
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

    private void backHandleImage(Long imageId, Integer returnStatus, String returnRemark) {
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Image.RETURN_STATUS.code(), returnStatus);
        if (ValidatorUtil.isNotEmpty(returnRemark)) {
            update.put(EntityMeta.Image.RETURN_REMARK.code(), returnRemark);
        }
        imageService.updateByParam(imageId, update);
    }

    /**
     * Accepts null or empty and then does nothing.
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

    private String executeTicketLock(Long tenantId, String commitStatus, List<TicketEntity> ticketEntityList, String message, Map<String, Object> paramMap) {
        if (ValidatorUtil.isNotEmpty(commitStatus)) {
            paramMap.put(EntityMeta.Ticket.COMMIT_STATUS.code(), commitStatus);
        }
        List<Long> failedList = new ArrayList<>();
        ticketEntityList.forEach(ticket -> {
            Integer count = ticketService.updateTicketByParam(ticket.getId(), "ticket", paramMap);
            businessLogMqUtils.addTicketLog(tenantId, ticket.getImageId(),
                    ticket.getBackStatus() != null ? String.valueOf(ticket.getBackStatus()) : null, ticket.getCommitStatus(),
                    ValidatorUtil.isNotEmpty(commitStatus) && ValidatorUtil.isInteger(commitStatus) ? Integer.parseInt(commitStatus) : null, null, null);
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
}
