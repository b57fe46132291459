package com.calnelor.elephant.image.core.expand.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StopWatch;
import com.calnelor.elephant.basecommon.pubsub.PubSubUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.consts.Constants;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.MathUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.TransformStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * <strong>自定义业务需继承此类</strong>
 * <pre>
 * 操作单据、影像和单证的基础服务
 * </pre>
 */
@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected MQUtils rabbitmqUtils;

    @Autowired
    protected EntityServiceExWrapper entityServiceEx;

    @Autowired
    protected ImageReturnService imageReturnService;
    @Autowired
    protected VerifyUtils verifyUtils;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected TicketDetailService ticketDetailService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected OpenapiService openapiService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected CompanyUtils companyUtils;

    @Autowired
    protected FileService fileService;

    @Autowired
    private BeanDispatcher beanDispatcher;

    @Autowired
    protected RedisUtils redisUtils;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private TaskQueueService taskQueueService;

    @Autowired
    private SystemLabelService systemLabelService;

    @Autowired
    protected TicketFacade ticketFacade;

    @Autowired
    protected ImageFileService imageFileService;

    @Autowired
    private BaseFacade baseFacade;
    @Autowired
    private ConfigService configService;
    @Autowired
    private DictionaryService dictionaryService;
    @Autowired
    private PlainEntityServiceWrapper plainEntityService;

    @Autowired
    private CheckExecutor checkExecutor;

    @Autowired
    private TicketSupport ticketSupport;

    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private BillService billService;

    @Autowired
    private PubSubUtils pubSubUtils;

    @Autowired
    private ContextService contextService;

    @Autowired
    protected MultiOQSUtil multiOQSUtil;

    @Autowired
    private SpecialInvoiceService specialInvoiceService;

    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;

    @Autowired
    private UserCenterFacade userCenterFacade;

    @Autowired
    private BatchService batchService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public boolean deleteBillData(Long tenantId, List<String> billCodes,boolean isPrePayment){

        //根据单据编号获取对应的影像id
        List<Long> imageIds =imageService.selectImageIdsByBillCodes(tenantId,billCodes);

        //根据多个影像id 删除重复复用相关信息，删除和所有影像id关联的影像和单据信息
        boolean result = deleteImageAndTicketByImageIds(tenantId,imageIds);

        // The image cleanup runs first and is not rolled back if the bill delete then fails. The
        // result is true only when at least one bill row was deleted and the image cleanup
        // succeeded.
        result = baseBillService.deleteListBillData(tenantId, billCodes) > 0 && result;
        return result;
    }

    @Override
    public boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds) {
        // An empty or null id list counts as success with nothing deleted.
        if(ValidatorUtil.isEmpty(imageIds)){
            return true;
        };
        List<ImageEntity> images = imageService.selectImages(tenantId,imageIds);

        // 删除影像文件表
        List<Long> imageFileIds = images.stream().filter(image -> ValidatorUtil.isNotEmpty(image.getFileId()))
                .map(ImageEntity::getFileId).distinct().collect(Collectors.toList());
        if(ValidatorUtil.isNotEmpty(imageFileIds)) {
            // Only image-file records whose transform status is _1 or _3 are removed. Files in
            // other states are kept even when their images go.
            List<Long> fileIds = imageFileService.selectByFileIds(imageFileIds).stream()
                    .filter(imageFile -> Arrays.asList(TransformStatus._1.getCode(), TransformStatus._3.getCode()).contains(imageFile.getTransformStatus()))
                    .map(ImageFile::getId).collect(Collectors.toList());
            imageFileService.deleteImageFileByIds(fileIds);
        }

        images.forEach(image -> {
            // Each deleted image is taken off its batch counters. Not-yet or in-progress
            // recognition lowers the total, while finished (or status 3) lowers the finished
            // count. Any other status leaves both counters unchanged.
            if(Arrays.asList(RecStatusEnum.NOT_REC.getCode(), RecStatusEnum.IN_REC.getCode()).contains(image.getRecStatus())) {
                batchService.decrAndGetTotal(image.getCreateUserId(), image.getBatchNo());
            } else if(Arrays.asList(RecStatusEnum.FINISH_REC.getCode(), 3).contains(image.getRecStatus())) {
                batchService.decrAndGetFinish(image.getCreateUserId(), image.getBatchNo());
            }
        });

        // Bill codes are captured before the images are deleted, since they cannot be read from
        // the images afterwards. Nulls are filtered when used.
        List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());

        // Tickets are also read before deletion. The amount rollback, the linked-ticket ids and
        // the sales-list handling below all depend on this snapshot.
        List<Map<String,Object>> ticketList = ticketService.selectTicketByImageIds(tenantId,imageIds);

        //计算已用金额（非复用）--确认金额
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        // The used amount is rolled back only when the tenant setting for multipurpose tickets is
        // YES. The default is NO.
        if(YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
            for (Map<String, Object> ticket : ticketList) {
                calculateAmount(tenantId,ticket, MathUtils.getBigDecimal(ticket.get(EntityMeta.Ticket.USED_AMOUNT.code())), OperateEnum.DELETE);
            }
        }

        //删除所有复用
        StopWatch stopWatch = new StopWatch("删除影像事务");
        stopWatch.start("删除重复复用");
        // Repeat and reuse records are cleared before the images and tickets themselves are
        // deleted.
        checkTicketRepeatAndReuse(tenantId,imageIds,OperateEnum.DELETE,null);
        stopWatch.stop();

        //收集关联单证id,用于发队列重算关联单证异常数据
        List<Map<String, Object>> mapList = ticketList.stream().filter(ticketMap -> ValidatorUtil.isNotEmpty(ticketMap.get("ticketOTMTicket.id"))).collect(Collectors.toList());
        List<Long> ticketOTMTicketIdList = Lists.newArrayList();
        for (Map<String, Object> map : mapList) {
            Long ticketOTMTicketId = Long.valueOf(map.get("ticketOTMTicket.id").toString());
            if (!ticketOTMTicketIdList.contains(ticketOTMTicketId) && ticketOTMTicketId > 0) {
                ticketOTMTicketIdList.add(ticketOTMTicketId);
            }
        }

        //删除所有的影像
        stopWatch.start("删除影像");
        boolean isSuccess = deleteImages(tenantId,imageIds);
        stopWatch.stop();
        //删除所有的单证信息
        stopWatch.start("删除单证");
        // A count of 0 still counts as success here. The overall result fails only if image
        // deletion reported failure.
        boolean deleted = ticketService.deleteBaseTicketByImageIds(imageIds) >= 0 && isSuccess;
        stopWatch.stop();
        logger.info("删除耗时：{}",stopWatch.prettyPrint());

        //发队列,重算关联单证异常数据
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        ticketOTMTicketIdList.forEach(ticketOTMTicketId -> {
            Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), ticketOTMTicketId);
            // Linked tickets that can no longer be found are skipped and no message is sent for
            // them.
            if (ValidatorUtil.isNotEmpty(ticketMap)) {
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", ticketOTMTicketId);
                paramMap.put("ticketCode",ticketMap.get("ticket_code"));
                paramMap.put("source", "删除后重算挂接单证");
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap,headers);
            }
        });

        // The queue messages for linked tickets were already sent above, even when the delete
        // failed. The sales-list and bill-reset steps run only on success.
        if(!deleted){
            logger.error("删除影像和单证失败,imageIds:【{}】",imageIds);
            return false;
        }

        handleSalesList(tenantId, ticketList.stream().map(ticket -> (TicketEntity)BeanUtils.convertObject(ticket, TicketEntity.class)).collect(Collectors.toList()), OperateEnum.DELETE);

        //重置单据等级并发队列重算单据
        billCodes.stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).forEach(billCode -> {
            onlyResetLevel(tenantId,billCode);

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "影像删除重算单据");
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap,headers);
        });
        return true;
    }

    /**
     * 删除单证，如果是一单多证需要所有的影像和单证全部删除才删除关联字典，否则不删除字典
     * @param tenantId      租户ID
     * @param ticketDataIds 单证id
     * @param ticketCode    单证类型（一单多证或单证）
     * @return 需要取消关联的字典数据
     */
    @Override
    public Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketDataIds, String ticketCode) {
        List<TicketEntity> entities = ticketService.selectTicketList(ticketDataIds, ticketCode);
        // No matching tickets gives an empty map, meaning nothing needs to be unlinked.
        if (ValidatorUtil.isEmpty(entities)) {
            logger.warn("没有找到可操作的数据ticketIds:【{}】", ticketDataIds);
            return new HashMap<>();
        }
        // In multipurpose mode a ticket is kept out of the result when any ticket still names its
        // image as main image, so shared dictionary links survive until the last of them goes.
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
            // Copied tickets are left out of the image ids used for the lookup. They can still be
            // removed from the result if they share an image with one that remains.
            List<Long> allImageIds = entities.stream().filter(ticket -> !Boolean.TRUE.equals(ticket.getCopyFlag())).map(TicketEntity::getImageId).collect(Collectors.toList());
            ConditionQueryRequest request = new RequestBuilder().field(EntityMeta.Ticket.MAIN_IMAGE_ID.code(),
                    ConditionOp.in, allImageIds).build();

            List<Map<String, Object>> tickets = ticketService.selectByCondition(ticketCode, request);
            Set<Long> noDelImageIds = tickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.MAIN_IMAGE_ID.code())).collect(Collectors.toSet());
            entities.removeIf(ticket -> noDelImageIds.contains(ticket.getImageId()));
        }
        //删除单证 需要取消关联字典
        return dictionaryService.getDeleteTicketMap(tenantId, entities);
    }

    /**
     * 单据计算完成后需要更新单据信息
     * @param tenantId
     * @param billCode
     * @return 是否已更新单据信息
     */
    @Override
    public boolean updateRecogBillInfo(Long tenantId, String billCode){
        // Returns true only when the bill exists and all its images and tickets are done. A
        // missing bill returns false, but only after the pending-work checks.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId,billCode);
        //判断是否所有的影像已经计算完成

        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        // The bill is only finalised once every image and every ticket under it has finished.
        // Otherwise it returns false so a later recalculation can retry.
        if (noFinishRecCount > 0) {
            logger.info("重算单据billCode:{}下的影像未完成计算", billCode);
            return false;
        }
        //判断单证是否计算完成
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if(noFinishCalculateTicket > 0){
            logger.info("重算单据billCode:{}下的单证未完成计算", billCode);
            return false;
        }

        if(ValidatorUtil.isNotEmpty(baseBillEntity)){
            JSONObject update = new JSONObject();
            long imageCount = imageService.countImageByBillCode(tenantId, billCode);
            int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(),baseBillEntity.getBillCode());
            int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(),baseBillEntity.getBillCode());
            int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(),baseBillEntity.getBillCode(), "");
            int electricCount = ticketService.countByCondition(EntityMeta.Ticket.code(), new RequestBuilder().field(EntityMeta.CompareTicket.TENANT_ID.code(), ConditionOp.eq, baseBillEntity.getTenantId())
                    .field(EntityMeta.CompareTicket.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .field(EntityMeta.CompareTicket.INVOICE_TYPE.code(), ConditionOp.in, Constants.ELECTRIC_INVOICE_TYPE).build());
            // Derived as total minus electric. For example, 5 tickets with 2 electric-type
            // invoices give paperCount = 3.
            int paperCount = ticketCount - electricCount;
            Integer isWarning = YesOrNoEnum.NO.getCode();
            Integer isException = YesOrNoEnum.NO.getCode();
            Integer imageException = ImageExceptionStatusEnum.NO.getCode();//影像是否异常
            // The update object was created empty a few lines above, so these two checks never add
            // to the counts as the code stands.
            if(ValidatorUtil.isNotEmpty(update.getString("warning_info"))){
                warningCount = warningCount+1;
            }
            if(ValidatorUtil.isNotEmpty(update.getString("exception_info"))){
                exceptionCount = exceptionCount+1;
            }
            if(warningCount > 0){
                isWarning = YesOrNoEnum.YES.getCode();
                imageException = ImageExceptionStatusEnum.WARNING.getCode();
            }
            // Runs after the warning check, so a bill with both warnings and exceptions ends with
            // imageException set to ERROR.
            if(exceptionCount > 0){
                isException = YesOrNoEnum.YES.getCode();
                imageException = ImageExceptionStatusEnum.ERROR.getCode();
            }
            update.put("is_warning", isWarning);
            update.put("is_exception", isException);
            update.put("warning_count", warningCount);
            update.put("exception_count", exceptionCount);
            update.put("image_count", imageCount);
            update.put("ticket_count", ticketCount);
            update.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), electricCount);
            update.put(EntityMeta.BaseBill.PAPER_COUNT.code(), paperCount);
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            // These two calls add more fields to the same update object, so they must run before
            // the single selective update below.
            handleAddAndChangeFlag(tenantId,billCode,update);
            collectExceptionAndWarning(tenantId, billCode, update);
            baseBillService.updateByBillIdSelective(baseBillEntity.getId(),update);
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType",WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
            mqMessage.put("tenantId",tenantId);
            mqMessage.put("source","单据计算完成");
            mqMessage.put("createUserId",baseBillEntity.getCreateUserId());
            mqMessage.put("billCode",billCode);
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode",baseBillEntity.getTenantCode());
            // The websocket notice is sent only after the bill row is written, so listeners read
            // the final counts.
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue",mqMessage,headers);
            return true;
        }
        return false;
    }

    /**
     * 收集异常和告警信息
     *
     * @param tenantId
     * @param billCode
     * @param jsonObject
     */
    private void collectExceptionAndWarning(Long tenantId, String billCode, JSONObject jsonObject) {
        // Fills TICKET_EXCEPTION and TICKET_WARNING on the given update object from all tickets of
        // this tenant and bill. Each is a comma-joined set of distinct keys, so a key shared by
        // several tickets appears once. For example, exception keys "a,b" and "b,c" yield a, b and
        // c in no fixed order.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
                .item(EntityMeta.Ticket.EXCEPTION_STATUS.code(), EntityMeta.Ticket.WARNING_STATUS.code(), EntityMeta.Ticket.EXCEPTION_KEY.code(), EntityMeta.Ticket.WARNING_KEY.code())
                .build();
        DataCollection<Map<String, Object>> tickets = baseFacade.findByCondition(EntityMeta.Ticket.code(), queryRequest);
        // With no tickets both fields are written as empty strings rather than left out, so stale
        // keys from an earlier run are overwritten when the bill is updated.
        if (tickets.getRowNum() <= 0) {
            jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), "");
            jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), "");
            return;
        }
        // Only tickets whose exception status equals YesNo._1 and that carry a non-empty key
        // count. The key string is split on commas and the pieces are merged into one set.
        Set<String> exceptionKeys = ((List<Map<String, Object>>)(tickets.getRows())).stream()
                            .filter(ticket -> YesNo._1.getCode().equals(ticket.get(EntityMeta.Ticket.EXCEPTION_STATUS.code())))
                            .filter(ticket -> ValidatorUtil.isNotEmpty(ticket.get(EntityMeta.Ticket.EXCEPTION_KEY.code())))
                            .map(ticket -> ticket.get(EntityMeta.Ticket.EXCEPTION_KEY.code()).toString().split(","))
                            .collect(HashSet::new, (set, keys) -> set.addAll(Arrays.asList(keys)), Set::addAll);
        // Same merge as for exceptions, but driven by the warning status and warning key fields.
        Set<String> warningKeys = ((List<Map<String, Object>>)(tickets.getRows())).stream()
                            .filter(ticket -> YesNo._1.getCode().equals(ticket.get(EntityMeta.Ticket.WARNING_STATUS.code())))
                            .filter(ticket -> ValidatorUtil.isNotEmpty(ticket.get(EntityMeta.Ticket.WARNING_KEY.code())))
                            .map(ticket -> ticket.get(EntityMeta.Ticket.WARNING_KEY.code()).toString().split(","))
                            .collect(HashSet::new, (set, keys) -> set.addAll(Arrays.asList(keys)), Set::addAll);
        jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), StringUtils.collectionToCommaDelimitedString(exceptionKeys));
        jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), StringUtils.collectionToCommaDelimitedString(warningKeys));
    }

}
