package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StopWatch;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.application.collect.verify.service.VerifyResultService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderMapper;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;
import com.calnelor.elephant.image.core.business.infrastructure.port.BizOrderService;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketDetailService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.application.compare.bill.CompareBillFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.TransformStatus;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    @Autowired
    protected CompareBaseBillService baseBillService;
    @Autowired
    protected CompareImageService imageService;
    @Autowired
    protected CompareTicketService ticketService;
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
    protected CompareTicketDetailService ticketDetailService;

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
    private TicketFacade ticketFacade;

    @Autowired
    protected ImageFileService imageFileService;

    @Autowired
    private DictionaryService dictionaryService;

    @Autowired
    private VerifyResultService verifyResultService;

    @Autowired
    protected ImageService mainImageService;

    @Autowired
    protected BaseBillService mainBaseBillService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private CompareBillFacade billFacade;

    @Autowired
    private TicketService mainTicketService;

    @Autowired
    private PlainEntityServiceWrapper plainEntityService;

    @Autowired
    private CheckExecutor checkExecutor;

    @Autowired
    private CompareTicketService compareTicketService;

    @Autowired
    private MultiOQSUtil multiOQSUtil;

    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;
    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;
    @Autowired
    private BillService billService;

    @Autowired
    private BizOrderService bizOrderService;

    @Autowired
    private BizOrderMapper bizOrderMapper;

    @Autowired
    private BatchService batchService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());


    @Override
    public boolean deleteBillData(Long tenantId, List<String> billCodes, boolean isPrePayment) {
        // Images are looked up by bill code first, so their files, counters and tickets are
        // cleared before the bill rows go.
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);
        boolean result = deleteImageAndTicketByImageIds(tenantId, imageIds);
        // The bill delete runs even when the image and ticket delete failed; the result is true
        // only if both succeed and at least one bill row is removed.
        result = baseBillService.deleteListBillData(tenantId, billCodes) > 0 && result;
        return result;
    }

    @Override
    public boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds) {
        // An empty or null id list counts as success with nothing to delete.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return true;
        }
        List<ImageEntity> images = imageService.selectImages(tenantId, imageIds);
        List<Long> imageFileIds = images.stream().filter(image -> ValidatorUtil.isNotEmpty(image.getFileId())).map(ImageEntity::getFileId).distinct().collect(Collectors.toList());
        if (ValidatorUtil.isNotEmpty(imageFileIds)) {
            // Only image files whose transform status is one of the _1 or _3 codes are collected
            // for deletion; files in any other transform state are left in place.
            List<Long> fileIds = imageFileService.selectByFileIds(imageFileIds).stream()
                    .filter(imageFile -> Arrays.asList(TransformStatus._1.getCode(), TransformStatus._3.getCode()).contains(imageFile.getTransformStatus()))
                    .map(ImageFile::getId).collect(Collectors.toList());
            imageFileService.deleteImageFileByIds(fileIds);
        }
        images.forEach(image -> {
            // Batch counters follow the image's recognition state: images still unrecognised or in
            // recognition are taken off the batch total, finished ones (and status 3) off the
            // finished count. Images in any other state touch neither counter.
            if (Arrays.asList(RecStatusEnum.NOT_REC.getCode(), RecStatusEnum.IN_REC.getCode()).contains(image.getRecStatus())) {
                batchService.decrAndGetTotal(image.getCreateUserId(), image.getBatchNo());
            } else if (Arrays.asList(RecStatusEnum.FINISH_REC.getCode(), 3).contains(image.getRecStatus())) {
                batchService.decrAndGetFinish(image.getCreateUserId(), image.getBatchNo());
            }
        });
        List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());
        StopWatch stopWatch = new StopWatch("删除影像事务");
        stopWatch.start("删除重复复用");
        // Repeat and reuse checks run before the images and tickets are removed, while the rows
        // they look up still exist.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.DELETE, null);
        stopWatch.stop();
        // Tickets are read before deletion so handleSalesList still has them after
        // deleteBaseTicketByImageIds has removed them.
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        stopWatch.start("删除影像");
        boolean isSuccess = deleteImages(tenantId, imageIds);
        stopWatch.stop();
        stopWatch.start("删除单证");
        // A ticket delete count of zero still counts as success, since an image may have no
        // tickets; the overall result fails only if the image delete failed.
        boolean deleted = ticketService.deleteBaseTicketByImageIds(imageIds) >= 0 && isSuccess;
        stopWatch.stop();
        logger.info("删除耗时：{}", stopWatch.prettyPrint());
        // If deletion fails, no sales-list handling or recalculation message is sent.
        if (!deleted) {
            logger.error("删除影像和单证失败,imageIds:【{}】", imageIds);
            return false;
        }
        handleSalesList(tenantId, ticketList, OperateEnum.DELETE);
        //发送消息通知重算受影响的单据
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // Images without a bill code are skipped. Bill codes are not de-duplicated, so two images
        // on the same bill reset its level and send the recalculation message twice.
        billCodes.stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).forEach(billCode -> {
            onlyResetLevel(tenantId, billCode);
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "影像删除重算单据");
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueueCompare", paramMap, headers);
        });
        return true;
    }


    @Override
    public Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketDataIds, String ticketCode) {
        List<TicketEntity> entities = ticketService.selectTicketList(ticketDataIds, ticketCode);
        // No matching tickets gives an empty map, not null.
        if (ValidatorUtil.isEmpty(entities)) {
            logger.warn("没有找到可操作的数据ticketIds:【{}】", ticketDataIds);
            return new HashMap<>();
        }
        return dictionaryService.getDeleteTicketMap(tenantId, entities);
    }


    @Override
    public boolean updateRecogBillInfo(Long tenantId, String billCode) {
        Map<String, Object> bill = billService.selectBillMapByCode(tenantId, billCode, EntityMeta.CompareBaseBill.code());
        if (MapUtils.isEmpty(bill)) {
            return false;
        }
        List<Image> images = newImageService.selectImageByBillCode(tenantId, Arrays.asList(billCode), EntityMeta.CompareImage.code());
        // The bill is recalculated only once every image and then every ticket under it has
        // calculate status _1. Otherwise it returns false and the bill stays unchanged.
        long noFinishRecCount = images.stream().filter(image -> !CalculateStatus._1.getCode().equals(image.getCalculateStatus())).count();
        if (noFinishRecCount > 0) {
            logger.info("重算单据billCode:{}下的影像未完成计算", billCode);
            return false;
        }
        // Tickets are fetched by bill code from the compare ticket entity, so later counts cover
        // every ticket of the bill.
        RequestBuilder ticketRequestBuilder = new RequestBuilder().
                field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        List<Map<String, Object>> tickets = newTicketService.selectAllTicketMapByRequestBuilder(tenantId, ticketRequestBuilder, EntityMeta.CompareTicket.code());
        long noFinishCalculateTicket = tickets.stream().filter(ticket -> (!CalculateStatus._1.getCode().equals(MapUtils.getString(ticket, EntityMeta.Ticket.CALCULATE_STATUS.code())))).count();
        if (noFinishCalculateTicket > 0) {
            logger.info("重算单据billCode:{}下的单证未完成计算", billCode);
            return false;
        }
        JSONObject update = new JSONObject();
        update.put(EntityMeta.BaseBill.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        // The tenant code is read from the bill map and used both for the main-bill lookup and as
        // the message header.
        String tenantCode = MapUtils.getString(bill, EntityMeta.Ticket.TENANT_CODE.code());
        // The main-table bill and tickets are fetched once and shared by the counters and the
        // check rules.
        Tuple2<Map<String, Object>, List<Map<String, Object>>> mainBillInfo = mainBillInfo(tenantId, tenantCode, billCode);
        collectCount(BaseBill.fromOQSMap(bill), images, tickets, mainBillInfo, update);
        collectExceptionAndWarning(tickets, update);
        CheckParams checkParams = new CheckParams(bill);
        checkParams.put("mainBill", mainBillInfo._1);
        checkParams.put("mainTickets", mainBillInfo._2);
        checkParams.put("images", images);
        checkParams.put("tickets", tickets);
        // Check results are merged last, so their keys override any same-named values set by
        // collectCount or collectExceptionAndWarning.
        JSONObject billUpdate = checkBill(tenantCode, checkParams);
        update.putAll(billUpdate);

        // A fresh entity is built from the unchanged bill map and carries the new ticket,
        // exception and warning counts into collectReceiveStatus. billUpdate is expected to hold
        // both count keys; getLong gives null for a missing key.
        BaseBill billEntity = BaseBill.fromOQSMap(bill);
        //计算完成后更新更新收票状态
        billEntity.setTicketCount((long) tickets.size());
        billEntity.setExceptionCount(billUpdate.getLong(EntityMeta.BaseBill.EXCEPTION_COUNT.code()));
        billEntity.setWarningCount(billUpdate.getLong(EntityMeta.BaseBill.WARNING_COUNT.code()));
        collectReceiveStatus(billEntity, update);
        Long billId = MapUtils.getLong(bill, EntityMeta.BaseBill.ID.code());
        // All fields are written in one selective update keyed by the bill id.
        baseBillService.updateByBillIdSelective(billId, update);
        //实时推送单据异常信息
        JSONObject mqMessage = new JSONObject();
        // The websocket notice goes out only after the bill has been saved, so receivers read the
        // updated counts.
        mqMessage.put("noticeType", WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
        mqMessage.put("tenantId", tenantId);
        mqMessage.put("source", "单据计算完成");
        //可以拿到重算单据创建用户id的情况尽量传此参数
        Long createUserId = MapUtils.getLong(bill, EntityMeta.BaseBill.CREATE_USER_ID.code());
        mqMessage.put("createUserId", createUserId);
        mqMessage.put("billCode", billCode);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByTopicExchange("compareWebsocketNoticeQueue", mqMessage, headers);
        return true;
    }

    /**
     * 获取主表的单据和单证集合
     */
    private Tuple2<Map<String, Object>, List<Map<String, Object>>> mainBillInfo(Long tenantId, String tenantCode, String billCode) {
        // A missing scan config falls back to a default CompareScanConfig, so isBizOrder never
        // sees null.
        CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class)).orElse(new CompareScanConfig());
        // With biz orders enabled, the main data comes from the biz order service instead of the
        // main bill tables.
        if (compareScanConfig.isBizOrder()) {
            List<BizOrderV2VO> bizOrders = bizOrderService.batchQuery(tenantCode, Arrays.asList(billCode));
            if (CollectionUtils.isEmpty(bizOrders)) {
                // No biz order gives an empty map and an empty list, not null.
                return new Tuple2(new HashMap(), new ArrayList<>());
            }
            // Only the first returned biz order is used.
            BaseBillEntity baseBillEntity = bizOrderMapper.mapperBill(bizOrders.get(0));
            List<Ticket> bizTickets = Optional.ofNullable(bizOrderMapper.mapperInvoice(bizOrders.get(0).getRelatedInvoices())).orElse(new ArrayList<>());
            // Mapped invoices get the compare invoice ticket code and the bill's code so they
            // match the shape of main-table ticket maps.
            bizTickets.forEach(ticket -> {
                ticket.setTicketCode(EntityMeta.CompareTicketInvoice.code());
                ticket.setBillCode(baseBillEntity.getBillCode());
            });
            return new Tuple2(BeanUtils.convertJSON(baseBillEntity), bizTickets.stream().map(ticket->ticket.toOQSMap()).collect(Collectors.toList()));
        }
        // In the main-table path the bill map may be null if the bill does not exist; the tuple
        // passes it on as is.
        Map<String, Object> bill = billService.selectBillMapByCode(tenantId, billCode, EntityMeta.BaseBill.code());
        RequestBuilder ticketRequestBuilder = new RequestBuilder().
                field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        List<Map<String, Object>> tickets = newTicketService.selectAllTicketMapByRequestBuilder(tenantId, ticketRequestBuilder, EntityMeta.Ticket.code());
        return new Tuple2(bill, tickets);
    }


}
