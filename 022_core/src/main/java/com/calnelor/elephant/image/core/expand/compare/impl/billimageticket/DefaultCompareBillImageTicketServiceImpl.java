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
import java.util.Objects;
import com.calnelor.imagesaas.dict.BackType;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.ExtStatus;
import com.calnelor.elephant.image.core.expand.compare.excewarn.DefaultCompareBillExeptionWarnService;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.VerifyStatusEnum;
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
import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.consts.Constants;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.dict.YesNo;
import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.imagesaas.dict.ReceiveStatus;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import org.apache.commons.lang3.RegExUtils;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;
import java.util.UUID;
import java.util.Date;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import java.io.InputStream;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceSheetEnum;
import com.calnelor.elephant.image.core.business.application.compare.bill.event.CompareBillCommitEvent;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillSubmitCompareConfig;
import com.calnelor.imagesaas.dict.BackFlag;
import com.calnelor.imagesaas.dict.InvoiceSheet;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicket;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketInvoice;
import com.calnelor.imagesaas.metadata.EntityMeta.ConfigSettings;
import com.calnelor.imagesaas.metadata.EntityMeta.TicketInvoice;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.eq;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.in;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    /**
     * Compare-side bill service. It reads, inserts, updates, backs and deletes the compare bills;
     * mainBaseBillService below is the main-side counterpart that findAndCopyData and
     * findAndUpdateSelf copy from.
     */
    @Autowired
    protected CompareBaseBillService baseBillService;
    /**
     * Compare-side image service. It covers hook and unhook, deletion, level updates and URL
     * lookups; mainImageService is the main-side image source used when copying.
     */
    @Autowired
    protected CompareImageService imageService;
    /**
     * Compare-side ticket service used for almost every ticket read and write here.
     * compareTicketService below is of the same type and is used only to read the ticket compare
     * config.
     */
    @Autowired
    protected CompareTicketService ticketService;
    /**
     * Message sender for recalculation and websocket notices. Every send in this class puts a
     * tenantCode header next to the payload.
     */
    @Autowired
    protected MQUtils rabbitmqUtils;
    /**
     * Injected but not referenced by any method in this class; subclasses can reach it because it
     * is protected.
     */
    @Autowired
    protected EntityServiceExWrapper entityServiceEx;

    /**
     * Writes the bill-level and image-level return log rows in backBillInfoAndLog.
     */
    @Autowired
    protected ImageReturnService imageReturnService;

    /**
     * Sends the verification request in checkedVerify and checkedVerifyNew.
     */
    @Autowired
    protected VerifyUtils verifyUtils;

    /**
     * Reads per-tenant settings with a default: auto verify, reuse support and the
     * multipurpose-ticket flag.
     */
    @Autowired
    protected ConfigSettingsService configSettingsService;

    /**
     * Reads per-tenant dictionary items: repeat fields per ticket code, check content per invoice
     * type, and the default bill type.
     */
    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    /**
     * Resolves the "<ticket code>Detail" entity class and reads, counts and inserts ticket detail
     * rows.
     */
    @Autowired
    protected CompareTicketDetailService ticketDetailService;

    /**
     * Relation rows that tie tickets under one repeat tag; they are deleted and re-inserted
     * whenever repeat flags change.
     */
    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected OpenapiService openapiService;
    /**
     * Reuse rows that tie tickets under one reuse tag, kept in step with the is_reuse and
     * reuse_tag fields.
     */
    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected CompanyUtils companyUtils;

    /**
     * Uploads files and returns their URLs for saveImageLocal.
     */
    @Autowired
    protected FileService fileService;

    /**
     * Resolves a per-tenant implementation of a class, so checkCommit and the bill exception check
     * can be replaced per tenant.
     */
    @Autowired
    private BeanDispatcher beanDispatcher;
    /**
     * Supplies the distributed locks in insertOrUpdateBillRecogInfo, setTicketInfo,
     * findAndCopyData and findAndUpdateSelf.
     */
    @Autowired
    protected RedisUtils redisUtils;

    /**
     * Looks up organizations by tax number in getSysOrgIds.
     */
    @Autowired
    private OrgUtils orgUtils;
    /**
     * Starts the asynchronous verify task when auto verify is enabled after recognition.
     */
    @Autowired
    private TaskQueueService taskQueueService;

    /**
     * Runs the PDF verification, reads ticket type configs for getBillImageType, and performs bulk
     * ticket updates.
     */
    @Autowired
    private TicketFacade ticketFacade;

    /**
     * Image file records. It deletes the files of deleted images and counts files still being
     * transformed before commit.
     */
    @Autowired
    protected ImageFileService imageFileService;

    /**
     * Builds the per-entity id map returned by deleteTicketData.
     */
    @Autowired
    private DictionaryService dictionaryService;

    /**
     * Finds repeat tickets on the main and compare side for matchBill.
     */
    @Autowired
    private VerifyResultService verifyResultService;

    /**
     * Main-side image service; findAndCopyData copies a main image into a new compare image.
     */
    @Autowired
    protected ImageService mainImageService;

    /**
     * Main-side bill service; the main bill is copied to create the compare bill when none exists.
     */
    @Autowired
    protected BaseBillService mainBaseBillService;

    /**
     * Reads the JSON-typed dictionary configs: scan config, compare config and bill submit config.
     */
    @Autowired
    private ConfigService configService;

    /**
     * Publishes CompareBillCommitEvent once submitAudit has locked a bill.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Updates bill data status in submitAudit.
     */
    @Autowired
    private CompareBillFacade billFacade;

    /**
     * Main-side ticket service, used in submitAudit to read the balance amounts of the main bill's
     * invoices.
     */
    @Autowired
    private TicketService mainTicketService;

    /**
     * Generic entity access by entity code, used in newCheckTicket to load the image and bill that
     * feed the rule engine.
     */
    @Autowired
    private PlainEntityServiceWrapper plainEntityService;

    /**
     * Rule engine. It returns, per check type, a map from rule key to message.
     */
    @Autowired
    private CheckExecutor checkExecutor;

    @Autowired
    private CompareTicketService compareTicketService;

    /**
     * Maps a tenant id to the tenant code placed in message headers.
     */
    @Autowired
    private MultiOQSUtil multiOQSUtil;

    /**
     * Map-based image service that takes an entity code; it serves the recalculation and level
     * checks.
     */
    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;
    /**
     * Map-based ticket service that takes an entity code; it serves recalculation queries and the
     * bulk is_exist_sheet update.
     */
    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;
    /**
     * Reads a bill as a map by code and entity code in updateRecogBillInfo and mainBillInfo.
     */
    @Autowired
    private BillService billService;

    /**
     * Queries business orders when the scan config runs in biz-order mode.
     */
    @Autowired
    private BizOrderService bizOrderService;

    /**
     * Converts a business order and its related invoices to bill and ticket objects.
     */
    @Autowired
    private BizOrderMapper bizOrderMapper;

    /**
     * Per-user batch counters, decremented when images are deleted.
     */
    @Autowired
    private BatchService batchService;

    /**
     * Built with getClass(), so a subclass logs under its own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Deletes the images and tickets of the given bills and then the bills themselves;
     * isPrePayment is not read here.
     */
    @Override
    public boolean deleteBillData(Long tenantId, List<String> billCodes, boolean isPrePayment) {
        // Image ids are looked up by bill code before the bill rows are deleted.
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);
        boolean result = deleteImageAndTicketByImageIds(tenantId, imageIds);
        // deleteListBillData is evaluated first, so the bills are deleted even when image deletion
        // reported failure. The result is true only when both succeeded and at least one bill row
        // was removed.
        result = baseBillService.deleteListBillData(tenantId, billCodes) > 0 && result;
        return result;
    }

    @Override
    public boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds) {
        // An empty or missing id list counts as success, and nothing is touched.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return true;
        }
        List<ImageEntity> images = imageService.selectImages(tenantId, imageIds);
        // Several images can share one file, so the file ids are de-duplicated; images without a
        // file id are skipped.
        List<Long> imageFileIds = images.stream().filter(image -> ValidatorUtil.isNotEmpty(image.getFileId())).map(ImageEntity::getFileId).distinct().collect(Collectors.toList());
        if (ValidatorUtil.isNotEmpty(imageFileIds)) {
            // Of the shared image files, only those with transform status _1 or _3 are deleted;
            // files in any other transform status are kept.
            List<Long> fileIds = imageFileService.selectByFileIds(imageFileIds).stream()
                    .filter(imageFile -> Arrays.asList(TransformStatus._1.getCode(), TransformStatus._3.getCode()).contains(imageFile.getTransformStatus()))
                    .map(ImageFile::getId).collect(Collectors.toList());
            imageFileService.deleteImageFileByIds(fileIds);
        }
        // Batch counters are corrected per image for that image's creator and batch. Not yet
        // recognized or in recognition lowers the batch total, finished (or rec status 3) lowers
        // the finished count, and any other status changes neither.
        images.forEach(image -> {
            if (Arrays.asList(RecStatusEnum.NOT_REC.getCode(), RecStatusEnum.IN_REC.getCode()).contains(image.getRecStatus())) {
                batchService.decrAndGetTotal(image.getCreateUserId(), image.getBatchNo());
            } else if (Arrays.asList(RecStatusEnum.FINISH_REC.getCode(), 3).contains(image.getRecStatus())) {
                batchService.decrAndGetFinish(image.getCreateUserId(), image.getBatchNo());
            }
        });
        // Bill codes are captured before deletion so the affected bills can be recalculated
        // afterwards. The list is not de-duplicated: a bill with three deleted images is reset and
        // messaged three times.
        List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());
        StopWatch stopWatch = new StopWatch("删除影像事务");
        stopWatch.start("删除重复复用");
        // Repeat and reuse groups are unwound with DELETE before the rows go away, because
        // checkTicketRepeatAndReuse finds the tickets through these image ids.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.DELETE, null);
        stopWatch.stop();
        // Tickets of the tenant are read before deletion: only these are deleted below, and
        // handleSalesList still has them after deleteBaseTicketByIds has removed them.
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        stopWatch.start("删除影像");
        // Image deletion runs before ticket deletion, and the ticket deletion below runs even if
        // this step fails.
        boolean isSuccess = deleteImages(tenantId, imageIds);
        stopWatch.stop();
        stopWatch.start("删除单证");
        // Any non-negative ticket delete count is accepted, so the overall success depends on the
        // image deletion result.
        boolean deleted = ticketService.deleteBaseTicketByIds(ticketList.stream().map(TicketEntity::getId).collect(Collectors.toList())) >= 0 && isSuccess;
        stopWatch.stop();
        logger.info("删除耗时：{}", stopWatch.prettyPrint());
        // On failure the method returns before the sales-list rechecks, level reset and bill
        // recalculation messages.
        if (!deleted) {
            logger.error("删除影像和单证失败,imageIds:【{}】", imageIds);
            return false;
        }
        // Uses the ticket rows read before deletion, so linked invoices and sales lists of the
        // deleted tickets are asked to recheck.
        handleSalesList(tenantId, ticketList, OperateEnum.DELETE);
        //发送消息通知重算受影响的单据
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // Bills still hook other images, so for each non-empty bill code the image hierarchy is
        // recomputed now. A recalculation message follows, since updateRecogBillInfo is not called
        // here directly.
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


    /**
     * Returns an empty map when no ticket matches the ids and code; otherwise the dictionary
     * service groups the found tickets into the map it returns.
     */
    @Override
    public Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketDataIds, String ticketCode) {
        List<TicketEntity> entities = ticketService.selectTicketList(ticketDataIds, ticketCode);
        if (ValidatorUtil.isEmpty(entities)) {
            logger.warn("没有找到可操作的数据ticketIds:【{}】", ticketDataIds);
            return new HashMap<>();
        }
        return dictionaryService.getDeleteTicketMap(tenantId, entities);
    }


    /**
     * Recomputes a compare bill's aggregate fields and rule results, but only once all its images
     * and tickets have finished calculation. Returns false when the bill is missing or work is
     * still pending, and true after the update and websocket notice.
     */
    @Override
    public boolean updateRecogBillInfo(Long tenantId, String billCode) {
        // The bill is read as a map from the CompareBaseBill entity, so the rule engine sees every
        // stored field.
        Map<String, Object> bill = billService.selectBillMapByCode(tenantId, billCode, EntityMeta.CompareBaseBill.code());
        if (MapUtils.isEmpty(bill)) {
            return false;
        }
        List<Image> images = newImageService.selectImageByBillCode(tenantId, Arrays.asList(billCode), EntityMeta.CompareImage.code());
        // Any image whose calculate status is not _1 stops the run. For example, three images with
        // one still at another status give a count of 1, and the method returns false without
        // writing.
        long noFinishRecCount = images.stream().filter(image -> !CalculateStatus._1.getCode().equals(image.getCalculateStatus())).count();
        if (noFinishRecCount > 0) {
            logger.info("重算单据billCode:{}下的影像未完成计算", billCode);
            return false;
        }
        RequestBuilder ticketRequestBuilder = new RequestBuilder().
                field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        // The tickets are read from the CompareTicket entity by bill code, and the same rule
        // applies: a single unfinished ticket stops the run.
        List<Map<String, Object>> tickets = newTicketService.selectAllTicketMapByRequestBuilder(tenantId, ticketRequestBuilder, EntityMeta.CompareTicket.code());
        long noFinishCalculateTicket = tickets.stream().filter(ticket -> (!CalculateStatus._1.getCode().equals(MapUtils.getString(ticket, EntityMeta.Ticket.CALCULATE_STATUS.code())))).count();
        if (noFinishCalculateTicket > 0) {
            logger.info("重算单据billCode:{}下的单证未完成计算", billCode);
            return false;
        }
        // Every key put into update, from the counts, amounts and rule results below, is written
        // to the bill in one selective update.
        JSONObject update = new JSONObject();
        update.put(EntityMeta.BaseBill.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        // The tenant code comes from the bill map. It selects the tenant's rules in checkBill and
        // tags the websocket message header.
        String tenantCode = MapUtils.getString(bill, EntityMeta.Ticket.TENANT_CODE.code());
        // Main-side bill and tickets, used for the cooperative amounts in collectCount and handed
        // to the rule engine.
        Tuple2<Map<String, Object>, List<Map<String, Object>>> mainBillInfo = mainBillInfo(tenantId, tenantCode, billCode);
        collectCount(BaseBill.fromOQSMap(bill), images, tickets, mainBillInfo, update);
        collectExceptionAndWarning(tickets, update);
        // CheckParams wraps the bill map and adds the keys "mainBill", "mainTickets", "images" and
        // "tickets". checkBill itself reads "tickets" to count exceptions and warnings.
        CheckParams checkParams = new CheckParams(bill);
        checkParams.put("mainBill", mainBillInfo._1);
        checkParams.put("mainTickets", mainBillInfo._2);
        checkParams.put("images", images);
        checkParams.put("tickets", tickets);
        JSONObject billUpdate = checkBill(tenantCode, checkParams);
        // Rule results overwrite any same-named keys already in update, including the counts and
        // is_exception and is_warning flags.
        update.putAll(billUpdate);

        // A fresh BaseBill is built from the stored map, and its counts are replaced with the
        // values just computed so collectReceiveStatus judges the new state instead of the stored
        // one.
        BaseBill billEntity = BaseBill.fromOQSMap(bill);
        //计算完成后更新更新收票状态
        billEntity.setTicketCount((long) tickets.size());
        // checkBill always puts both counts, so these reads are never missing.
        billEntity.setExceptionCount(billUpdate.getLong(EntityMeta.BaseBill.EXCEPTION_COUNT.code()));
        billEntity.setWarningCount(billUpdate.getLong(EntityMeta.BaseBill.WARNING_COUNT.code()));
        collectReceiveStatus(billEntity, update);
        Long billId = MapUtils.getLong(bill, EntityMeta.BaseBill.ID.code());
        baseBillService.updateByBillIdSelective(billId, update);
        //实时推送单据异常信息
        JSONObject mqMessage = new JSONObject();
        // The notice is sent through the topic exchange, unlike the recalculation messages, which
        // use the direct exchange.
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
        // A missing scan config falls back to a default CompareScanConfig, so isBizOrder then uses
        // that object's default.
        CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class)).orElse(new CompareScanConfig());
        // In biz-order mode the main side comes from the business order service instead of the
        // bill table; only the first order returned for the bill code is used.
        if (compareScanConfig.isBizOrder()) {
            List<BizOrderV2VO> bizOrders = bizOrderService.batchQuery(tenantCode, Arrays.asList(billCode));
            // No order means an empty main bill and no main tickets, so every cooperative amount
            // in collectCount comes out as zero.
            if (CollectionUtils.isEmpty(bizOrders)) {
                return new Tuple2(new HashMap(), new ArrayList<>());
            }
            BaseBillEntity baseBillEntity = bizOrderMapper.mapperBill(bizOrders.get(0));
            // The order's related invoices become tickets stamped with the CompareTicketInvoice
            // code and the bill's code; a null mapping result is treated as no invoices.
            List<Ticket> bizTickets = Optional.ofNullable(bizOrderMapper.mapperInvoice(bizOrders.get(0).getRelatedInvoices())).orElse(new ArrayList<>());
            bizTickets.forEach(ticket -> {
                ticket.setTicketCode(EntityMeta.CompareTicketInvoice.code());
                ticket.setBillCode(baseBillEntity.getBillCode());
            });
            // Both sources are returned as field maps so that callers and rules treat them alike.
            return new Tuple2(BeanUtils.convertJSON(baseBillEntity), bizTickets.stream().map(ticket->ticket.toOQSMap()).collect(Collectors.toList()));
        }
        // Otherwise the main bill comes from the BaseBill entity and its tickets from the Ticket
        // entity, both by bill code.
        Map<String, Object> bill = billService.selectBillMapByCode(tenantId, billCode, EntityMeta.BaseBill.code());
        RequestBuilder ticketRequestBuilder = new RequestBuilder().
                field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        List<Map<String, Object>> tickets = newTicketService.selectAllTicketMapByRequestBuilder(tenantId, ticketRequestBuilder, EntityMeta.Ticket.code());
        return new Tuple2(bill, tickets);
    }

    /**
     * Writes image and ticket counts, new and changed flags, and six tax-inclusive or tax amounts
     * (own and cooperative) into jsonObject. Each amount uses the same filtering, de-duplication
     * and rounding.
     */
    private void collectCount(BaseBill bill, List<Image> images, List<Map<String, Object>> tickets,
                              Tuple2<Map<String, Object>, List<Map<String, Object>>> mainBillInfo, JSONObject jsonObject) {
        //影像数
        jsonObject.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), images.size());
        //票据数
        jsonObject.put(EntityMeta.BaseBill.TICKET_COUNT.code(), tickets.size());
        //电票数
        long electricCount = tickets.stream().filter(t -> Constants.ELECTRIC_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code()))).count();
        // Electric count is the number of tickets whose invoice type is in
        // Constants.ELECTRIC_INVOICE_TYPE.
        jsonObject.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), electricCount);
        //纸票数 = 票据数-电票数
        long paperCount = tickets.size() - electricCount;
        // Every non-electric ticket counts as paper, including tickets with no invoice type. For
        // example, 5 tickets of which 2 are electric give a paper count of 3.
        jsonObject.put(EntityMeta.BaseBill.PAPER_COUNT.code(), paperCount);
        //是否有新增
        String isAdd = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.IS_ADD.code()))).count() > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        // Set to yes when at least one ticket has IS_ADD yes, otherwise no; is_change below
        // follows the same rule.
        jsonObject.put(EntityMeta.BaseBill.IS_ADD.code(), isAdd);
        //是否有变更
        String isChange = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.IS_CHANGE.code()))).count() > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        jsonObject.put(EntityMeta.BaseBill.IS_CHANGE.code(), isChange);
        //配置信息获取，若没有配置则new一个对象
        CompareConfig compareConfig = Optional.ofNullable(configService.selectDictObj(bill.getTenantId(), DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class)).orElse(new CompareConfig());

        //普票总金额
        BigDecimal normalAmountWithTax = tickets.stream()
                                                .filter(t -> Constants.NORMAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                //根据发票代码+发票编号去重，防止存在重复的票据
                                                .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                .values()
                                                .stream()
                                                .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Normal-invoice total. The steps are: keep normal types with a parseable amount; drop
        // void (_2) unless includeVoid; unless includeRed, drop red statuses (_3, _5) and negative
        // amounts; de-duplicate on "code_no", keeping the first; round each amount to 2 places
        // HALF_UP; then sum. Two tickets missing both code and number share the key "_" and count
        // once.
        jsonObject.put(EntityMeta.BaseBill.NORMAL_AMOUNT_WITH_TAX.code(), normalAmountWithTax);
        //专票总金额
        BigDecimal specialAmountWithTax = tickets.stream()
                                                 .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                 .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                 .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                 .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                 //根据发票代码+发票编号去重，防止存在重复的票据
                                                 .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                 .values()
                                                 .stream()
                                                 .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                 .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Special-invoice total, with the same filters, de-duplication and rounding as the normal
        // total but for types in Constants.SPECIAL_INVOICE_TYPE.
        jsonObject.put(EntityMeta.BaseBill.SPECIAL_AMOUNT_WITH_TAX.code(), specialAmountWithTax);
        //专票总税额
        BigDecimal specialTaxAmount = tickets.stream()
                                             .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                             .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())))
                                             .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                             .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                             //根据发票代码+发票编号去重，防止存在重复的票据
                                             .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                             .values()
                                             .stream()
                                             .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                             .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Sums the tax amount instead of the tax-inclusive amount and requires the tax amount to
        // be parseable. The sign check for red invoices still reads AMOUNT_WITH_TAX, so a negative
        // tax-inclusive amount drops the ticket.
        jsonObject.put(EntityMeta.BaseBill.SPECIAL_TAX_AMOUNT.code(), specialTaxAmount);

        //协作金额
        List<Map<String, Object>> mainTickets = mainBillInfo._2;
        //协作票据普票总金额
        BigDecimal coopNormalAmountWithTax = mainTickets.stream()
                                                        .filter(t -> Constants.NORMAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                        .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                        .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                        .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                        //根据发票代码+发票编号去重，防止存在重复的票据
                                                        .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                        .values()
                                                        .stream()
                                                        .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Cooperative totals apply the same rules to the main-side tickets from mainBillInfo; in
        // biz-order mode these are the order's related invoices.
        jsonObject.put(EntityMeta.BaseBill.COOP_NORMAL_AMOUNT_WITH_TAX.code(), coopNormalAmountWithTax);
        //协作票据专票总金额
        BigDecimal coopSpecialAmountWithTax = mainTickets.stream()
                                                         .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                         .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                         .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                         .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                         //根据发票代码+发票编号去重，防止存在重复的票据
                                                         .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                         .values()
                                                         .stream()
                                                         .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                         .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Cooperative special-invoice total, computed from the main-side tickets.
        jsonObject.put(EntityMeta.BaseBill.COOP_SPECIAL_AMOUNT_WITH_TAX.code(), coopSpecialAmountWithTax);
        //协作票据专票总税额
        BigDecimal coopSpecialTaxAmount = mainTickets.stream()
                                                     .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                     .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())))
                                                     .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                     .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                     //根据发票代码+发票编号去重，防止存在重复的票据
                                                     .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                     .values()
                                                     .stream()
                                                     .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                     .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Cooperative special tax total. As above, it requires a parseable tax amount but checks
        // the sign on the tax-inclusive amount.
        jsonObject.put(EntityMeta.BaseBill.COOP_SPECIAL_TAX_AMOUNT.code(), coopSpecialTaxAmount);
    }

    /**
     * Builds the bill's exception and warning key lists as the union of the keys on flagged
     * tickets.
     */
    private void collectExceptionAndWarning(List<Map<String, Object>> tickets, JSONObject jsonObject) {
        // Without tickets both fields are written as empty strings, which clears keys stored by an
        // earlier run.
        if (tickets.size() <= 0) {
            jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), "");
            jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), "");
            return;
        }
        //异常集合
        Set<String> exceptionKeys = tickets.stream()
                                           .filter(t -> YesNo._1.getCode().equals(t.get(EntityMeta.Ticket.EXCEPTION_STATUS.code())))
                                           .filter(t -> ValidatorUtil.isNotEmpty(t.get(EntityMeta.Ticket.EXCEPTION_KEY.code())))
                                           .map(t -> t.get(EntityMeta.Ticket.EXCEPTION_KEY.code()).toString().split(","))
                                           .collect(HashSet::new, (set, arr) -> set.addAll(Arrays.asList(arr)), AbstractCollection::addAll);
        //警告集合
        Set<String> warningKeys = tickets.stream()
                                         .filter(t -> YesNo._1.getCode().equals(t.get(EntityMeta.Ticket.WARNING_STATUS.code())))
                                         .filter(t -> ValidatorUtil.isNotEmpty(t.get(EntityMeta.Ticket.WARNING_KEY.code())))
                                         .map(t -> t.get(EntityMeta.Ticket.WARNING_KEY.code()).toString().split(","))
                                         .collect(HashSet::new, (set, arr) -> set.addAll(Arrays.asList(arr)), AbstractCollection::addAll);
        // Each flagged ticket's keys are split on commas and merged into a set: "a,b" and "b,c"
        // give a, b and c once each. The order of the joined string follows HashSet iteration, not
        // ticket order.
        jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), org.springframework.util.StringUtils.collectionToCommaDelimitedString(exceptionKeys));
        jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), org.springframework.util.StringUtils.collectionToCommaDelimitedString(warningKeys));
    }


    //组票生成规则检验
    @Override
    public JSONObject checkBill(String tenantCode, CheckParams checkParams) {
        // Runs the tenant's COMPARE_BILL rules. The result maps each check type code to a map from
        // rule key to message.
        Map<String, Map<String, String>> checkResult = checkExecutor.check(tenantCode, CheckCategory.COMPARE_BILL.getCode(), checkParams);
        //组装更新参数
        JSONObject update = new JSONObject();
        // Each type writes "<type>_key" (comma-joined rule keys) and "<type>_detail" (the map as
        // JSON). Only types known to CheckTypeEnum also set the info fields.
        checkResult.forEach((type, typeResult) -> {
            update.put(type + "_key", org.springframework.util.StringUtils.collectionToCommaDelimitedString(typeResult.keySet()));
            update.put(type + "_detail", JSON.toJSONString(typeResult));
            CheckTypeEnum checkTypeEnum = CheckTypeEnum.fromCode(type);
            if (checkTypeEnum == null) return;
            // Messages are joined with ";". An empty result writes an empty info, which clears a
            // previous message.
            String info = typeResult.isEmpty() ? "" : String.join(";", typeResult.values());
            switch (checkTypeEnum) {
                case EXCEPTION:
                    update.put(EntityMeta.BaseBill.EXCEPTION_INFO.code(), info);
                    break;
                case WARNING:
                    update.put(EntityMeta.BaseBill.WARNING_INFO.code(), info);
                    break;
                default:
            }
        });
        //是否有异常 = 票据存在异常或者组票异常信息不为空 ? Yes : No
        List<Map<String, Object>> tickets = (List<Map<String, Object>>) checkParams.get("tickets");
        // Exception count is the number of exception tickets plus one when the bill-level rules
        // produced an exception message. For example, 2 flagged tickets plus a bill rule hit give
        // 3 and is_exception yes.
        long exceptionCount = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.EXCEPTION_STATUS.code()))).count();
        if (StringUtils.isNotBlank(update.getString(EntityMeta.BaseBill.EXCEPTION_INFO.code()))) {
            exceptionCount++;
        }
        update.put(EntityMeta.BaseBill.EXCEPTION_COUNT.code(), exceptionCount);
        String isException = exceptionCount > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        update.put(EntityMeta.BaseBill.IS_EXCEPTION.code(), isException);
        //是否有警告 = 票据存在警告或者组票警告信息不为空 ? Yes : No
        long warningCount = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.WARNING_STATUS.code()))).count();
        // Warnings follow the same rule: flagged tickets plus one for a non-blank bill-level
        // warning message.
        if (StringUtils.isNotBlank(update.getString(EntityMeta.BaseBill.WARNING_INFO.code()))) {
            warningCount++;
        }
        update.put(EntityMeta.BaseBill.WARNING_COUNT.code(), warningCount);
        String isWarning = warningCount > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        update.put(EntityMeta.BaseBill.IS_WARNING.code(), isWarning);
        return update;
    }


    /**
     * Derives the receive status from the counts set on billEntity; the status is written only
     * when a branch below puts it.
     */
    private void collectReceiveStatus(BaseBill billEntity, JSONObject jsonObject) {
        // 接收状态为3、4、5时不再重新计算
        if (Arrays.asList(ReceiveStatus._3.getCode(),ReceiveStatus._4.getCode(), ReceiveStatus._5.getCode()).contains(billEntity.getReceiveStatus())){
            return;
        }

        // 无单证
        if (billEntity.getTicketCount() != null && billEntity.getTicketCount() == 0){
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._1.getCode());
            return;
        }

        // 存在异常单证
        if (billEntity.getExceptionCount() != null && billEntity.getExceptionCount() > 0){
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._2.getCode());
            return;
        }

        // 存在预警单证
        if (billEntity.getWarningCount() != null && billEntity.getWarningCount() > 0){
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._2.getCode());
            return;
        }

        // 扫描配置
        CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(
                billEntity.getTenantId(),
                DictEnum.COMPARE_SCAN_CONFIG.getCode(),
                CompareScanConfig.class)
        ).orElse(new CompareScanConfig());

        // 业务订单模式
        if (compareScanConfig.isBizOrder()){
            // In biz-order mode a bill without exceptions or warnings goes straight to _3.
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._3.getCode());
            return;
        }

        // 单证对比配置
        Map<String, TicketCompareConfig> ticketCompareConfigMap = compareTicketService.queryTicketCompareConfig(billEntity.getTenantId());
        // Without a ticket compare config the status is left unchanged.
        if (MapUtils.isEmpty(ticketCompareConfigMap)){
            return;
        }

        // One condition (tenant, bill code, invoice type in the configured types) is counted
        // against both the main Ticket entity and the CompareTicket entity.
        ConditionQueryRequest countRequest = new RequestBuilder()
                .field(EntityMeta.CompareTicket.TENANT_ID.code(), ConditionOp.eq, billEntity.getTenantId())
                .field(EntityMeta.CompareTicket.BILL_CODE.code(), ConditionOp.eq, billEntity.getBillCode())
                .field(EntityMeta.CompareTicket.INVOICE_TYPE.code(), ConditionOp.in, ticketCompareConfigMap.keySet())
                .build();
        int mainCount = ticketService.countByCondition(EntityMeta.Ticket.code(), countRequest);
        int compareCount = ticketService.countByCondition(EntityMeta.CompareTicket.code(), countRequest);
        // Equal counts give _3; any difference gives _2. For example, 4 configured-type main
        // tickets against 3 compare tickets stay at _2.
        if (mainCount == compareCount){
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._3.getCode());
            return;
        }

        jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._2.getCode());
    }

    /**
     * Saves each recognized ticket of an image, then for each one: stores its details, runs PDF
     * verification, optionally starts auto verify, queues a rule check, and tries to match and
     * submit bills.
     */
    @Override
    public void insertOrUpdateRecogInfo(TicketRecogBean recogBean) {
        boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());
        // For multi-ticket images the parent record is inserted first, before the per-ticket
        // saves.
        if (isMore) {
            ticketService.insertTicketManyData(recogBean);
        }
        // Without recognition results one placeholder with the attachment entity code is used, so
        // the image still gets one attachment ticket saved.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            Map<String,Object> map = Maps.newHashMap();
            map.put("entityCode",EntityMeta.CompareTicketAttachment.code());
            recogBean.setRecogList(Arrays.asList(map));
        }
        // The entity code of each item decides the target ticket entity and defaults to the
        // attachment entity.
        recogBean.getRecogList().stream().forEach(r -> {
            String entityCode = EntityMeta.CompareTicketAttachment.code();
            if (r.get("entityCode") != null) {
                entityCode = r.get("entityCode").toString();
            }
            // 识别的单证保存
            Long ticketId = saveTicketData(r, entityCode, recogBean);
            // A null id skips this item only; the return leaves the lambda, not the method.
            if (null == ticketId) {
                return;
            }

            // The saved row is re-read so that later steps see its stored fields, including id and
            // ticket_code.
            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);

            //保存单证明细
            saveTicketDetail(r, entityMap, recogBean);

            ticketFacade.pdfVerify(entityMap);

            //配置开启时自动发起验真
            boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
            // Auto verify (setting ticket_auto_send_verify, default false) is started per ticket.
            // A failure is logged and does not stop the message or the post handling for this
            // ticket.
            if (isSupport) {
                final ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder().tenantId(recogBean.getTenantId())
                        .ticketMap(entityMap)
                        .userId(recogBean.getScanUserId())
                        .userName(recogBean.getScanUserName())
                        .build());
                try {
                    taskQueueService.initiate(TaskTypeEnum.COMPARE_VERIFY, context);
                } catch (Exception e) {
                    logger.error("发起验真失败", e);
                }
            }
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("ticketId", ticketId);
            paramMap.put("ticketCode", entityCode);
            paramMap.put("source", "识别结果保存计算单证");
            paramMap.put("sourceType", "1");
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(recogBean.getTenantId()));
            // Asks for this ticket's exception and warning check through the queue, so the result
            // arrives asynchronously. postHandle then tries to match the ticket to bills.
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);

            //执行后置动作
            postHandle(recogBean.getTenantId(), recogBean.getScanUserId(), recogBean.getScanUserName(), entityCode, entityMap);
        });
    }

    /**
     * 保存识别出的单证数据
     *
     * @param ticketInfo 票信息
     * @param ticketCode 单证代码
     * @param recogBean 识别结果
     * @return java.lang.Long 单证ID
     */
    private Long saveTicketData(Map<String, Object> ticketInfo, String ticketCode, TicketRecogBean recogBean) {
        // An existing recogJson map is modified in place; scan_time is set to the current time on
        // every save.
        JSONObject recogJson = ticketInfo.get("recogJson") != null ? (JSONObject) ticketInfo.get("recogJson") : new JSONObject();
        recogJson.put("scan_time", System.currentTimeMillis());
        // 置入发票类型
        if (ValidatorUtil.isEmpty(recogJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            // When no invoice type was recognized, "compare" is removed from the ticket code, the
            // result is passed through NameUtils.firstLowerName, and the InvoiceTypeEnum looked up
            // from it supplies the type; no match leaves the type empty.
            String mainTicketCode = NameUtils.firstLowerName(RegExUtils.replaceAll(ticketCode, "compare", ""));
            InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(mainTicketCode);
            if (null != invoiceTypeEnum) {
                recogJson.put(EntityMeta.Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
            }
        }
        Long ticketId = null;

        boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());
        //检查重复单证数据
        String configField = configDictionaryService.selectItem(recogBean.getTenantId(),
                "ticket_repeat_field", ticketCode);
        // The tenant's repeat fields for this ticket code decide whether an earlier record of the
        // same ticket exists on this image. The first match's id is reused so the save becomes an
        // update.
        List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode, recogBean.getImageId(), recogBean.getTenantId(),
                recogJson, configField,isMore);
        if (!CollectionUtils.isEmpty(itemList)) {
            // The row's id is read with toString and parsed as a Long.
            ticketId = Long.valueOf(itemList.get(0).get("id").toString());
        }

        Map<String, Object> entityMap = Maps.newHashMap();
        // For an existing ticket the stored row is loaded first, and the recognized values then
        // overwrite matching keys.
        if (null != ticketId && ticketId > 0) {
            // 查询已有单证
            entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        }
        if (null != recogJson && recogJson.size() > 0) {
            entityMap.putAll(recogJson);
        }

        // Called before the save; handleTicketAddFlag acts only when ticketId is still null, that
        // is, for a new ticket.
        handleTicketAddFlag(entityMap, ticketCode, ticketId, recogBean);
        // 新建或更新单证
        ticketId = ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);

        // Returns what addTicketByCode returned; a null result makes the caller skip the item.
        return ticketId;
    }

    /**
     * Desc: 保存单证明细
     *
     * @param ticketInfo 识别出的单证信息
     * @param entityMap 已保存的单证
     * @param recogBean 识别结果
     * @return void
     **/
    protected void saveTicketDetail(Map<String, Object> ticketInfo, Map<String, Object> entityMap, TicketRecogBean recogBean) {
        // Without an "items" array there is nothing to store.
        if (ticketInfo.get("items") == null) {
            return;
        }
        JSONArray jsonArray = (JSONArray) ticketInfo.get("items");
        if (null == entityMap) {
            return;
        }
        // Detail rows live in the entity "<ticket_code>Detail". A ticket code without such an
        // entity class stores no details.
        String detailCode = entityMap.get("ticket_code").toString() + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null == entityClass) {
            return;
        }

        /**
         * 规则：
         *  1.如果detail表已经存在数据，则不作处理
         *  2.没有数据，则插入
         */
        Long subTicketId = Long.valueOf(entityMap.get("id").toString());
        Integer countDetail = ticketDetailService.countTicketDetail(entityClass, subTicketId);
        if (countDetail > 0) {
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Null or empty elements are skipped. Each row is stamped with the parent ticket id,
            // the current time and the scanning user before insertion, and this modifies the
            // objects in the array.
            if (null == jsonObject || jsonObject.size() <= 0) {
                continue;
            }
            jsonObject.put("ticket_id", subTicketId);
            jsonObject.put("create_time", System.currentTimeMillis());
            jsonObject.put("create_user_id", recogBean.getScanUserId());
            jsonObject.put("create_user_name", recogBean.getScanUserName());
            ticketDetailService.insertTicketDetail(entityClass, jsonObject);
        }
    }

    /**
     * Decides the verification status of one ticket and, when possible, sends the request. It only
     * returns the fields to update and never writes them; checkedVerifyNew is the variant that
     * persists.
     */
    @Override
    public Map<String, Object> checkedVerify(Long tenantId, String ticketCode, Map<String, Object> entityMap, Long userId, String userName) {
        Map<String, Object> updateMap = Maps.newHashMap();
        // Every returned map carries check_task_id, reset to empty unless a response supplies a
        // result.
        updateMap.put("check_task_id", "");
        if (null == entityMap) {
            return updateMap;
        }
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        // Check content items are keyed by item code; when codes repeat, the first item wins.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        // No invoice type, no dictionary item for the type, or an item that disallows verification
        // all end with NOT_CHECK and the same remark.
        if (ValidatorUtil.isEmpty(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
            updateMap.put("check_remark", "当前单证类型不支持验真.");
            return updateMap;
        }
        String newTicketCode = entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString();
        if (null == dictionaryMap || dictionaryMap.get(newTicketCode) == null) {
            updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
            updateMap.put("check_remark", "当前单证类型不支持验真.");
            return updateMap;
        }
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckVerify()) {
            updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
            updateMap.put("check_remark", "当前单证类型不支持验真.");
            return updateMap;
        }
        // Verification fields are picked from the ticket as configured. An empty selection ends
        // with DEFAULT status, not a failure.
        JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
        if (null == verifyJson || verifyJson.size() == 0) {
            updateMap.put("check_status", CheckStatusEnum.DEFAULT.getCode());
            updateMap.put("check_remark", "当前单证类型验真字段未配置.");
            return updateMap;
        }

        String response = verifyUtils.sendCompareVerifyRequest(tenantId, JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        // An empty response is treated as the service not answering and gives FAILED.
        if (StringHelp.safeIsEmpty(response)) {
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
            return updateMap;
        }
        JSONObject jsonObject = JSONObject.parseObject(response);
        if (null != jsonObject && jsonObject.getString("code") != null) {
            // Only a response code equal to that constant gives CHECKING; any other code gives
            // FAILED. The result and message are copied when present, and the requester and
            // request time are recorded only when a code is present.
            if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                updateMap.put("check_status", CheckStatusEnum.CHECKING.getCode());
            } else {
                updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            }
            if (jsonObject.get("result") != null) {
                updateMap.put("check_task_id", jsonObject.getString("result"));
            }
            if (jsonObject.get("message") != null) {
                updateMap.put("check_remark", jsonObject.getString("message"));
            }
            updateMap.put("check_user_id", userId);
            updateMap.put("check_user_name", userName);
            updateMap.put("check_request_time", System.currentTimeMillis());
        } else {
            // A response without a code gives FAILED, with the raw response in the remark.
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败：" + response);
        }
        return updateMap;
    }


    /**
     * Creates or updates the compare bill named in the recognition info under a per-bill lock, and
     * returns the bill id. Null is returned when processing throws.
     */
    @Override
    public Long insertOrUpdateBillRecogInfo(BillRecogBean billRecogBean) {
        String billCode = null;
        // A bill code is required; the assignment inside the condition captures it for the rest of
        // the method.
        if (null == billRecogBean || ValidatorUtil.isEmpty(billRecogBean.getRecogInfo())
                || ValidatorUtil.isEmpty(billCode = billRecogBean.getRecogInfo().getString("bill_code"))) {
            throw new ElephantException("单据号不能为空");
        }
        String billTypeCode = billRecogBean.getBillTypeCode();
        // Bill type fallback order: the requested type, then the tenant's default_bill_type, then
        // CompareSalesBill when still empty or equal to the generic CompareBaseBill code.
        if (ValidatorUtil.isEmpty(billTypeCode)) {
            // 默认使用配置
            billTypeCode = configDictionaryService.select(
                    billRecogBean.getTenantId(),
                    "default_bill_type");
        }
        // 比对单据
        if (ValidatorUtil.isEmpty(billTypeCode) || EntityMeta.CompareBaseBill.code().equals(billTypeCode)) {
            billTypeCode = EntityMeta.CompareSalesBill.code();
        }

        // The lock is per tenant and bill code, so concurrent recognitions of one bill cannot both
        // create it.
        String lockKey = String.format("image:bill_recog_%s_%s",
                billRecogBean.getTenantId(), billCode);
        boolean getLock = false;

        try {
            // When the lock is not acquired the method calls itself again and returns that call's
            // result; each retry makes a fresh lock attempt.
            getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 10000, 5, 2000L);
            if (!getLock) {
                // 未拿到锁时重试，并以重试结果为准
                return insertOrUpdateBillRecogInfo(billRecogBean);
            }

            // A missing bill is created from the recognized fields plus defaults. The insert goes
            // to the entity of the resolved billTypeCode, while the bill_type_code field stores
            // the type from the request as given.
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(billRecogBean.getTenantId(), billCode);
            if (ValidatorUtil.isEmpty(baseBillEntity)) {
                JSONObject createJson = new JSONObject();
                createJson.putAll(billRecogBean.getRecogInfo());
                createJson.put("tenant_id", billRecogBean.getTenantId());
                createJson.put("image_id", billRecogBean.getImageId());
                createJson.put("bill_type_code", billRecogBean.getBillTypeCode());
                createJson.put("batch_no", billRecogBean.getBatchNo());
                createJson.put("scan_create_time", System.currentTimeMillis());
                createJson.put("scan_user_id", billRecogBean.getScanUserId());
                createJson.put("scan_user_name", billRecogBean.getScanUserName());
                createJson.put("is_public", billRecogBean.getIsPublic());
                createJson.put("bill_data_status", BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                createJson.put("exception_count", 0);
                createJson.put("ticket_count", 0);
                // image_count from the recognition result is kept; otherwise it starts at 0.
                createJson.put("image_count", createJson.containsKey("image_count") ? createJson.get("image_count") : 0);
                createJson.put("warning_count", 0);
                createJson.put("logistics_status", 0);
                createJson.put("sign_status", 0);
                createJson.put("back_type", 0);
                createJson.put("verify_status", VerifyStatusEnum.PENDING_VERIFY.getCode());
                createJson.put("verify_hang_type", 0);
                createJson.put("unquality_type", 0);
                createJson.put("package_code", "");
                createJson.put("hang_type", 0);
                createJson.put("create_time", System.currentTimeMillis());
                createJson.put("create_user_id", billRecogBean.getScanUserId());
                createJson.put("create_user_name", billRecogBean.getScanUserName());

                return baseBillService.insertBillData(billTypeCode, createJson);
            }
            // An existing bill keeps its own type. Its previous bill image is deleted before the
            // new one is attached, but only when an image id greater than 0 is set.
            billTypeCode = baseBillEntity.getBillTypeCode();
            if(baseBillEntity.getImageId() != null && baseBillEntity.getImageId() > 0){
                imageService.deleteImages(Arrays.asList(baseBillEntity.getImageId()));
            }

            JSONObject update = new JSONObject();
            update.put("image_id", billRecogBean.getImageId());
            update.put("scan_user_id", billRecogBean.getScanUserId());
            update.put("scan_user_name", billRecogBean.getScanUserName());

            update.put("update_time", System.currentTimeMillis());
            update.put("scan_create_time", System.currentTimeMillis());
            update.put("prepayment_time", System.currentTimeMillis());
            update.put("batch_no", billRecogBean.getBatchNo());
            // Only the image, scan user, batch and time fields change; the other recognized values
            // are not applied to an existing bill.
            baseBillService.updateBillData(billTypeCode, baseBillEntity.getId(), update);

            return baseBillEntity.getId();
        } catch (Exception e) {
            // Any exception is logged and leads to a null return, after the finally block has
            // released the lock if it was taken.
            logger.error("单据处理异常", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            }
        }
        return null;
    }

    /**
     * Hooks images to a bill, deletes the images the hook returns, and then recalculates repeats,
     * reuse and the bill.
     */
    @Override
    public boolean autoHookImages(Long tenantId, String billCode, List<Long> imageIds, Integer isPublic) {
        logger.info("自动挂接：租户【{}】业务单【{}】影像数【{}】id【{}】",tenantId, billCode, imageIds.size(), imageIds);
        // An empty bill code returns false; note that the log above already reads imageIds.size().
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // The ids returned by the hook are deleted together with their tickets after the ticket
        // bill codes are updated.
        List<Long> ids = imageService.autoHookImages(tenantId, baseBillEntity, imageIds, isPublic);
        // Tickets on the hooked images get the bill's code, so the repeat check below sees them as
        // hooked.
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, baseBillEntity);
        if (ValidatorUtil.isNotEmpty(ids)) {
            deleteImageAndTicketByImageIds(tenantId, ids);
        }
        // The repeat and reuse recalculation runs before updateRecogBillInfo, so the bill totals
        // include the new flags.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        logger.info("===================autoHook: " + imageIds.toString());
        updateRecogBillInfo(tenantId, billCode);
        return true;
    }

    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        // Returns false for an empty bill code, a missing bill or a failed hook. Unlike
        // autoHookImages, it triggers no repeat check or recalculation.
        if (ValidatorUtil.isEmpty(billCode))
            return false;
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId,billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity))
            return false;
        // The bill's organization is passed so that the hooked images take it over.
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, imageIds,
                baseBillEntity.getOrgId(), baseBillEntity.getOrgCode(), baseBillEntity.getOrgName());
        if (!result) {
            return false;
        }
        return true;
    }

    /**
     * Counts the bill's tickets per configured ticket type label and adds their sum under
     * "totalCount"; billDataId and tenantCode are not read.
     */
    @Override
    public Map<String, Long> getBillImageType(String billCode, Long billDataId, Long tenantId, String tenantCode, String pageCode) {
        Long imageTotalCount = 0L;
        Map<String, Long> returnMap = new HashMap<>();
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId,billCode);
        // Ticket counts are keyed by ticket code.
        Map<String, Long> typeListMap = ticketEntityList.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode, Collectors.counting()));
        List<TicketTypeConfig> ultPageBoItems = ticketFacade.getTicketTypeList(tenantId,pageCode);
        for (TicketTypeConfig ultPageBoItem : ultPageBoItems) {
            // The label is the config's remark, falling back to its bo name. The bo code is
            // prefixed with "compare_" and converted by NameUtils so it can match the ticket
            // codes.
            String name = ValidatorUtil.isNotEmpty(ultPageBoItem.getRemark()) ? ultPageBoItem.getRemark() : ultPageBoItem.getBoName();
            String boCode = NameUtils.firstLowerName(NameUtils.cameName("compare_"+ultPageBoItem.getBoCode()));
            // The first config for a label wins, and CompareTicketMany codes are left out. For
            // example, configs matching codes with 3 and 1 tickets give two labels and a
            // totalCount of 4.
            if(typeListMap.containsKey(boCode) && ValidatorUtil.isEmpty(returnMap.get(name)) && !boCode.equals(EntityMeta.CompareTicketMany.code())) {
                returnMap.put(name, typeListMap.get(boCode));
                imageTotalCount += typeListMap.get(boCode);
            }
        }
        returnMap.put("totalCount", imageTotalCount);
        return returnMap;
    }

    /**
     * Runs the tenant's ticket rules on one ticket and returns the fields to write: key, detail,
     * status and info per check type, plus calculate_status when due.
     */
    private JSONObject newCheckTicket(Long tenantId, JSONObject ticketJson) {
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        Long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        String tenantCode = ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code());
        CheckParams checkParams = new CheckParams(ticketJson);
        // An image id greater than 0 must exist; a missing image returns an empty result, so the
        // caller writes nothing new.
        if (imageId!=null&&imageId>0){
            Map<String, Object> imageMap = plainEntityService.findOne(EntityMeta.CompareImage.code(), imageId);
            if(imageMap == null) {
                return new JSONObject();
            }
            checkParams.put("image", new JSONObject(imageMap));
        }
        // The compare bill, when found, is added under "bill" for bill-level conditions.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ConditionQueryRequest request = new RequestBuilder()
                    .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                    .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .build();
            DataCollection<Map<String, Object>> bills = plainEntityService.findByCondition(EntityMeta.CompareBaseBill.code(), request);
            if (bills.getRowNum() > 0) {
                checkParams.put("bill", new JSONObject(bills.getRows().get(0)));
            }
        }
        String isPublic = ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        // Tickets with is_public _3 use the COOP rule category; all others use COMPARE_TICKET.
        String checkCategory = IsPublic._3.getCode().equals(isPublic) ? CheckCategory.COOP.getCode() : CheckCategory.COMPARE_TICKET.getCode();
        Map<String, Map<String, String>> checkResult = checkExecutor.check(tenantCode, checkCategory, checkParams);
        JSONObject updateJson = new JSONObject();
        // Exception and warning types also set status yes or no and ";"-joined info; an empty rule
        // result clears both.
        checkResult.forEach((type, typeResult) -> {
            updateJson.put( type + "_key", org.springframework.util.StringUtils.collectionToCommaDelimitedString(typeResult.keySet()));
            updateJson.put( type + "_detail", JSON.toJSONString(typeResult));
            CheckTypeEnum checkTypeEnum = CheckTypeEnum.fromCode(type);
            if (checkTypeEnum ==null) {
                return ;
            }
            switch (checkTypeEnum) {
                case EXCEPTION:
                    if (typeResult.isEmpty()) {
                        updateJson.put("exception_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("exception_info","");
                    } else {
                        updateJson.put("exception_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("exception_info", String.join(";", typeResult.values()));
                    }
                    break;
                case WARNING:
                    if (typeResult.isEmpty()) {
                        updateJson.put("warning_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("warning_info","");
                    } else {
                        updateJson.put("warning_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("warning_info", String.join(";", typeResult.values()));
                    }
                    break;
                default:
            }
        });
        // Without sourceType the ticket is marked calculated. With sourceType "1" it is marked
        // only when it has no bill_code. With any other value calculate_status is left out.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("sourceType"))){
            if ("1".equals(ticketJson.getString("sourceType")) && ValidatorUtil.isEmpty(ticketJson.get("bill_code"))){
                updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        } else {
            updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
        }
        return updateJson;
    }

    /**
     * Public entry to the ticket rule check; it writes nothing itself, and callers persist the
     * returned fields.
     */
    @Override
    public JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
        return newCheckTicket(tenantId, ticketJson);
    }

    /**
     * Builds the "repeated with bill and scanner" message for a repeat ticket, or returns null
     * when there is nothing to report.
     */
    @Override
    public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId, JSONObject entityJson) {
        // Not repeated, a null flag or an empty repeat tag means no message.
        if(null == isRepeat || YesOrNoEnum.NO.getCode().equals(isRepeat) ||  StringHelp.safeIsEmpty(repeatTag)){
            return null;
        }
        Boolean isCopy = entityJson.getBoolean(EntityMeta.Ticket.COPY_FLAG.code());
        //多用途 副本除外
        if(Boolean.TRUE.equals(isCopy))
            return null;
        // Relations in the same repeat group, excluding this ticket's own relation.
        List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag, ticketId);
        if(org.springframework.util.CollectionUtils.isEmpty(relationEntityList))
            return null;
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        // With multipurpose tickets enabled, relations whose ticket is a copy are dropped, so
        // copies are never reported as repeats.
        if(YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)){
            List<Long> ticketIds = relationEntityList.stream().map(r -> r.getTicketId()).distinct().collect(Collectors.toList());
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, ticketIds);
            ticketEntityList.removeIf(r -> !Boolean.TRUE.equals(r.getCopyFlag()));
            List<Long> copyTicketIds = ticketEntityList.stream().map(r -> r.getId()).distinct().collect(Collectors.toList());
            relationEntityList.removeIf(r -> copyTicketIds.contains(r.getTicketId()));
        }
        StringBuffer buffer = new StringBuffer();
        // One ";"-terminated sentence per remaining relation; if all were dropped the result is an
        // empty string, not null.
        relationEntityList.forEach(r -> buffer.append("发票同单据号：").append(r.getBillCode()).append("、扫描人：").append(r.getRepeatUserName()).append(" 重复;"));
        return buffer.toString();
    }

    /**
     * Returns the tenant's org ids from verifyUtils plus the tenant id, plus every org registered
     * under the purchaser tax number when one is given. The list returned by verifyUtils is
     * extended in place.
     */
    private List<Long> getSysOrgIds(Long tenantId, String purchaserTaxNo){
        List<Long> sysOrgIds = verifyUtils.getSysOrgIds(tenantId);
        sysOrgIds.add(tenantId);
        if (ValidatorUtil.isEmpty(purchaserTaxNo)){
            return sysOrgIds;
        }
        Map<String, String> orgParams = Maps.newHashMap();
        orgParams.put("taxNum", purchaserTaxNo);
        JSONArray orgs = orgUtils.getOrgs(tenantId, orgParams);
        for (int i = 0; i < orgs.size(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            sysOrgIds.add(org.getLongValue("orgId"));
        }
        return sysOrgIds;
    }

    /**
     * Recomputes the image hierarchy of one user's batch. It is skipped while any image of the
     * batch is unrecognized, and with a null bill code no hooking follows.
     */
    @Override
    public void resetLevel(String batchNo,Long createUserId ){

        logger.info("==========resetLevelBatchNo======");
        logger.info("resetLevelBatchNo:{}",batchNo);


        long noRecCount = newImageService.countNoReCImageByUserIdBatchNo(createUserId, batchNo, EntityMeta.CompareImage.code());
        if(noRecCount>0){
            logger.info("批次未完全识别，取消层级计算。批次：【{}】,用户id: 【{}】",batchNo,createUserId);
            return ;
        }
        List<ImageEntity> imageEntities = imageService.selectNoRelImageByBatchNoCreateUserId(createUserId,batchNo);
        logger.info("重算层级数据：批次：【{}】,{}条",batchNo,imageEntities.size());
        resetLevel(imageEntities,null);
    }

    /**
     * Recomputes the hierarchy of a bill's images and, through the list variant, hooks them again,
     * which also recalculates the bill.
     */
    @Override
    public void resetLevel(Long tenantId, String billCode) {
        logger.info("==========resetLevelbillCode======");
        logger.info("resetLevelbillCode:{}",billCode);

        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId,billCode, EntityMeta.CompareImage.code());
        if(noRecCount>0){
            logger.info("单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】",billCode,tenantId);
            return ;
        }
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId,billCode);
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条",tenantId,billCode,imageEntities.size());
        resetLevel(imageEntities,billCode);
    }

    /**
     * Derives each image's parent bill image and ticket image from the order of the list. It marks
     * every image calculated, copies orgs to attachments and, with a bill code, hooks all images.
     */
    @Override
    public void resetLevel( List<ImageEntity> imageEntities,String billCode){
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // Rec status is compared as a string against _2 and _3. Any other status throws, so
        // callers check the unrecognized count first.
        if(imageEntities.stream().anyMatch(entity1 -> !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(entity1.getRecStatus())))) {
            throw new ElephantException("单据未完全识别，取消层级计算。单据号："+billCode);
        }
        // Parents follow the most recent BILL and TICKET or MANY images. For example, in [BILL 10,
        // TICKET 11, SALES 12, TICKET 13, ATTACHMENT 14], image 12 maps to ticket 11 and image 14
        // to ticket 13, both with bill image 0.
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        // is_public for the hook is 1 unless a BILL image is seen; then the last BILL image's
        // value is used.
        Integer isPublic = 1;
        Long tenantId=imageEntities.get(0).getTenantId();
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int  i= 0; i<imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL:
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                // FILE images get a parent only when their ticket code is the attachment entity.
                case FILE:
                    if (EntityMeta.CompareTicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                // Any other image type breaks the chain, so following attachments get no parent
                // until the next BILL or TICKET.
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
            }
            JSONObject update = new JSONObject();
            // Only attachment and sales-list images keep the computed parents; every other image
            // has both parent ids set to 0.
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
            }else{
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
            }
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            // Every image is written and marked calculated; a zero count is only logged.
            Integer count = imageService.updateByParam(entity.getId(), update);
            if(count==0){
                logger.warn("影像更新计算状态失败");
            }
            imageIds.add(entity.getId());
            // Attachments and sales lists also take the organization of the ticket on their parent
            // image.
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("autoHookImages:billCode{},imageIds:{}",billCode,imageIds);
        // With a bill code, every image is hooked through autoHookImages, which also runs the
        // repeat check and recalculates the bill.
        if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
            autoHookImages(tenantId,billCode,imageIds,isPublic);
        }
        // The collected image-to-parent map updates the parent ticket image of sales-list tickets.
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }
    /**
     * Same parent walk as resetLevel, but it writes only images whose parent ids change, never
     * sets calculate_status and never hooks.
     */
    @Override
    public void onlyResetLevel(Long tenantId, String billCode) {
        logger.info("==========onlyResetLevel======");
        logger.info("onlyResetLevelBillCode:{}", billCode);
        //如果单据未完成识别，直接返回
        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId, billCode, EntityMeta.CompareImage.code());
        if (noRecCount > 0) {
            logger.info("only单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】", billCode, tenantId);
            return;
        }
        //查询影像
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        logger.info("only重算层级数据：租户【{}】单号【{}】,{}条", tenantId, billCode, imageEntities.size());
        // No images means nothing to do, which is not treated as an error.
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // Rec status must be _2 or _3 as a string; anything else throws even though the count
        // above was zero.
        if (imageEntities.stream().anyMatch(entity ->
                !Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))) {
            throw new ElephantException("only单据未完全识别，取消层级计算。单据号：" + billCode);
        }
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            // Image types drive the parents exactly as in resetLevel, so list order decides which
            // ticket an attachment hangs under.
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL:
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                case FILE:
                    //如果是附件,设置ticketimageId
                    if (EntityMeta.CompareTicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    //如果是来源于销货清单或者附件，根据临近原则来匹配上级影像
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            JSONObject update = new JSONObject();
            boolean isUpdate;
            //销货清单、附件，取计算出的上级影像
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
                //是否更新以新的计算状态
                isUpdate = !billImageId.equals(entity.getBillImageId()) || !ticketImageId.equals(entity.getTicketImageId());
            }
            //发票、票据以及其它影像，直接置为空
            else {
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
                //层级存在非0值
                isUpdate = (entity.getBillImageId() != null && !new Long(0).equals(entity.getBillImageId()))
                        || (entity.getTicketImageId() != null && !new Long(0).equals(entity.getTicketImageId()));
            }
            // A write happens only when the new parents differ from the stored ones. For other
            // images, only when a stored parent is non-zero. Otherwise the image is dropped from
            // attachImages, so unchanged sales lists are not rewritten.
            if (isUpdate) {
                Integer count = imageService.updateByParam(entity.getId(), update);
                if (count == 0) {
                    logger.warn("影像更新计算状态失败");
                }
            } else {
                //层级与原始值一致，则过滤这一条移除
                attachImages.remove(entity.getId());
            }
            // Org copying below runs for every attachment and sales list, changed or not.
            imageIds.add(entity.getId());
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("only autoHookImages:billCode{},imageIds:{}", billCode, imageIds.toString());
        //更新销货清单的上级影像
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }
    @Override
    public boolean backBillInfoAndLog(List<String> billCodes, Integer backType, Integer backReason, String backRemark, Long createUser, String userName, Long tenantId) {
        // Marks the bills as backed. When no row changed, false is returned and no log is written.
        if(baseBillService.backBillInfo(tenantId, billCodes, backType, backReason, backRemark, userName) > 0){
            billCodes.stream().forEach(billCode -> {
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if(ValidatorUtil.isNotEmpty(baseBillEntity)){
                    // One bill-level return log per bill that still exists, using the given type,
                    // reason and remark.
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(
                            tenantId, billCode, null, Objects.toString(backType, null), Objects.toString(backReason, null), backRemark, createUser, userName, false, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
                }
                List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
                if (!CollectionUtils.isEmpty(imageEntities)) {
                    // Images already marked BACK get their own log, with their own return reason
                    // and remark but the given back type.
                    List<ImageEntity> returnImageList = imageEntities.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(returnImageList)){
                        returnImageList.forEach(r -> {
                            imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(
                                    tenantId, "", r.getId(), Objects.toString(backType, null), Objects.toString(r.getReturnReason(), null), r.getReturnRemark(), createUser, userName, false, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
                        });
                    }
                }
            });
            return true;
        } else{
            return false;
        }
    }
    /** 汇总多票多明细的异常警告信息 */
    @Override
    public void updateManyExceWarnData(Long imageID) {
        // Rolls up the child tickets of a multi-ticket image into its CompareTicketMany summary
        // row.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if(!CollectionUtils.isEmpty(entityList) && entityList.size() > 0){
            Long manyId = 0L;
            Integer exceNum =0,warnNum = 0,imageNum = 0;
            StringBuffer exceBuffer = new StringBuffer();
            StringBuffer warnBuffer = new StringBuffer();
            for (TicketEntity r : entityList) {
                // The summary record is found through the CompareTicketMany entry. Every other
                // ticket counts as a child: exception and warning flags are counted, infos
                // concatenated without a separator, and each child adds one image.
                if(EntityMeta.CompareTicketMany.code().equals(r.getTicketCode())){
                    Map<String, Object> entityMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), r.getTicketCode(), r.getId());
                    if(null != entityMap){
                        manyId = Long.valueOf(entityMap.get("id").toString());
                    }
                } else {
                    if(YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())){
                        exceNum++;
                    }
                    if(!StringHelp.safeIsEmpty(r.getExceptionInfo())){
                        exceBuffer.append(r.getExceptionInfo());
                    }
                    if(YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())){
                        warnNum++;
                    }
                    if(!StringHelp.safeIsEmpty(r.getWarningInfo())){
                        warnBuffer.append(r.getWarningInfo());
                    }
                    imageNum++;
                }
            }
            // The summary is written only when its row was found; an id of 0 means no summary row.
            if(manyId > 0l){
                ticketService.updateTicketByParam(manyId, EntityMeta.CompareTicketMany.code(), ticketService.setTicketManyEntity(exceNum, warnNum, exceBuffer, warnBuffer, imageNum));
            }
        }
    }

    /** 判断影像是否异常或警告 */
    @Override
    public void updateImageExceWarnData(Long tenantId, Long imageID) {
        // Sets the image's exception status from its tickets, excluding the multi-ticket summary
        // row.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if(CollectionUtils.isEmpty(entityList)){
            return;
        }
        StringBuffer exceBuff = new StringBuffer();
        StringBuffer warnBuff = new StringBuffer();
        StringBuffer relExceBuff = new StringBuffer();
        StringBuffer relwarnBuff = new StringBuffer();

        entityList.stream().filter(r -> !EntityMeta.CompareTicketMany.code().equals(r.getTicketCode())).forEach(r -> {
            if(ValidatorUtil.isNotEmpty(r.getExceptionInfo())){
                exceBuff.append(r.getExceptionInfo());
            }
            if(ValidatorUtil.isNotEmpty(r.getRelExceptionInfo())){
                relExceBuff.append(r.getRelExceptionInfo());
            }
            if(ValidatorUtil.isNotEmpty(r.getWarningInfo())){
                warnBuff.append(r.getWarningInfo());
            }
            if(ValidatorUtil.isNotEmpty(r.getRelWarningInfo())){
                relwarnBuff.append(r.getRelWarningInfo());
            }
        });
        // ERROR when any own or related exception info exists, else WARNING when any own or
        // related warning info exists, else NO. The image stores only the tickets' own infos, so a
        // ticket with only related exception info gives ERROR with an empty exception_info.
        Integer status = ImageExceptionStatusEnum.NO.getCode();
        if(ValidatorUtil.isNotEmpty(exceBuff.toString() + relExceBuff.toString())){
            status = ImageExceptionStatusEnum.ERROR.getCode();
        } else if(ValidatorUtil.isNotEmpty(warnBuff.toString() + relwarnBuff.toString())){
            status = ImageExceptionStatusEnum.WARNING.getCode();
        }
        ImageEntity update = new ImageEntity();
        update.setId(imageID);
        update.setExceptionStatus(status);
        update.setExceptionInfo(exceBuff.toString());
        update.setWarningInfo(warnBuff.toString());
        imageService.updateImageSelective(update);
    }
    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        // Follow-up work runs only after a successful unhook: the repeat groups are unwound, the
        // ticket bill codes cleared and a bill recalculation message sent.
        boolean flag = imageService.unhookImages(tenantId, billCode, imageIds);
        if (flag) {
            //校验重复复用
            checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.UN_HOOK, billCode);
            //更新发票冗余单号
            ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, null);
            //发送单据异常重算消息
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source","影像脱挂重算单据");
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode",multiOQSUtil.getTenantCodeByTenantId(tenantId));
            // Unlike deleteImageAndTicketByImageIds, no level reset happens here; the bill is only
            // recalculated through the queue.
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueueCompare", paramMap, headers);
        }
        return flag;
    }
    /* 只删除没有关联发票的影像 */
    @Override
    public void checkDeleteImage(Long tenantId, List<Long> imageIds) {
        // Deletes only the given images that no ticket points to. For example, ids [1, 2, 3] with
        // a ticket on image 2 delete images 1 and 3.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if(CollectionUtils.isEmpty(entityList)){
            deleteImages(tenantId, imageIds);
        } else {
            List<Long> tempIdList = imageIds.stream().filter(r -> {
                return !entityList.stream().anyMatch(i -> i.getImageId().equals(r));
            }).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(tempIdList)){
                deleteImages(tenantId, tempIdList);
            }
        }
    }
    /**
     * 校验发票重复和复用
     * @param tenantId
     * @param ticketIds
     */
    @Override
    public void checkTicketReuse(Long tenantId, List<Long> ticketIds){
        // 是否支持自动复用
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
        // The whole method does nothing unless the tenant setting ticket_is_support_reuse is true.
        if(!isSupport){
            return;
        }
        // One parameter map is shared by every ticket and both update passes. The unreuse pass
        // only overwrites is_reuse and reuse_tag, so after a reuse pass it also writes is_repeat
        // no and an empty repeat_tag.
        Map<String, Object> paramMap = Maps.newHashMap();
        List<TicketEntity> ticketList = ticketService.selectBaseTicket(tenantId, ticketIds);
        if(CollectionUtils.isEmpty(ticketList)){
            return;
        }
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        ticketList.forEach(item ->{
            // 根据发票id，发票代码 查询发票识别信息
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID(
                    EntityMeta.CompareTicket.code(), item.getTicketCode(), item.getId());
            // Only tickets whose code has repeat fields configured are regrouped; the matches are
            // found by those fields.
            if(null != ticketMap && dictionaryMap.containsKey(item.getTicketCode())){
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, new RequestBuilder());
                if(CollectionUtils.isEmpty(itemList)){
                    return;
                }
                List<Map<String, Object>> hookedList =  Lists.newArrayList();
                List<Map<String, Object>> unReuseList =  Lists.newArrayList();
                List<Map<String, Object>> reuseList =  Lists.newArrayList();
                // 按已复用、已挂接、未复用分组
                itemList.forEach(r -> {
                    if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())){
                        reuseList.add(r);
                    } else if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_hooked").toString())){
                        hookedList.add(r);
                    } else{
                        unReuseList.add(r);
                    }
                });
                if(!CollectionUtils.isEmpty(reuseList)){
                    // Two or more reused matches keep the group and pull in the hooked ones. A
                    // single reused match cannot form a group and is demoted to not reused.
                    if(reuseList.size() >= 2){
                        reuseList.addAll(hookedList);
                    }else{
                        unReuseList.addAll(reuseList);
                        reuseList.clear();
                    }
                }else{
                    // Without reused matches, hooked matches that are repeat become reused when
                    // any of their bills is locked or submitted. For example, two hooked repeats
                    // with one bill already submitted both turn into reuse.
                    List<String> billCodes = hookedList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString())).map(r -> r.get("bill_code").toString()).distinct().collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(billCodes)) {
                        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                        if(lookCount > 0){
                            reuseList.addAll(hookedList);
                        }
                    }
                }


                // 在复用列表中生成reuseTag, 判断数量决定更新发票是否复用
                if(!CollectionUtils.isEmpty(reuseList)){
                    // Each reuse group gets a new tag. Updated tickets get a reuse row and lose
                    // their repeat relation.
                    String uuId = UUID.randomUUID().toString();
                    // 更新为已复用
                    paramMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                    paramMap.put("reuse_tag", uuId);
                    // 清空重复复用标记
                    paramMap.put("is_repeat", YesOrNoEnum.NO.getCode());
                    paramMap.put("repeat_tag", "");
                    reuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if(updateCount > 0){
                            BillTicketReuse entity = billTicketReuseService.setBillTicketReuse(subId, ticketCode, uuId,
                                    tenantId, r.get("bill_code").toString(), r.get("create_user_name").toString());
                            billTicketReuseService.insertBillTicketReuse(entity);
                            billTicketRelationService.deleteBillTicketRelation(subId, ticketCode);
                        }
                    });
                }
                // 将未复用的发票清空复用标记
                if(!CollectionUtils.isEmpty(unReuseList)){
                    // Tickets left out of reuse have their reuse flag cleared and their reuse row
                    // deleted.
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", "");
                    unReuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if(updateCount > 0){
                            billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        }
                    });
                }
            }
        });
    }
    /**
     * Recomputes invoice sheet flags, sales-list links on hook, and repeat and reuse groups for
     * the tickets on the given images.
     */
    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String billCode){
        // 查询发票
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // Images without tickets still trigger a bill recalculation when a bill code is given.
        if(CollectionUtils.isEmpty(ticketEntityList)){
            if(ValidatorUtil.isNotEmpty(billCode)){
                updateRecogBillInfo(tenantId, billCode);
            }
            return;
        }

        //处理发票明细连带信息
        handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
        //处理销货清单连带信息
        if(operateEnum == OperateEnum.HOOK){
            // Sales-list rechecks run here only for HOOK; the delete path sends them itself after
            // the rows are gone.
            handleSalesList(tenantId, ticketEntityList, operateEnum);
        }

        handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    }
    /**
     * Single-ticket variant with the same steps and the same empty fallback.
     */
    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String billCode){
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, Arrays.asList(ticketId));
        if(CollectionUtils.isEmpty(ticketEntityList)){
            if(!StringHelp.safeIsEmpty(billCode)){
                updateRecogBillInfo(tenantId,billCode);
            }
            return;
        }

        //处理发票明细连带信息
        handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
        //处理销货清单连带信息
        if(operateEnum == OperateEnum.HOOK){
            handleSalesList(tenantId, ticketEntityList, operateEnum);
        }
        handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    }

    /**
     * 校验重复
     */
    @Override
    public String checkTicketRepeat(String ticketCode, TicketEntity ticketEntity, JSONObject jsonObject, Long tenantId) {
        // 如果发票附件 则无需去重
        if (EntityMeta.CompareTicketAttachment.code().equals(ticketCode)) {
            // Attachments are never checked for repeats.
            return "";
        }
        //识别出来的票据代码号码和修改后的不一样，重新计算是否重复复用
        if (!StringHelp.safeToString(ticketEntity.getInvoiceNo()).equals(StringHelp.safeToString(jsonObject.getString("invoice_no")))
                || !StringHelp.safeToString(ticketEntity.getInvoiceCode()).equals(StringHelp.safeToString(jsonObject.getString("invoice_code")))) {

            // The check runs only when the edited number or code differs from the stored ticket;
            // an unchanged ticket returns "".
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
            Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
            if (dictionaryMap.containsKey(ticketCode)) {
                String configField = dictionaryMap.get(ticketCode).getItemValue();
                RequestBuilder builder = new RequestBuilder();
                // Matches are searched only among tickets hooked to ComparePurchaseBill bills.
                builder.field("bill_entity_code", ConditionOp.eq, EntityMeta.ComparePurchaseBill.code());
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, jsonObject, configField, builder);
                if (ValidatorUtil.isNotEmpty(itemList)) {
                    StringBuffer buffer = new StringBuffer();
                    // One message per existing match, naming its batch and scanning user.
                    itemList.forEach(r -> buffer.append("发票代码：").append(jsonObject.getString("invoice_code")).append("发票号码：")
                            .append(jsonObject.getString("invoice_no")).append("在扫描批次：").append(r.get("batch_no"))
                            .append("下已存在，扫描人：").append(r.get("create_user_name")).append("，请核实;"));
                    return buffer.toString();
                }
            }
        }
        return "";
    }

    /**
     * 处理重复复用
     */
    private void handleTicketRepeatAndReuse(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
        // Recomputes repeat and reuse for each ticket and then reruns the rule checks on every
        // ticket involved.
        logger.info("重复复用处理:{}", JSONObject.toJSONString(ticketEntityList));
        List<TicketEntity> newTicketEntityList = ticketEntityList;
        // On DELETE only tickets currently flagged repeat are processed; tickets that are only
        // reused are left as they are.
        if (OperateEnum.DELETE.getCode().equals(operateEnum.getCode())) {
            newTicketEntityList = ticketEntityList.stream().filter(ticketEntity -> YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat()))
                    .collect(Collectors.toList());
        }

        //获取单证重复字段配置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        // Whether repeated tickets may become reused instead of repeat.
        boolean isSupportReuse = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
        // 计算单证重复，如果单证重复、复用标记
        newTicketEntityList.stream().map(item -> {
            long start = System.currentTimeMillis();
            try {
                // The concrete compare ticket row is needed for its id and for the repeat fields.
                Map<String, Object> ticketMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), item.getTicketCode(), item.getId());
                if (null == ticketMap) {
                    return start;
                }
                Long ticketId = Long.valueOf(ticketMap.get("id").toString());

                // Ticket types without repeat fields are only rechecked, and the image status is
                // refreshed when a row changed.
                if (!dictionaryMap.containsKey(item.getTicketCode()) && !YesOrNoEnum.YES.equals(item.getIsRepeat())) {
                    JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
                    Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
                    if (count > 0) {
                        updateImageExceWarnData(tenantId, item.getImageId());
                    }
                    return start;
                }
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                RequestBuilder builder = new RequestBuilder();
                // Only hooked tickets count as matches.
                builder.field("is_hooked", ConditionOp.eq, YesOrNoEnum.YES.getCode());
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, builder);

                // No hooked match means no group to change, so the ticket is only rechecked.
                if (CollectionUtils.isEmpty(itemList)) {
                    JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
                    Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
                    if (count > 0) {
                        updateImageExceWarnData(tenantId, item.getImageId());
                    }
                    return start;
                }

                // HOOK may create or extend groups, while DELETE and UN_HOOK unwind them.
                switch (operateEnum) {
                    case HOOK:
                        hookRepeatAndReuse(itemList, isSupportReuse, tenantId, ticketId, item.getTicketCode(), billCode, item.getCreateUserName());
                        break;
                    case DELETE:
                    case UN_HOOK:
                        unHookDeleteRepeatAndReuse(itemList, ticketId, item.getTicketCode(), operateEnum.getName(), billCode);
                        break;
                    default:
                }
                long end = System.currentTimeMillis();
                logger.info("单证计算耗时：{}", (end - start));
            } catch (Exception e) {
                logger.error("异步处理失败", e);
            }
            return start;
        }).collect(Collectors.toList());

    }

    /**
     * 挂接重复复用
     */
    private void hookRepeatAndReuse(List<Map<String, Object>> itemList, boolean isSupportReuse, Long tenantId, Long ticketId, String ticketCode, String billCode, String userName) {
        JSONObject update = new JSONObject();
        // A new tag is used unless an existing group tag is found below.
        String tempTag = UUID.randomUUID().toString();
        logger.info("挂接计算重复，复用Size:{},itemList:{}", itemList.size(), JSONObject.toJSONString(itemList));
        // More than one hooked match forms a group. A single match is treated as no longer
        // repeated, and its old group is unwound.
        if (itemList.size() > 1) {
            //复用重复处理
            if (isSupportReuse) {
                //判断比较单是否在审批中，有待提交的临时比较单则需要认定为重复的单证
                List<String> billCodes = itemList.stream().map(r -> r.get("bill_code").toString())
                        .distinct().collect(Collectors.toList());
                if (CollectionUtils.isEmpty(billCodes)) {
                    return;
                }
                // Reuse applies only when reuse is supported and at least one of the matched bills
                // is locked or submitted; otherwise the group is marked repeat.
                Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes,
                        Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                boolean reuse = lookCount > 0;
                // An existing reuse tag is kept, so a new member joins the old group instead of
                // splitting it.
                List<String> reuseList = itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())
                        && null != r.get("reuse_tag")).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(reuseList)) {
                    tempTag = reuseList.get(0);
                }
                setTicketInfo(reuse, itemList, tenantId, tempTag);

            } else {
                // Without reuse support every match is marked repeat under the first existing
                // repeat tag or the new one.
                List<String> repeatList = itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString())
                        && null != r.get("repeat_tag")).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(repeatList)) {
                    tempTag = repeatList.get(0);
                }
                setTicketInfo(false, itemList, tenantId, tempTag);
            }
        } else {
            logger.info("清除重复标记======");
            onlyItemhookRepeatAndReuse(update, itemList.get(0), ticketId, ticketCode);
        }
        // Every matched ticket is rechecked, and bills other than the current one are
        // recalculated.
        sendTicketExceptionAndWarn(itemList, billCode);

    }

    /**
     * 发送异常或预警
     */
    private void sendTicketExceptionAndWarn(List<Map<String, Object>> itemList, String billCode) {
        itemList.forEach(ticketMap -> {
            try {
                long start = System.currentTimeMillis();
                // The tenant is read from each item, so matches are handled under their own tenant
                // id.
                Long tenantId = Long.valueOf(ticketMap.get("tenant_id").toString());
                Map<String, Object> objectMap = ticketService.selectByTicketCode(StringHelp.safeToString(ticketMap.get("ticket_code")), Long.valueOf(ticketMap.get("id").toString()));
                if (ValidatorUtil.isEmpty(objectMap)) {
                    return;
                }
                JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(objectMap));
                Integer count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()),
                        StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
                // The image status is refreshed only when the ticket row changed and carries an
                // image id.
                if (count > 0 && ValidatorUtil.isNotEmpty(ticketMap.get("image_id"))) {
                    updateImageExceWarnData(tenantId, Long.valueOf(ticketMap.get("image_id").toString()));
                }

                //更新单证清单
                if (ValidatorUtil.isNotEmpty(ticketMap.get("bill_code")) && !ticketMap.get("bill_code").equals(billCode)) {
                    updateRecogBillInfo(tenantId, StringHelp.safeToString(ticketMap.get("bill_code")));
                }
                long end = System.currentTimeMillis();
                logger.info("单证计算耗时--：{}", end - start);
            } catch (Exception e) {
                // One item's failure is logged and the remaining items continue.
                logger.error("异步处理失败--", e);
            }
        });
    }

    /**
     * 更新单证关联关系
     *
     * @param isReuse  true 复用 false 重复
     * @param uuId     关联tag标记
     */
    private void setTicketInfo(boolean isReuse, List<Map<String, Object>> itemList, Long tenantId, String uuId) {
        // One update map is applied to every item: reuse sets the reuse flag and tag and clears
        // repeat, and repeat does the reverse.
        JSONObject update = new JSONObject();
        if (isReuse) {
            update.put("is_reuse", YesOrNoEnum.YES.getCode());
            update.put("reuse_tag", uuId);
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
        } else {
            update.put("is_repeat", YesOrNoEnum.YES.getCode());
            update.put("repeat_tag", uuId);
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
        }
        itemList.forEach(r -> {
            Long subId = Long.valueOf(r.get("id").toString());
            String lockKey = String.format("%s:%s", "image:checkTicketRepeat", subId);
            String subtTicketCode = r.get("ticket_code").toString();
            // Flags are written before the lock is tried. The lock protects only the reuse and
            // relation rows below.
            Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
            boolean getLock = true;
            try {
                // An exception while locking writes is_exception 1 and appends the repeat-error
                // marker to exception_info once, then skips this item's relation rows.
                getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30000, 3, 2000L);
            } catch (Exception e) {
                logger.error("redis获取锁失败:" + lockKey, e);
                JSONObject exceptionUpdate = new JSONObject(new HashMap<>(update));
                exceptionUpdate.put("is_exception", 1);
                // 新增异常标识信息
                String exceptionInfo = StringHelp.safeToString(r.get("exception_info"));
                if (!exceptionInfo.contains("计算重复异常;")) {
                    exceptionInfo += "计算重复异常;";
                }
                exceptionUpdate.put("exception_info", exceptionInfo);
                //更新单证计算状态为重复异常
                ticketService.updateTicketByParam(subId, subtTicketCode, exceptionUpdate);
                return;
            }
            try {
                // A lock attempt that returns false leaves the flags written above but skips the
                // relation and reuse rows.
                if (updateCount > 0 && getLock) {
                    if (isReuse) {
                        // Old reuse and relation rows are removed before the new row is inserted,
                        // so a ticket belongs to one group only.
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        BillTicketReuse entity = billTicketReuseService.setBillTicketReuse(subId,
                                subtTicketCode, uuId, tenantId, r.get("bill_code").toString(), r.get("scan_user_name").toString());
                        billTicketReuseService.insertBillTicketReuse(entity);
                    } else {
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        Date scanCreateTime = null;
                        try {
                            // scan_time that cannot be parsed, including a missing value that
                            // String.valueOf turns into "null", falls back to the epoch.
                            scanCreateTime = new Date(Long.parseLong(String.valueOf(r.get("scan_time"))));
                        } catch (NumberFormatException e) {
                            scanCreateTime = new Date(0);
                        }
                        BillTicketRelationEntity entity = billTicketRelationService.setBillTicketRelationEntity(subId,
                                subtTicketCode, uuId, tenantId, StringHelp.safeToString(r.get("bill_code")),
                                StringHelp.safeToString(r.get("scan_user_name")), scanCreateTime, StringHelp.safeToString(r.get("batch_no")));
                        billTicketRelationService.insertBillTicketRelation(entity);
                    }
                }

            } finally {
                try {
                    // Release failures are only logged.
                    redisUtils.releaseDistributedLock(lockKey, lockKey);
                } catch (Exception e) {
                    logger.error("redis释放锁失败:" + lockKey, e);
                }
            }
        });
    }

    /**
     * 剩余一张，修改为不重复
     */
    private void onlyItemhookRepeatAndReuse(Map<String, Object> update, Map<String, Object> itemMap, Long ticketId, String ticketCode) {
        // The cleared flags are written to this ticket and, through deleteReuseData, may be
        // written to other tickets as well.
        update.put("is_repeat", YesOrNoEnum.NO.getCode());
        update.put("repeat_tag", "");
        update.put("is_reuse", YesOrNoEnum.NO.getCode());
        update.put("reuse_tag", "");

        // The group size decides the outcome. With more than two relations only this ticket
        // leaves, so the other two stay repeated. With two or fewer the whole group dissolves.
        // Every member is queued for a recheck either way.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_repeat")) && itemMap.get("repeat_tag") != null) {
            String repeatTag = itemMap.get("repeat_tag").toString();
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                // 如果关联的重复关联数量大于2，只清除当前单证的重复标记
                String source = "编辑单证保存后重算单证重复";
                if (relationEntityList.size() > 2) {
                    Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
                    if (updateCount > 0) {
                        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                        relationEntityList.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
                    }
                } else {
                    relationEntityList.forEach(r -> {
                        Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), update);
                        if (updateCount > 0) {
                            billTicketRelationService.deleteBillTicketRelation(r.getTicketId(), r.getTicketCode());
                        }
                    });
                    relationEntityList.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
                }
            }
        }
        // A reuse group is unwound the same way through deleteReuseData.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_reuse")) && itemMap.get("reuse_tag") != null) {
            String reuseTag = itemMap.get("reuse_tag").toString();
            String source = "编辑单证保存后重算单证复用";
            deleteReuseData(ticketId, update, ticketCode, reuseTag, source);
        }
    }

    /**
     * 删除复用表数据
     */
    @Override
    public void deleteReuseData(Long ticketId, Map<String, Object> paramMap, String ticketCode, String reuseTag, String source) {
        List<BillTicketReuse> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
        if (!CollectionUtils.isEmpty(reuseEntities)) {
            // More than two reuse rows: only the given ticket is cleared. Otherwise every member
            // is cleared. All members are queued for a recheck either way.
            if (reuseEntities.size() > 2) {
                Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, paramMap);
                if (updateCount > 0) {
                    billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                    reuseEntities.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
                }
            } else {
                reuseEntities.forEach(r -> {
                    Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), paramMap);
                    if (updateCount > 0) {
                        billTicketReuseService.deleteBillTicketReuse(r.getTicketId(), r.getTicketCode());
                    }
                });
                reuseEntities.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
            }

        }
    }


    private void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode, String operateName, String billCode) {
        JSONObject update = new JSONObject();
        // collect the repeat and reuse tags of the flagged items
        List<String> tempList = Lists.newArrayList();
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat")
                .toString()) && null != r.get("repeat_tag"))
                .map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList()));
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse")
                .toString()) && null != r.get("reuse_tag"))
                .map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList()));
        // more than two tags: only the given ticket is cleared, otherwise every item is cleared
        if (tempList.size() > 2) {
            // The count is of tag occurrences, not distinct tags. For example, three repeat items
            // sharing tag T give 3 and clear only the given ticket, while two give 2 and clear
            // both.
            String repeatTag = tempList.get(0);
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            if (updateCount > 0) {
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
            }
        } else {
            // Each cleared item also loses its relation and reuse rows.
            itemList.forEach(r -> {
                update.put("is_repeat", YesOrNoEnum.NO.getCode());
                update.put("repeat_tag", "");
                update.put("is_reuse", YesOrNoEnum.NO.getCode());
                update.put("reuse_tag", "");
                Long subId = Long.valueOf(r.get("id").toString());
                String subtTicketCode = r.get("ticket_code").toString();
                Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
                if (updateCount > 0) {
                    billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        // Every match is rechecked afterwards, including tickets that kept their flags.
        sendTicketExceptionAndWarn(itemList, billCode);
    }

    /**
     * Queues one ticket for an exception and warning recheck on the compare queue.
     */
    @Override
    public void sendTicketMq(String tenantCode, Long ticketId, String ticketCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", source);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
    }

    /**
     * Returns whether a bill may be submitted: all images recognized, all tickets calculated, the
     * bill calculated, and status to-be-submitted, returned or pending-hang.
     */
    @Override
    public boolean checkCommitStatus(Long tenantId, String billCode) {
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5f71\u50cf\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return false;
        }
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5355\u8bc1\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return false;
        }
        // The bill is read after the count checks and is used without a null check.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return false;
        }
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}\u975e\u5f85\u63d0\u4ea4\u3001\u5df2\u9000\u56de\u3001\u6216\u6682\u6302\u8d77\u72b6\u6001\u4e0d\u53ef\u63d0\u4ea4", billCode);
            return false;
        }
        return true;
    }

    /**
     * Returns (false, message) at the first failing gate and (true, "") otherwise. The gates are:
     * image files transformed, images recognized, tickets calculated, bill found, bill calculated,
     * and status among five allowed ones.
     */
    @Override
    public Tuple2<Boolean, String> checkCommit(Long tenantId, String billCode) {
        Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
        if (noFinishTransformCount > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5f71\u50cf\u6587\u4ef6\u672a\u5b8c\u6210\u8f6c\u6362", billCode);
            return new Tuple2<>(false, billCode + "\u4e0b\u7684\u5f71\u50cf\u6587\u4ef6\u672a\u5b8c\u6210\u8f6c\u6362");
        }
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5f71\u50cf\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return new Tuple2<>(false, billCode + "\u4e0b\u7684\u5f71\u50cf\u672a\u5b8c\u6210\u8ba1\u7b97");
        }
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5355\u8bc1\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return new Tuple2<>(false, billCode + "\u4e0b\u7684\u5355\u8bc1\u672a\u5b8c\u6210\u8ba1\u7b97");
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return new Tuple2<>(false, "\u672a\u67e5\u8be2\u5230\u8be5\u5355\u636e\u53f7:" + billCode);
        }
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return new Tuple2<>(false, billCode + "\u672a\u5b8c\u6210\u8ba1\u7b97");
        }
        // It allows more statuses than checkCommitStatus: submitted and locked bills also pass.
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BEEN_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}\u975e\u5f85\u63d0\u4ea4\u3001\u6682\u6302\u8d77\u3001\u5df2\u9000\u56de\u3001\u5df2\u9501\u5b9a\u6216\u5df2\u63d0\u4ea4\u72b6\u6001\u4e0d\u53ef\u63d0\u4ea4", billCode);
            return new Tuple2<>(false, billCode + "\u975e\u5f85\u63d0\u4ea4\u3001\u6682\u6302\u8d77\u3001\u5df2\u9000\u56de\u3001\u5df2\u9501\u5b9a\u6216\u5df2\u63d0\u4ea4\u72b6\u6001\u4e0d\u53ef\u63d0\u4ea4");
        }
        return new Tuple2<>(true, "");
    }

    @Override
    public JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long imageId) {
        JSONObject jsonObject = new JSONObject();
        // Finds the attachment and sales-list images hanging on one image; none gives an empty
        // object.
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
        if(ValidatorUtil.isEmpty(imageEntityList)){
            return new JSONObject();
        }
        List<Long> imageIds = imageEntityList.stream().map(ImageEntity::getId).collect(Collectors.toList());
        // Tickets of those images are split into attachmentList and salesList by ticket entity.
        jsonObject.put("attachmentList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, EntityMeta.CompareTicketAttachment.code()));
        jsonObject.put("salesList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, EntityMeta.CompareTicketSalesList.code()));
        return jsonObject;
    }

    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        // Downloads the image and stores it through fileService; an unreachable URL returns false.
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        if (is == null) {
            return false;
        }
        // The file name joins the image id and the current millis, then appends the file type, for
        // example image_local_42_<millis> followed by the type suffix.
        String fileName = new StringBuilder("image_local_").append(entity.getId()).append("_").append(System.currentTimeMillis()).append(entity.getFileTypeHandle()).toString();
        Long fileId = fileService.uploadFile(entity.getTenantId(), entity.getCreateUserId(), fileName, is);
        String fileUrlLocal = fileService.getFileUrl(entity.getTenantId(), entity.getCreateUserId(), fileId);
        return imageService.updateImageFileUrlLocal(entity.getId(), fileUrlLocal);
    }

    @Override
    public List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> imageIds) {
        // Tickets on the attachment and sales-list images related to the given images; an empty
        // list when there are none.
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        List<Long> tempList = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        if(ValidatorUtil.isEmpty(tempList)){
            return new ArrayList<>();
        }
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
        if (ValidatorUtil.isEmpty(ticketList))
            return new ArrayList<>();
        return ticketList.stream().collect(Collectors.toList());
    }

    @Override
    public void cleanBillData(Long tenantId, List<String> billCodes) {
        // Unlike deleteBillData, the bills remain; only their images and tickets are deleted.
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);
        deleteImageAndTicketByImageIds(tenantId, imageIds);
        // detach the bills from their images
        List<Long> billDataIds = baseBillService.selectBillIdByBillCode(tenantId, billCodes);
        JSONObject update = new JSONObject();
        update.put("image_id", 0l);
        billDataIds.forEach(billId -> baseBillService.updateByBillIdSelective(billId, update));
    }

    public String checkConsecutiveNumber(Long tenantId, JSONObject ticketJson) {

        return "";
    }

    /**
     * Copies the org of the ticket on ticketImageId to the ticket and the image of updateImageId.
     *
     * @param tenantId
     * @param billCode
     * @param ticketImageId
     * @param updateImageId
     */
    @Override
    public void setAnnexOrgId(Long tenantId, String billCode, Long ticketImageId, Long updateImageId) {
        // Copies the organization only when the parent ticket image id is greater than 0.
        if (ValidatorUtil.isNotEmpty(ticketImageId) && ticketImageId > 0) {
            List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageID(ticketImageId);
            if (ValidatorUtil.isNotEmpty(ticketEntities)) {
                // The first ticket of the parent image must carry an org id other than 0;
                // otherwise nothing changes.
                if (ticketEntities.get(0) == null
                        || ticketEntities.get(0).getOrgId() == null
                        || ticketEntities.get(0).getOrgId() == 0l) {
                    return;
                }
                JSONObject orgUpdate = new JSONObject();
                orgUpdate.put("org_id", ticketEntities.get(0).getOrgId());
                orgUpdate.put("org_code", ticketEntities.get(0).getOrgCode());
                orgUpdate.put("org_name", ticketEntities.get(0).getOrgName());
                if (ValidatorUtil.isEmpty(updateImageId)) {
                    return;
                }

                // Only the first ticket of the target image gets the org; the image itself is
                // updated too.
                List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
                if (ValidatorUtil.isEmpty(updateList)) {
                    return;
                }

                ticketService.updateTicketByParam(updateList.get(0).getId(),
                        EntityMeta.CompareTicket.code(), orgUpdate);
                imageService.updateByParam(updateImageId, orgUpdate);
            }
        }
    }

    /**
     * Every call throws UnsupportedOperationException in this class.
     */
    @Override
    public void syncBillTicket(Long tenantId, String billCode, String billTypeCode) {
        throw new UnsupportedOperationException("\u4e0d\u652f\u6301\u7a3d\u6838\u6570\u636e\u4e0b\u53d1");
    }

    /**
     * Every call throws UnsupportedOperationException in this class, including the calls
     * billReturnDeleteSend makes.
     */
    @Override
    public void syncTicket(Long tenantId, Long imageId) {
        throw new UnsupportedOperationException("\u4e0d\u652f\u6301\u7a3d\u6838\u6570\u636e\u4e0b\u53d1");
    }

    /**
     * Uses the first bill map. Keys are either mapped through the dictionary config or renamed
     * with NameUtils.firstLowerName, and imageUrl is added when the bill image exists.
     */
    @Override
    public JSONObject getBillInfo(List<Map<String,Object>> billMap, String billTypeCode, Map<String, ConfigDictionaryItem> dictionaryMap) {
        JSONObject billInfo;
        if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
            billInfo = configDictionaryService.getDictionaryJson(dictionaryMap, billTypeCode, billMap.get(0));
        } else {
            Map<String, Object> bill = billMap.get(0);
            JSONObject result = new JSONObject();
            bill.forEach((key, value) -> {
                result.put(NameUtils.firstLowerName(key), value);
            });
            billInfo = result;
        }
        Object billImageIdValue = billMap.get(0).get("image_id");
        Long billImageId = billImageIdValue == null ? null : Long.valueOf(billImageIdValue.toString());
        // An image id of 0 or less means there is no bill image to link.
        if (billImageId != null && billImageId > 0) {
            ImageEntity imageEntity = imageService.selectOne(billImageId);
            if (ValidatorUtil.isNotEmpty(imageEntity)) {
                billInfo.put("imageUrl", imageService.getImageUrl(imageEntity));
            }
        }
        return billInfo;
    }

    /**
     * Builds one entry per page ticket, holding the main fields ("invoiceMain") and the detail
     * rows ("invoiceDetail"); tickets whose concrete row is missing are skipped.
     */
    @Override
    public List<Map<String, Object>> getTicketInfo(Long tenantId, String billCode, Integer pageNo, Integer pageSize, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<Map<String, Object>> ticketInfo = Lists.newArrayList();
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        // Image lookup by id gives the URL and parent ticket image of each ticket.
        Map<Long, ImageEntity> imageMap = imageEntityList.stream().collect(Collectors.toMap(ImageEntity::getId, Function.identity()));
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode, pageNo, pageSize, EntityEnum.TICKET_MANY.getCode());
        ticketEntityList.stream().forEach(ticketEntity -> {
            Map<String, Object> ticketItem = new JSONObject();
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), ticketEntity.getTicketCode(), ticketEntity.getId());
            if (ValidatorUtil.isEmpty(ticketMap))
                return;
            JSONObject invoiceMain = new JSONObject();
            if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, ticketEntity.getTicketCode(), ticketMap);
            } else {
                JSONObject result = new JSONObject();
                ticketMap.entrySet().forEach(entry -> result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue()));
                invoiceMain = result;
            }
            // Details use the same dictionary mapping as the main fields.
            List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), ticketEntity.getTicketCode(), dictionaryMap);
            invoiceMain.put("invoiceType", ticketService.getInvoiceType(ticketEntity.getTicketCode(), StringHelp.safeToString(ticketMap.get("invoice_type"))));
            if (null != imageMap && imageMap.get(ticketEntity.getImageId()) != null) {
                ImageEntity imageEntity = imageMap.get(ticketEntity.getImageId());
                invoiceMain.put("imageUrl", imageService.getImageUrl(imageEntity));
                // parentImageId is the ticket image that this ticket's image hangs under.
                invoiceMain.put("parentImageId", imageEntity.getTicketImageId());
            }
            invoiceMain.put("billEntityCode", ticketEntity.getBillEntityCode());
            ticketItem.put("invoiceMain", invoiceMain);
            ticketItem.put("invoiceDetail", detailList);
            ticketInfo.add(ticketItem);
        });
        return ticketInfo;
    }

    /**
     * Reads the "<ticket code>Detail" rows of a ticket; without such an entity class the list is
     * empty.
     */
    private List<JSONObject> getDetailList(Long ticketId, String ticketCode, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<JSONObject> detailList = Lists.newArrayList();
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null != entityClass) {
            List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, ticketId);
            detailEntityList.forEach(item -> {
                JSONObject detailJson = new JSONObject();
                if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                    detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, detailCode, item);
                } else {
                    JSONObject result = new JSONObject();
                    item.entrySet().forEach(entry -> result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue()));
                    detailJson = result;
                }
                // Rows that map to nothing are dropped.
                if (null != detailJson && detailJson.size() > 0) {
                    detailList.add(detailJson);
                }
            });
        }
        return detailList;
    }


    /**
     * Same decisions as checkedVerify, but each outcome is written to the ticket. Returns the task
     * id when the request was accepted, else "".
     */
    @Override
    public String checkedVerifyNew(Long tenantId, Long ticketId, String ticketCode, Map<String, Object> entityMap, Long userId, String userName) {
        String taskId = "";
        if (null == entityMap) {
            return taskId;
        }
        //批量更新验真字段
        Map<String, Object> updateMap = Maps.newHashMap();
        updateMap.put("check_task_id",""); //默认该字段为空字符串
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        if (ValidatorUtil.isEmpty(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return taskId;
        }
        String newTicketCode = entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString();
        // Only an item whose check flag is set, with non-empty verify fields, leads to a request.
        if (null != dictionaryMap && dictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckVerify()) {
                updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
                return taskId;
            }
            //组装验真数据
            JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
            //验证是否都为空
            if (null != verifyJson && verifyJson.size() != 0) {
                String response = verifyUtils.sendCompareVerifyRequest(tenantId, JSONObject.parseObject(verifyJson.toJSONString(),
                        VerifyEntity.class));
                if (StringHelp.safeIsEmpty(response)) {
                    updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.FAILED.getCode(),"发送验真失败，服务未响应请稍后重试.");
                    return taskId;
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (null != jsonObject && jsonObject.getString("code") != null) {
                    // On acceptance the result becomes both the stored check_task_id and the
                    // returned task id. Other codes keep check_task_id empty.
                    if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                        updateMap.put("check_status", CheckStatusEnum.CHECKING.getCode());
                        updateMap.put("check_task_id", jsonObject.getString("result"));
                        taskId = jsonObject.getString("result");
                    } else {
                        updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    }
                    // The message is stored as remark even when absent, and the requester and time
                    // are recorded for any response with a code.
                    updateMap.put("check_remark", jsonObject.getString("message"));
                    updateMap.put("check_user_id", userId);
                    updateMap.put("check_user_name", userName);
                    updateMap.put("check_request_time", System.currentTimeMillis());
                } else {
                    updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    updateMap.put("check_remark", "发送验真失败：" + response);
                }
                // The success and failure results are written in one update.
                ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
                return taskId;
            } else {
                //字段未配置
                //更新验真状态
                updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.DEFAULT.getCode(),"当前单证类型验真字段未配置.");
                return taskId;
            }
        } else {
            updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return taskId;
        }
    }

    /**
     * Writes status and remark, together with any fields already in the map.
     */
    private void updateVerify(Long ticketId, String ticketCode,Map<String, Object> updateMap,Integer checkStatus, String checkRemark) {
        updateMap.put("check_status", checkStatus);
        updateMap.put("check_remark", checkRemark);
        ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
    }

    /**
     * For new tickets only, stores the initial field values and sets is_add when the bill was
     * already backed.
     */
    @Override
    public void handleTicketAddFlag(Map<String, Object> entityMap, String ticketCode, Long ticketID, TicketRecogBean recogBean) {
        // A non-null ticketID means an update, so no initial snapshot is taken.
        if (ticketID == null && entityMap != null) {
            //保存票据的时候，处理原始值
            entityMap.put("ticket_initial_value", JSON.toJSONString(entityMap, SerializerFeature.WriteMapNullValue));
            //不是公共模板
            if(YesOrNoEnum.NO.getCode().equals(recogBean.getIsPublic())){
                // The snapshot, including null values, is taken before the is_add flag is set;
                // non-public templates stop after it.
                return;
            }
            String billCode = StringHelp.safeToString(entityMap.get("bill_code"));
            if (ValidatorUtil.isEmpty(billCode)) {
                return;
            }
            //查询稽核单据
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(recogBean.getTenantId(), billCode);
            // A bill with a back type greater than 0 marks the new ticket as added.
            if (baseBillEntity != null && baseBillEntity.getBackType() != null && baseBillEntity.getBackType() > 0) {
                //回流过标识1
                entityMap.put("is_add", YesOrNoEnum.YES.getCode());
            }
        }

    }


    /**
     * Deletes images only; their tickets are not touched here.
     */
    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        return imageService.deleteImages(tenantId, imageIds);
    }


    /**
     * Post-recognition hook; it matches the ticket to bills and tries to submit them.
     */
    public void postHandle(Long tenantId, Long useId, String userName, String entityCode, Map<String, Object> entityMap) {
        processMatchAndSubmitBill(tenantId, useId, userName, entityCode, entityMap);

    }


    private void processMatchAndSubmitBill(Long tenantId, Long useId, String userName, String entityCode, Map<String, Object> entityMap) {
        logger.info("-----processMatchAndSubmitBill,entityMap:{}", JSON.toJSONString(entityMap));
        // Bills matched or created for this ticket, then offered to submitAudit.
        List<BaseBillEntity> billEntityList = matchBill(tenantId, entityCode, entityMap);
        submitAudit(tenantId, useId, userName, billEntityList);
    }


    /**
     * Places a newly recognized, unhooked ticket on main-side bills whose tickets repeat it. It
     * creates copies for the bills without one and moves the ticket itself to one more bill.
     */
    @Override
    public List<BaseBillEntity> matchBill(Long tenantId, String entityCode, Map<String, Object> entityMap) {
        List<BaseBillEntity> billEntityList = new ArrayList<>();
        // Attachments and tickets that already have a bill code are never matched.
        if (EntityMeta.CompareTicketAttachment.code().equals(entityCode)) {
            return billEntityList;
        }
        String billCode = StringHelp.safeToString(entityMap.get(EntityMeta.CompareTicket.BILL_CODE.code()));
        if (ValidatorUtil.isNotEmpty(billCode)) {
            return billEntityList;
        }
        //单据下的主数据、副数据的匹配规则统一为：一张主数据匹配一张副数据
        String ticketCode = NameUtils.firstLowerName(entityCode.replaceAll("compare", ""));
        // The map's ticket_code is switched to the main-side code for the main search and back to
        // the compare code for the compare search; this modifies the caller's map.
        entityMap.put("ticket_code", ticketCode);
        List<Map<String, Object>> itemList = verifyResultService.getRepeatTicket(tenantId, new JSONObject(entityMap));
        //剔除未挂接
        itemList.removeIf(entry -> ValidatorUtil.isEmpty(entry.get(EntityMeta.Ticket.BILL_CODE.code())));
        // Only hooked main matches count.
        if (ValidatorUtil.isEmpty(itemList)) {
            return billEntityList;
        }
        entityMap.put("ticket_code", entityCode);
        List<Map<String, Object>> compareItemList = verifyResultService.getRepeatTicket(tenantId, new JSONObject(entityMap));
        //查询出的重复发票中已经存在的单据编号
        List<String> billNos = compareItemList.stream().filter(entry -> ValidatorUtil.isNotEmpty(entry.get(EntityMeta.CompareTicket.BILL_CODE.code()))).map(r -> StringHelp.safeToString(r.get(EntityMeta.CompareTicket.BILL_CODE.code()))).collect(Collectors.toList());

        // More compare matches than main matches means nothing to place.
        if (compareItemList.size() > itemList.size()) {
            return billEntityList;
        }

        // One copy for each main match beyond the compare matches. For example, main matches on
        // bills A, B and C, with compare matches being this ticket and one on A, give billNos [A]:
        // one copy goes to B and this ticket moves to C.
        for (int i = 0; i < itemList.size() - compareItemList.size(); i++) {
            //复制数据
            BaseBillEntity matchBill = findAndCopyData(tenantId, billNos, itemList, entityMap);
            billEntityList.add(matchBill);
        }
        //修改自身票据
        BaseBillEntity matchBill = findAndUpdateSelf(tenantId, billNos, itemList, entityMap);
        billEntityList.add(matchBill);
        return billEntityList;

    }


    /**
     * @apiNote 复制数据并匹配单据
     */
    public BaseBillEntity findAndCopyData(Long tenantId, List<String> billNos, List<Map<String, Object>> itemList, Map<String, Object> entityMap) {
        // Picks a main match on a bill not used yet.
        Map<String, Object> matchTicketMap = findTicket(billNos, itemList);
        String imageId = StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.IMAGE_ID.code()));
        String billCode = StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
        // The main image is copied as a new compare image; clearing the id makes the save insert.
        ImageEntity imageEntity = mainImageService.selectOne(Long.valueOf(imageId));
        imageEntity.setId(null);
        Long id = imageService.saveImages(Arrays.asList(imageEntity)).get(0);
        // The copied ticket drops its id, points to the new image, takes the scan time, clears its
        // repeat tag and is flagged as a copy.
        matchTicketMap.remove(EntityMeta.CompareTicket.ID.code());
        matchTicketMap.put(EntityMeta.CompareTicket.IMAGE_ID.code(), id);
        matchTicketMap.put(EntityMeta.CompareTicket.SCAN_TIME.code(), MapUtils.getLongValue(entityMap, EntityMeta.Ticket.SCAN_TIME.code()));
        matchTicketMap.put(EntityMeta.CompareTicket.REPEAT_TAG.code(), "");
        //复制票据
        String ticketCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.TICKET_CODE.code()))));
        // The ticket code is the main code prefixed with "compare_" and passed through NameUtils.
        matchTicketMap.put(EntityMeta.CompareTicket.TICKET_CODE.code(), ticketCode);
        matchTicketMap.put(EntityMeta.Ticket.COPY_FLAG.code(), true);
        ticketService.insertInheritTicketByCode(ticketCode, matchTicketMap);


        //复制主单据
        String lockKey = String.format("image:matchCompareBill:%s:%s", tenantId, billCode);
        // findAndCopyData and findAndUpdateSelf share one lock key per tenant and bill, so only
        // one of them creates the compare bill.
        boolean getLock = false;
        try {
            // A lock exception leaves getLock false, so no bill is created and the existing
            // compare bill, possibly null, is returned.
            getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 5 * 1000, 3, 1000);
        } catch (Exception e) {
            logger.error("redis获取锁失败:" + lockKey, e);
        }

        BaseBillEntity matchBill = null;
        try {
            BaseBillEntity compareBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            matchBill = compareBaseBillEntity;
            // The compare bill is created from the main bill. The main status is kept in
            // mainBillDataStatus, the new bill starts as to be submitted, the scan user and time
            // come from the ticket, and the type code is prefixed.
            if (getLock && compareBaseBillEntity == null) {
                BaseBillEntity baseBillEntity = mainBaseBillService.selectBaseBillByCode(tenantId, billCode);
                baseBillEntity.setId(null);
                baseBillEntity.setMainBillDataStatus(baseBillEntity.getBillDataStatus());
                baseBillEntity.setBillDataStatus(BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                baseBillEntity.setScanUserId(MapUtils.getLong(entityMap, EntityMeta.Ticket.SCAN_USER_ID.code()));
                baseBillEntity.setScanUserName(MapUtils.getString(entityMap, EntityMeta.Ticket.SCAN_USER_NAME.code()));
                baseBillEntity.setScanCreateTime(new Date(MapUtils.getLongValue(entityMap, EntityMeta.Ticket.SCAN_TIME.code())));
                String billTypeCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + baseBillEntity.getBillTypeCode()));
                baseBillEntity.setBillTypeCode(billTypeCode);
                Long billId = baseBillService.insertBillData(billTypeCode, BeanUtils.convertJSON(baseBillEntity));
                matchBill = baseBillEntity;
                matchBill.setId(billId);
            }
        } catch (Exception e) {
            logger.error("创建稽核单据异常", e);
        } finally {
            try {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            } catch (Exception e) {
                logger.error("redis释放锁失败:" + lockKey, e);
            }
        }

        // Rebuilding levels with a bill code hooks the copied image and recalculates the bill.
        resetLevel(tenantId, billCode);

        return matchBill;
    }

    /**
     * @apiNote 修改自身票据
     */
    public BaseBillEntity findAndUpdateSelf(Long tenantId, List<String> billNos, List<Map<String, Object>> itemList, Map<String, Object> entityMap) {
        // Returns null when every matched bill already has a compare ticket.
        Map<String, Object> matchTicketMap = findTicket(billNos, itemList);
        if (matchTicketMap == null) {
            return null;
        }
        String billCode = StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
        String imageId = StringHelp.safeToString(entityMap.get(EntityMeta.Ticket.IMAGE_ID.code()));
        // The recognized image and ticket are moved onto the matched bill. The ticket is marked
        // hooked and takes the main ticket's used and balance amounts.
        JSONObject modifyImage = new JSONObject();
        modifyImage.put(EntityMeta.CompareImage.BILL_CODE.code(), billCode);
        imageService.updateByParam(Long.valueOf(imageId), modifyImage);
        TicketEntity modifyTicketEntity = new TicketEntity();
        modifyTicketEntity.setId(StringHelp.safeStringToLong(StringHelp.safeToString(entityMap.get(EntityMeta.CompareTicket.ID.code()))));
        modifyTicketEntity.setBillCode(billCode);
        modifyTicketEntity.setIsHooked(YesOrNoEnum.YES.getCode());
        modifyTicketEntity.setUsedAmount(StringHelp.safeStringToBigDecimal(StringHelp.safeToString(matchTicketMap.get(EntityMeta.CompareTicket.USED_AMOUNT.code()))));
        modifyTicketEntity.setBalanceAmount(StringHelp.safeStringToBigDecimal(StringHelp.safeToString(matchTicketMap.get(EntityMeta.CompareTicket.BALANCE_AMOUNT.code()))));
        ticketService.updateBaseTicket(modifyTicketEntity);

        // The main bill is read before locking and used as the template when no compare bill
        // exists yet.
        BaseBillEntity baseBillEntity = mainBaseBillService.selectBaseBillByCode(tenantId, billCode);
        String lockKey = String.format("image:matchCompareBill:%s:%s", tenantId, billCode);
        boolean getLock = false;
        try {
            getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 5 * 1000, 3, 1000);
        } catch (Exception e) {
            logger.error("redis获取锁失败:" + lockKey, e);
        }

        BaseBillEntity matchBill = null;
        try {
            BaseBillEntity compareBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            matchBill = compareBaseBillEntity;
            if (getLock && compareBaseBillEntity == null) {
                baseBillEntity.setId(null);
                baseBillEntity.setMainBillDataStatus(baseBillEntity.getBillDataStatus());
                baseBillEntity.setBillDataStatus(BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                baseBillEntity.setScanUserId(MapUtils.getLong(entityMap, EntityMeta.Ticket.SCAN_USER_ID.code()));
                baseBillEntity.setScanUserName(MapUtils.getString(entityMap, EntityMeta.Ticket.SCAN_USER_NAME.code()));
                baseBillEntity.setScanCreateTime(new Date(MapUtils.getLongValue(entityMap, EntityMeta.Ticket.SCAN_TIME.code())));
                String billTypeCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + baseBillEntity.getBillTypeCode()));
                baseBillEntity.setBillTypeCode(billTypeCode);
                Long id = baseBillService.insertBillData(billTypeCode, BeanUtils.convertJSON(baseBillEntity));
                matchBill = baseBillEntity;
                matchBill.setId(id);
            }
        } catch (Exception e) {
            logger.error("创建稽核单据异常", e);
        } finally {
            try {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            } catch (Exception e) {
                logger.error("redis释放锁失败:" + lockKey, e);
            }
        }

        // The bill is recalculated after the move and the possible creation.
        updateRecogBillInfo(tenantId, billCode);
        return matchBill;
    }

    /**
     * Returns the first item whose bill code is not yet in billNos and adds that code. For
     * example, billNos [A] with items on A and B picks B, so repeated calls choose different
     * bills.
     */
    public Map<String, Object> findTicket(List<String> billNos, List<Map<String, Object>> itemList) {
        Map<String, Object> matchTicketMap = null;
        for (Map<String, Object> map : itemList) {
            String billCode = StringHelp.safeToString(map.get(EntityMeta.CompareTicket.BILL_CODE.code()));
            if (!billNos.contains(billCode)) {
                matchTicketMap = map;
                billNos.add(billCode);
                break;
            }
        }
        return matchTicketMap;
    }

  /**
   * 提交稽核
   */
  @Override
  public void submitAudit(Long tenantId,Long useId,String userName, List<BaseBillEntity> billEntityList) {
    // Tries to lock and announce each bill that passes every submit gate; failures are logged and
    // skipped per bill.
    if(ValidatorUtil.isEmpty(billEntityList)){
      return;
    }

    // The compare config is read once and reused for every bill.
    Map<String, TicketCompareConfig> ticketCompareConfigMap = compareTicketService.queryTicketCompareConfig(tenantId);

    for (BaseBillEntity baseBillEntity : billEntityList) {
      if(baseBillEntity == null){
        continue;
      }
      if(ValidatorUtil.isEmpty(baseBillEntity.getBillCode())){
        continue;
      }

      // Bills without tickets are never submitted automatically.
      int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(),baseBillEntity.getBillCode(), "");
      if(ticketCount==0){
        logger.warn("单据{}下发票数量为0",baseBillEntity.getBillCode());
        continue;
      }



      // The commit check goes through the dispatcher, so a tenant-specific override applies.
      Tuple2<Boolean,String> checkCommitTuple2 = beanDispatcher.dispatch(tenantId,DefaultCompareBillImageTicketServiceImpl.class).checkCommit(tenantId, baseBillEntity.getBillCode());
      if (!checkCommitTuple2._1()){
        logger.warn("单据{}不符合提交规则:{}",baseBillEntity.getBillCode(),checkCommitTuple2._2());
        continue;
      }
      //查询配置项
      BillSubmitCompareConfig billSubmitCompareConfig = configService.selectDictObj(tenantId, DictEnum.BILL_SUBMIT_COMPARE_CONFIG.getCode(), BillSubmitCompareConfig.class);
      //未开启自动提交
      if(billSubmitCompareConfig == null || YesOrNoEnum.NO.getCode().equals(billSubmitCompareConfig.getAutoSubmitEnble())){
        // Auto submit requires the config to exist and not be set to no.
        logger.warn("单据{}所属租户{}未开启自动提交",baseBillEntity.getBillCode(),tenantId);
        continue;
      }

      Integer isMultipurposeTicket = configSettingsService.select(tenantId, ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
      //底账余额不满足条件，不允许提交
      List<TicketEntity> ticketEntityList = mainTicketService.selectBaseTicketByBillCodes(tenantId, TicketInvoice.code(), Arrays.asList(baseBillEntity.getBillCode()));
      // With multipurpose tickets, any CompareTicketInvoice in the main list with a positive
      // balance blocks submission.
      if(ticketEntityList.stream().anyMatch(item -> YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && CompareTicketInvoice.code().equals(item.getTicketCode()) &&
              item.getBalanceAmount().compareTo(BigDecimal.ZERO) > 0)){
        logger.warn("单据{}下有发票余额不为0",baseBillEntity.getBillCode());
        continue;
      }

      //提交时可稽核发票与主单据数量一致
      if(YesOrNoEnum.YES.getCode().equals(billSubmitCompareConfig.getCheckCompareCount())
              && org.apache.commons.collections4.MapUtils.isNotEmpty(ticketCompareConfigMap)){
        // When enabled, the bill's configured-type ticket counts on the main and compare side must
        // be equal.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(CompareTicket.TENANT_ID.code(),eq,  baseBillEntity.getTenantId())
                .field(CompareTicket.BILL_CODE.code(),eq, baseBillEntity.getBillCode())
                .field(CompareTicket.INVOICE_TYPE.code(),in, ticketCompareConfigMap.keySet())
                .build();
        int count = ticketService.countByCondition(EntityMeta.Ticket.code(), queryRequest);
        int compareCount = ticketService.countByCondition(CompareTicket.code(), queryRequest);
        if(count != compareCount){
          logger.warn("单据{}下可稽核发票数量{}与主单据可稽核发票数量{}不相等",baseBillEntity.getBillCode(),compareCount,count);
          continue;
        }
      }

      //表达式校验
      String expression = billSubmitCompareConfig.getExpression();
      if(StringUtils.isNotBlank(expression)){
        ExpressionParser parser = new SpelExpressionParser();
        // The expression runs in a read-only context with the bill as #obj, for example
        // "#obj.billCode != null". A false result, a null result (which fails inside the try when
        // unboxed) or any error skips the bill.
        EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
        context.setVariable("obj", baseBillEntity);
        try {
          Boolean result = parser.parseExpression(expression).getValue(context, Boolean.class);
          if(!result){
            logger.warn("单据{}稽核表达式[{}]不通过",baseBillEntity.getBillCode(),expression);
            continue;
          }
        }catch (Exception e){
          logger.error("单据{}稽核表达式执行异常 {}",baseBillEntity.getBillCode(),e);
          continue;
        }
      }
      String backFlag = null;
      // Back flag _1 becomes _2 with the lock; any other value is passed as null.
      if(BackFlag._1.getCode().equals(baseBillEntity.getBackFlag())){
        backFlag = BackFlag._2.getCode();
      }

      billFacade.updateBillDataStatus(Arrays.asList(baseBillEntity.getId()), BillDataStatusEnum.BENN_LOCKED.getCode(), backFlag);

      CompareBillCommitEvent compareBillCommitEvent = new CompareBillCommitEvent(this, tenantId, Arrays.asList(baseBillEntity.getBillCode()),useId,userName, baseBillEntity.getCreateUserCode());
      // The commit event carries the bill code, the submitting user and the bill creator's code.
      applicationContext.publishEvent(compareBillCommitEvent);
    }


  }

  /**
   * 处理发票sheet状态
   */
  @Override
  public void handleTicketSheet(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
    // Updates is_exist_sheet on compare invoices that share a code and number, when one sheet of a
    // special invoice is hooked or deleted.
    if(ValidatorUtil.isEmpty(ticketEntityList)){
      return;
    }

    List<Ticket> updateIsExistSheetTicket = Lists.newArrayList();
    List<Ticket> deleteIsExistSheetTicket = Lists.newArrayList();

    // Only S and SZ invoices on the invoice or deduction sheet are considered.
    ticketEntityList.stream().filter(ticketEntity -> Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(ticketEntity.getInvoiceType()))
            .filter(ticketEntity -> Arrays.asList(InvoiceSheetEnum.INVOICE.getCode(), InvoiceSheetEnum.DEDUCTION.getCode()).contains(ticketEntity.getInvoiceSheet()))
            .forEach(ticketEntity -> {
              // Same code and number invoices from the compare invoice entity, filtered to S or SZ
              // on sheet _1 or _2.
              List<Ticket> entityList = ticketService.selectTicketByInvoiceNoCode(tenantId, ticketEntity.getInvoiceCode(), ticketEntity.getInvoiceNo(), CompareTicketInvoice.code())
                      .stream().map(Ticket::fromOQSMap)
                      .filter(ticket -> Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(ticket.getInvoiceType()))
                      .filter(ticket -> Arrays.asList(InvoiceSheet._1.getCode(), InvoiceSheet._2.getCode()).contains(ticket.getInvoiceSheet()))
                      .collect(Collectors.toList());

              switch (operateEnum){
                case HOOK:
                  //存在不同sheet,加入待更新列表
                  if(entityList.stream().anyMatch(ticket -> !StringUtils.equals(String.valueOf(ticketEntity.getInvoiceSheet()), ticket.getInvoiceSheet()))){
                    // On hook, when any sibling has a different sheet, the whole set is flagged as
                    // having the other sheet.
                    updateIsExistSheetTicket.addAll(entityList);
                  }
                  break;
                case DELETE:
                  //去除正在操作项
                  List<Ticket> noSelfList = entityList.stream().filter(ticket -> !ticket.getId().equals(ticketEntity.getId())).collect(Collectors.toList());
                  //操作后sheet并不存在
                  if(noSelfList.stream().noneMatch(ticket -> StringUtils.equals(String.valueOf(ticketEntity.getInvoiceSheet()), ticket.getInvoiceSheet()))){
                    // On delete, when no other invoice keeps this sheet, the remaining siblings
                    // lose the flag. UN_HOOK changes nothing here.
                    deleteIsExistSheetTicket.addAll(noSelfList);
                  }
                  break;
                default:
                  break;
              }
      });

      updateSheet(updateIsExistSheetTicket, YesNo._1.getCode());
      updateSheet(deleteIsExistSheetTicket, YesNo._0.getCode());
  }

  private void updateSheet(List<Ticket> ticketEntityList, String isExistSheet){
    if(CollectionUtils.isEmpty(ticketEntityList)){
      return ;
    }
    // Only tickets whose flag actually changes are written and queued for a recheck.
    List<Long> ids = ticketEntityList.stream()
            .filter(ticketEntity -> !isExistSheet.equals(String.valueOf(ticketEntity.getIsExistSheet())))
            .map(Ticket::getId)
            .collect(Collectors.toList());
    if(CollectionUtils.isEmpty(ids)){
      return;
    }
    Map<String, Object> update = new HashMap<>();
    update.put(EntityMeta.Ticket.IS_EXIST_SHEET.code(), isExistSheet);
    newTicketService.updateMulti(ids, update, EntityMeta.CompareTicketInvoice.code());

    //发送联次异常预警消息
    ticketEntityList.stream().filter(ticketEntity -> !isExistSheet.equals(String.valueOf(ticketEntity.getIsExistSheet()))).forEach(ticketEntity -> {
      Map<String, Object> paramMap = Maps.newHashMap();
      paramMap.put("ticketId", ticketEntity.getId());
      paramMap.put("ticketCode", ticketEntity.getTicketCode());
      paramMap.put("source", "计算联次异常预警");
      Map<String, Object> headers = new HashMap<>();
      headers.put("tenantCode", ticketEntity.getTenantCode());
      rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
    });
  }


  /**
   * 清单关联计算
   */
  private void handleSalesList(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum)
  {
    // Queues a recheck of the other side when an invoice with a sales list, or a sales list, is
    // hooked or deleted.
    if(CollectionUtils.isEmpty(ticketEntityList)){
      return ;
    }
    //发票与销货清单互相关联计算
    ticketEntityList.stream().filter(ticket -> Arrays.asList(CompareTicketInvoice.code(), EntityMeta.CompareTicketSalesList.code()).contains(ticket.getTicketCode()))
            .filter(ticket -> StringUtils.isNoneBlank(ticket.getInvoiceCode(), ticket.getInvoiceNo()))
            .forEach(ticket -> {
              // An invoice flagged as having a sales list queues its sales lists with the same
              // code and number.
              if(CompareTicketInvoice.code().equals(ticket.getTicketCode()) &&
                      YesOrNoEnum.YES.getCode().equals(ticket.getIsSalesList())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.CompareTicketSalesList.code());
                tickets.forEach(map -> {
                  Map<String, Object> paramMap = Maps.newHashMap();
                  paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                  paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                  paramMap.put("source", "销货清单关联计算");
                  Map<String, Object> headers = new HashMap<>();
                  headers.put("tenantCode", ticket.getTenantCode());
                  rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
                });
              }

              // A sales list queues the invoices with the same code and number; tickets missing
              // either value are skipped.
              if(EntityMeta.CompareTicketSalesList.code().equals(ticket.getTicketCode())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), CompareTicketInvoice.code());
                tickets.forEach(map -> {
                  Map<String, Object> paramMap = Maps.newHashMap();
                  paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                  paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                  paramMap.put("source", "销货清单关联计算");
                  Map<String, Object> headers = new HashMap<>();
                  headers.put("tenantCode", ticket.getTenantCode());
                  rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
                });
              }
            });
  }

    /**
     * Re-runs the exception and warning rules on the rule-checked tickets (reserved2 "1") of a bill,
     * or of one image when no bill code is given. Returns {rechecked, exception change, warning
     * change}, or null when no such ticket exists.
     */
    @Override
    public Integer[] recheckTicketExceWarn(Long tenantId, String billCode, Long imageId) {
        // A bill code takes precedence over the image id; with neither, nothing is found and null
        // is returned.
        List<TicketEntity> tickets = ValidatorUtil.isNotEmpty(billCode) ? ticketService.selectBaseTicketByBillCode(tenantId, billCode)
                : ValidatorUtil.isNotEmpty(imageId) ? ticketService.selectBaseTicketByImageID(imageId) : new ArrayList<>();
        tickets = tickets.stream().filter(r -> "1".equals(r.getReserved2())).collect(Collectors.toList());
        if (tickets.isEmpty()) {
            return null;
        }
        Integer[] num = {0, 0, 0};
        tickets.forEach(r -> {
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            // Tickets without a concrete row or with an empty rule result are neither written nor
            // counted.
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
            if (null == updateJson || updateJson.isEmpty()) {
                return;
            }
            if (ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), updateJson) > 0) {
                updateImageExceWarnData(tenantId, r.getImageId());
            }
            // The first counter counts results whose reserved2 equals the yes code.
            if (YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("reserved2"))) {
                num[0]++;
            }
            // Change counters add +1 for no to yes and -1 for yes to no. For example, two new
            // exceptions and one cleared exception give 1.
            num[1] += statusChange(r.getExceptionStatus(), updateJson.getInteger("exception_status"));
            num[2] += statusChange(r.getWarningStatus(), updateJson.getInteger("warning_status"));
        });
        return num;
    }

    private int statusChange(Integer oldStatus, Integer newStatus) {
        // A missing or unchanged status gives 0.
        if (null == newStatus || null == oldStatus || oldStatus.equals(newStatus)) {
            return 0;
        }
        // Any change from a value other than no or yes also gives 0.
        return YesOrNoEnum.NO.getCode().equals(oldStatus) ? 1 : YesOrNoEnum.YES.getCode().equals(oldStatus) ? -1 : 0;
    }

    /**
     * Counts the bill's warning and exception tickets, adds one for each bill-level warning or
     * exception found by the tenant's bill check, and puts the flags and counts into updateJson.
     */
    @Override
    public void recheckBillExceWarnNum(BaseBillEntity baseBillEntity, JSONObject updateJson) {
        int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        // The bill check's fields are merged first, so the info values read below include those
        // results.
        updateJson.putAll(beanDispatcher.dispatch(baseBillEntity.getTenantId(), DefaultCompareBillExeptionWarnService.class).check(baseBillEntity));
        if (ValidatorUtil.isNotEmpty(updateJson.getString("warning_info"))) {
            warningCount++;
        }
        if (ValidatorUtil.isNotEmpty(updateJson.getString("exception_info"))) {
            exceptionCount++;
        }
        // Counts and flags overwrite same-named keys from the merge. For example, 2 warning
        // tickets plus a warning_info give a warning count of 3.
        updateJson.put("is_warning", warningCount > 0 ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
        updateJson.put("is_exception", exceptionCount > 0 ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
        updateJson.put("warning_count", warningCount);
        updateJson.put("exception_count", exceptionCount);
    }

    /**
     * Commits an image with the sales lists and attachments that hang on it: their tickets get the
     * commit status, and every image is cleared of warnings, return and hang state. Returns the ids
     * of the images committed.
     */
    @Override
    public List<Long> updateImageCommit(Long imageId, Long tenantId, Long userId, String userName, Date commitTime, Integer ticketCheckStatus) {
        List<Long> updateIds = Lists.newArrayList(imageId);
        // Sales lists and attachments hanging on the image are committed with it.
        List<TicketEntity> salesList = selectIsExistSalesListAndAttch(tenantId, Arrays.asList(imageId));
        if (ValidatorUtil.isNotEmpty(salesList)) {
            Map<String, Object> updateTicket = Maps.newHashMap();
            // setTicketCommit fills the shared map once, and it is applied to each of those
            // tickets.
            ticketService.setTicketCommit(updateTicket, ticketCheckStatus, userId, userName, commitTime);
            salesList.forEach(r -> ticketService.updateTicketByParam(r.getId(), EntityMeta.CompareTicket.code(), updateTicket));
            // Their image ids are appended without de-duplication, so an image with two such
            // tickets is updated twice.
            updateIds.addAll(salesList.stream().map(TicketEntity::getImageId).collect(Collectors.toList()));
        }
        updateIds.forEach(id -> {
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(id);
            imageEntity.setWarningInfo("");
            imageEntity.setExceptionInfo("");
            imageEntity.setExceptionStatus(YesOrNoEnum.NO.getCode());
            imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
            imageEntity.setCommitUserId(userId);
            imageEntity.setCommitUserName(userName);
            imageEntity.setCommitTime(commitTime);
            imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            imageEntity.setReturnType(BackTypeEnum.DEFAULT.getCode());
            imageEntity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
            imageEntity.setReturnRemark("");
            imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
            imageService.updateImageSelective(imageEntity);
        });
        return updateIds;
    }

    /**
     * The bill's invoices (of the five special invoice kinds) and other tickets, each as its ticket
     * row with the image's file order and the invoice type's name; attachments are left out.
     */
    @Override
    public List<Map<String, Object>> selectTicketListByInvoiceCover(Long tenantId, String billCode) {
        List<ImageEntity> images = imageService.selectImageByBillCode(tenantId, billCode);
        Map<Long, String> imageOrder = new HashMap<>();
        images.forEach(r -> imageOrder.put(r.getId(), r.getFileOrder()));
        // An empty image list skips the ticket query.
        List<TicketEntity> tickets = images.isEmpty() ? new ArrayList<>()
                : ticketService.selectBaseTicketByImageIds(tenantId, new ArrayList<>(imageOrder.keySet()));
        List<Map<String, Object>> mapList = Lists.newArrayList();
        List<String> coverTypes = Arrays.asList(InvoiceTypeEnum.S.getCode(), InvoiceTypeEnum.C.getCode(),
                InvoiceTypeEnum.CE.getCode(), InvoiceTypeEnum.CJ.getCode(), InvoiceTypeEnum.SE.getCode());
        tickets.forEach(ticket -> {
            if (EntityMeta.CompareTicketAttachment.code().equals(ticket.getTicketCode())) {
                return;
            }
            Map<String, Object> map = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), ticket.getTicketCode(), ticket.getId());
            if (null == map) {
                return;
            }
            if (imageOrder.get(ticket.getImageId()) != null) {
                map.put("file_order", imageOrder.get(ticket.getImageId()));
            }
            // Invoices are kept only for the five listed types; their description comes from
            // InvoiceTypeEnum, or is empty when no enum matches.
            if (EntityMeta.CompareTicketInvoice.code().equals(ticket.getTicketCode())) {
                String invoiceType = String.valueOf(map.get("invoice_type"));
                if (coverTypes.contains(invoiceType)) {
                    InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(EntityMeta.TicketInvoice.code() + "_" + invoiceType);
                    map.put("invoice_type_desc", invoiceTypeEnum == null ? "" : invoiceTypeEnum.getName());
                    mapList.add(map);
                }
            } else if (EntityMeta.CompareTicketOther.code().equals(ticket.getTicketCode())) {
                map.put("invoice_type_desc", "普通发票");
                mapList.add(map);
            }
        });
        return mapList;
    }

    /**
     * For the returned bills among those deleted: their tickets that were already sent are marked
     * ext status 99 with back type 1, and their images are synced again.
     */
    @Override
    public void billReturnDeleteSend(Long tenantId, List<BaseBillEntity> billEntityList) {
        List<String> billCodes = billEntityList.stream().filter(r -> BillDataStatusEnum.BEEN_RETURNED.getCode().equals(r.getBillDataStatus()))
                .map(BaseBillEntity::getBillCode).collect(Collectors.toList());
        if (billCodes.isEmpty()) {
            return;
        }
        // Tickets with a commit status other than _0 count as already sent.
        List<TicketEntity> sentTickets = ticketService.selectBaseTicketByBillCodes(tenantId, billCodes).stream()
                .filter(r -> !Integer.valueOf(CommitStatus._0.getCode()).equals(r.getCommitStatus())).collect(Collectors.toList());
        if (sentTickets.isEmpty()) {
            return;
        }
        Map<String, Object> update = new HashMap<>();
        update.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatus._99.getCode());
        update.put(EntityMeta.Ticket.BACK_TYPE.code(), BackType._1.getCode());
        ticketFacade.updateMulti(sentTickets.stream().map(TicketEntity::getId).collect(Collectors.toList()), update, EntityMeta.CompareTicket.code());
        // syncTicket is called once per ticket, so an image holding several sent tickets is synced
        // several times.
        sentTickets.forEach(r -> syncTicket(tenantId, r.getImageId()));
    }
}
