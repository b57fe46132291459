package com.calnelor.elephant.image.core.expand.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.bill.VerifyStatusEnum;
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
import com.calnelor.elephant.image.core.expand.excewarn.DefaultBillExeptionWarnService;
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
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.business.util.TextRateUtil;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import java.util.Optional;
import org.springframework.util.CollectionUtils;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.expand.bean.HookTicketBean;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.dict.IsPublic;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import java.util.concurrent.Future;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import java.util.Date;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import io.vavr.Tuple2;
import java.io.InputStream;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.imagesaas.entity.Ticket;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceResponse;
import com.calnelor.imagesaas.dict.SpecialInvoiceFlag;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.SystemLabel;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import jodd.util.StringUtil;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.general.utils.GeneralUtil;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.imagesaas.dict.InvoiceSheet;
import java.util.Comparator;
import java.util.TreeSet;
import com.calnelor.elephant.image.core.business.enums.ExceptionWarningEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.imagesaas.dict.BackType;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.ExtStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.MultipurposeTicketModel;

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

    /**
     * Bill rows: lookup by code or id, inserts, selective updates, return updates, and the count
     * of locked or submitted bills that the reuse rules depend on.
     */
    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    /**
     * Publishes follow-up work. Ticket rechecks go to the direct exchange as
     * checkTicketExceWarnQueue, bill rechecks as billTicketExceptionQueue, and bill-complete
     * notices go to the topic exchange as websocketNoticeQueue. Every message built in this class
     * carries a tenantCode header.
     */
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

    /**
     * Resolves the tenant's implementation of a class at run time. This lets
     * checkConsecutiveNumber, unHookDeleteRepeatAndReuse and the bill exception check be replaced
     * per tenant, while this class still fixes the order in which they run.
     */
    @Autowired
    private BeanDispatcher beanDispatcher;

    /**
     * Distributed locks. insertOrUpdateBillRecogInfo takes a per-bill lock. The key
     * image:checkTicketRepeat:<id> is taken per image id by manualHookImagesAmount and per ticket
     * id by setTicketInfo.
     */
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

    /**
     * Runs one task per ticket in unhookImages. The caller waits on every Future before the images
     * are unhooked, so only that step is parallel.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private BillService billService;

    @Autowired
    private PubSubUtils pubSubUtils;

    @Autowired
    private ContextService contextService;

    /**
     * Maps a tenant id to the tenant code that is put in the tenantCode header of queued messages
     * built from a tenant id.
     */
    @Autowired
    protected MultiOQSUtil multiOQSUtil;

    @Autowired
    private SpecialInvoiceService specialInvoiceService;

    /**
     * Image service of the collect layer. It is used next to imageService to count unrecognised
     * images and for the typed Image lookups in the sync packaging.
     */
    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

    /**
     * Ticket service of the collect layer. Its queries take the entity code, which lets the sync
     * methods read the compare tables as well as the normal ones.
     */
    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;

    @Autowired
    private UserCenterFacade userCenterFacade;

    @Autowired
    private BatchService batchService;

    /**
     * Created with getClass(), so log lines written from a tenant subclass carry the subclass
     * name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Deletes the images and tickets of the given bills through deleteImageAndTicketByImageIds,
     * then deletes the bill rows themselves. The result is true only when the image step returned
     * true and at least one bill row was deleted.
     */
    @Override
    public boolean deleteBillData(Long tenantId, List<String> billCodes,boolean isPrePayment){

        //根据单据编号获取对应的影像id
        List<Long> imageIds =imageService.selectImageIdsByBillCodes(tenantId,billCodes);

        //根据多个影像id 删除重复复用相关信息，删除和所有影像id关联的影像和单据信息
        boolean result = deleteImageAndTicketByImageIds(tenantId,imageIds);

        // The bill delete sits on the left of &&, so it runs even when the image step already
        // failed. An empty bill list, or zero deleted rows, makes the result false.
        result = baseBillService.deleteListBillData(tenantId, billCodes) > 0 && result;
        return result;
    }

    /**
     * Removes images and the rows that hang off them, in a fixed order: file rows, batch counters,
     * amount rollback, repeat and reuse cleanup, image and ticket delete, queued rechecks of
     * parent tickets, the sales-list step, and finally the level reset and recalculation of the
     * affected bills. Tickets are read once up front because the later steps still need their data
     * after the rows are gone.
     */
    @Override
    public boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds) {
        // An empty or null id list does nothing and reports success, so callers can pass the
        // result of an empty lookup straight in.
        if(ValidatorUtil.isEmpty(imageIds)){
            return true;
        };
        // Images are loaded before anything is deleted. Their file ids, batch numbers, recognition
        // states and bill codes are all taken from this list.
        List<ImageEntity> images = imageService.selectImages(tenantId,imageIds);

        // 删除影像文件表
        List<Long> imageFileIds = images.stream().filter(image -> ValidatorUtil.isNotEmpty(image.getFileId()))
                .map(ImageEntity::getFileId).distinct().collect(Collectors.toList());
        if(ValidatorUtil.isNotEmpty(imageFileIds)) {
            // Only file rows whose transform status is _1 or _3 are deleted; file rows in any
            // other transform state are kept. Several images sharing one file id cause a single
            // lookup, because the ids were made distinct.
            List<Long> fileIds = imageFileService.selectByFileIds(imageFileIds).stream()
                    .filter(imageFile -> Arrays.asList(TransformStatus._1.getCode(), TransformStatus._3.getCode()).contains(imageFile.getTransformStatus()))
                    .map(ImageFile::getId).collect(Collectors.toList());
            imageFileService.deleteImageFileByIds(fileIds);
        }

        // Batch counters are rolled back per image. Images not yet recognised, or still in
        // recognition, lower the batch total. Finished images, or images with status 3, lower the
        // finished count. Any other status leaves both counters as they are.
        images.forEach(image -> {
            if(Arrays.asList(RecStatusEnum.NOT_REC.getCode(), RecStatusEnum.IN_REC.getCode()).contains(image.getRecStatus())) {
                batchService.decrAndGetTotal(image.getCreateUserId(), image.getBatchNo());
            } else if(Arrays.asList(RecStatusEnum.FINISH_REC.getCode(), 3).contains(image.getRecStatus())) {
                batchService.decrAndGetFinish(image.getCreateUserId(), image.getBatchNo());
            }
        });

        // Bill codes are collected per image and not made distinct, so a bill with three deleted
        // images is reset and queued three times at the end. Empty codes are dropped later by the
        // isNotEmpty filter.
        List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());

        // Tickets are also read before deletion. The amount rollback, the linked-ticket ids, the
        // ticket delete and the sales-list handling below all depend on this snapshot.
        List<Map<String,Object>> ticketList = ticketService.selectTicketByImageIds(tenantId,imageIds);

        //计算已用金额（非复用）--确认金额
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        // With one-ticket-multi-use on, each ticket's used amount is handed back through
        // calculateAmount with DELETE before the rows disappear. For example, balance 700 with
        // used 300 becomes balance 1000 on all ticket rows with that invoice code and number.
        if(YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
            for (Map<String, Object> ticket : ticketList) {
                calculateAmount(tenantId,ticket, MathUtils.getBigDecimal(ticket.get(EntityMeta.Ticket.USED_AMOUNT.code())), OperateEnum.DELETE);
            }
        }

        //删除所有复用
        StopWatch stopWatch = new StopWatch("删除影像事务");
        stopWatch.start("删除重复复用");
        // Repeat and reuse marks are cleared while the images and tickets still exist, because
        // checkTicketRepeatAndReuse finds the tickets by image id and would find none after the
        // delete.
        checkTicketRepeatAndReuse(tenantId,imageIds,OperateEnum.DELETE,null);
        stopWatch.stop();

        //收集关联单证id,用于发队列重算关联单证异常数据
        List<Map<String, Object>> mapList = ticketList.stream().filter(ticketMap -> ValidatorUtil.isNotEmpty(ticketMap.get("ticketOTMTicket.id"))).collect(Collectors.toList());
        // Parent ticket ids come from the ticketOTMTicket.id column of the snapshot. Ids of zero
        // or below, and duplicates, are dropped, so each parent is queued at most once.
        List<Long> ticketOTMTicketIdList = Lists.newArrayList();
        for (Map<String, Object> map : mapList) {
            Long ticketOTMTicketId = Long.valueOf(map.get("ticketOTMTicket.id").toString());
            if (!ticketOTMTicketIdList.contains(ticketOTMTicketId) && ticketOTMTicketId > 0) {
                ticketOTMTicketIdList.add(ticketOTMTicketId);
            }
        }

        //删除所有的影像
        stopWatch.start("删除影像");
        // Deletion goes through the overridable deleteImages, so a subclass can change how images
        // are removed without changing this sequence.
        boolean isSuccess = deleteImages(tenantId,imageIds);
        stopWatch.stop();
        //删除所有的单证信息
        stopWatch.start("删除单证");
        // A ticket delete count of zero still passes the >= 0 test. deleted is therefore false
        // only when the image delete reported failure.
        boolean deleted = ticketService.deleteBaseTicketByIds(ticketList.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code()))
                .collect(Collectors.toList())) >= 0 && isSuccess;
        stopWatch.stop();
        logger.info("删除耗时：{}",stopWatch.prettyPrint());

        //发队列,重算关联单证异常数据
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // Parent recheck messages are sent before the deleted check, so they go out even when this
        // method then returns false. A parent that is no longer in the ticket table is skipped.
        ticketOTMTicketIdList.forEach(ticketOTMTicketId -> {
            Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), ticketOTMTicketId);
            if (ValidatorUtil.isNotEmpty(ticketMap)) {
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", ticketOTMTicketId);
                paramMap.put("ticketCode",ticketMap.get("ticket_code"));
                paramMap.put("source", "删除后重算挂接单证");
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap,headers);
            }
        });

        // On failure the method stops here. The sales-list step, the bill level reset and the bill
        // recalculation do not run.
        if(!deleted){
            logger.error("删除影像和单证失败,imageIds:【{}】",imageIds);
            return false;
        }

        // The DELETE sales-list step runs here on the pre-delete snapshot, because
        // checkTicketRepeatAndReuse above only runs its sales-list step for HOOK.
        handleSalesList(tenantId, ticketList.stream().map(ticket -> BeanUtils.convertObject(ticket, TicketEntity.class)).collect(Collectors.toList()), OperateEnum.DELETE);

        //重置单据等级并发队列重算单据
        billCodes.stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).forEach(billCode -> {
            // The image hierarchy of each affected bill is rebuilt at once through onlyResetLevel,
            // while the bill's counts are recomputed later by whoever consumes
            // billTicketExceptionQueue.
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
        // Returns the dictionary links to remove for the deleted tickets. The dictionary service
        // works out the links from the remaining entity list.
        List<TicketEntity> entities = ticketService.selectTicketList(ticketDataIds, ticketCode);
        // If nothing is found, an empty map is returned, so the caller has no dictionary links to
        // remove.
        if (ValidatorUtil.isEmpty(entities)) {
            logger.warn("没有找到可操作的数据ticketIds:【{}】", ticketDataIds);
            return new HashMap<>();
        }
        // With multi-use tickets, a ticket is removed from the list when its image is still the
        // main image of some ticket of this code. Only images that are no longer referenced then
        // have their dictionary links returned for removal. Tickets with copyFlag TRUE do not add
        // their image ids to the query.
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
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
        // The bill is read first but only used after both completeness checks. A bill with
        // unfinished images or tickets returns false and keeps its previous counts and calculate
        // status.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId,billCode);
        //判断是否所有的影像已经计算完成

        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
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
            // Electric tickets are those whose invoice type is in Constants.ELECTRIC_INVOICE_TYPE;
            // paper_count is the remainder. For example, 7 tickets of which 3 are electric give
            // electric_count 3 and paper_count 4.
            int electricCount = ticketService.countByCondition(EntityMeta.Ticket.code(), new RequestBuilder().field(EntityMeta.CompareTicket.TENANT_ID.code(), ConditionOp.eq, baseBillEntity.getTenantId())
                    .field(EntityMeta.CompareTicket.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .field(EntityMeta.CompareTicket.INVOICE_TYPE.code(), ConditionOp.in, Constants.ELECTRIC_INVOICE_TYPE).build());
            int paperCount = ticketCount - electricCount;
            Integer isWarning = YesOrNoEnum.NO.getCode();
            Integer isException = YesOrNoEnum.NO.getCode();
            Integer imageException = ImageExceptionStatusEnum.NO.getCode();//影像是否异常
            if(ValidatorUtil.isNotEmpty(update.getString("warning_info"))){
                warningCount = warningCount+1;
            }
            if(ValidatorUtil.isNotEmpty(update.getString("exception_info"))){
                exceptionCount = exceptionCount+1;
            }
            // is_warning and is_exception become YES when at least one warning or exception was
            // counted. The raw counts are stored next to them as warning_count and
            // exception_count.
            if(warningCount > 0){
                isWarning = YesOrNoEnum.YES.getCode();
                imageException = ImageExceptionStatusEnum.WARNING.getCode();
            }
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
            // The add and change flags and the merged exception and warning keys are written into
            // the same update object, so the bill row changes through one selective update
            // together with the counts and the complete calculate status.
            handleAddAndChangeFlag(tenantId,billCode,update);
            collectExceptionAndWarning(tenantId, billCode, update);
            baseBillService.updateByBillIdSelective(baseBillEntity.getId(),update);
            // After the update, a websocket notice for the bill's creator is published on the
            // topic exchange, with the tenant code taken from the bill row.
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType",WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
            mqMessage.put("tenantId",tenantId);
            mqMessage.put("source","单据计算完成");
            mqMessage.put("createUserId",baseBillEntity.getCreateUserId());
            mqMessage.put("billCode",billCode);
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode",baseBillEntity.getTenantCode());
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue",mqMessage,headers);
            return true;
        }
        // A missing bill returns false even when all its images and tickets are finished.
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
        // Only the status and key columns are requested. Keys of tickets whose status is 1 are
        // split on commas and merged into sets, so duplicates collapse: exception keys "a,b" and
        // "b,c" give {a,b,c}. The HashSet decides the order of the stored text.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
                .item(EntityMeta.Ticket.EXCEPTION_STATUS.code(), EntityMeta.Ticket.WARNING_STATUS.code(), EntityMeta.Ticket.EXCEPTION_KEY.code(), EntityMeta.Ticket.WARNING_KEY.code())
                .build();
        DataCollection<Map<String, Object>> tickets = baseFacade.findByCondition(EntityMeta.Ticket.code(), queryRequest);
        // A bill without tickets gets both fields set to empty text, which clears keys left from
        // an earlier run.
        if (tickets.getRowNum() <= 0) {
            jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), "");
            jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), "");
            return;
        }
        Set<String> exceptionKeys = tickets.getRows().stream()
                            .filter(ticket -> YesNo._1.getCode().equals(ticket.get(EntityMeta.Ticket.EXCEPTION_STATUS.code())))
                            .filter(ticket -> ValidatorUtil.isNotEmpty(ticket.get(EntityMeta.Ticket.EXCEPTION_KEY.code())))
                            .map(ticket -> ticket.get(EntityMeta.Ticket.EXCEPTION_KEY.code()).toString().split(","))
                            .collect(HashSet::new, (set, keys) -> set.addAll(Arrays.asList(keys)), Set::addAll);
        Set<String> warningKeys = tickets.getRows().stream()
                            .filter(ticket -> YesNo._1.getCode().equals(ticket.get(EntityMeta.Ticket.WARNING_STATUS.code())))
                            .filter(ticket -> ValidatorUtil.isNotEmpty(ticket.get(EntityMeta.Ticket.WARNING_KEY.code())))
                            .map(ticket -> ticket.get(EntityMeta.Ticket.WARNING_KEY.code()).toString().split(","))
                            .collect(HashSet::new, (set, keys) -> set.addAll(Arrays.asList(keys)), Set::addAll);
        jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), StringUtils.collectionToCommaDelimitedString(exceptionKeys));
        jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), StringUtils.collectionToCommaDelimitedString(warningKeys));
    }

    /**
     * Saves the tickets recognised on one image. For each recognised entry it upserts the ticket,
     * stores its detail lines, runs the PDF verification step, optionally starts an automatic
     * verification task, and queues a recheck of exceptions and warnings. A failed automatic
     * verification is logged and does not stop the loop.
     */
    @Override
    public void insertOrUpdateRecogInfo(final TicketRecogBean recogBean) {
        // A multi-ticket image first gets its many-ticket container row, before the individual
        // entries are saved.
        if (YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore())) {
            ticketService.insertTicketManyData(recogBean);
        }
        // With no recognised entries, one ticketAttachment entry is added, so the image still ends
        // up with a ticket row.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            final Map<String, Object> map = Maps.newHashMap();
            map.put("entityCode", "ticketAttachment");
            recogBean.setRecogList(Arrays.asList(map));
        }
        recogBean.getRecogList().forEach(r -> {
            final String entityCode = r.get("entityCode") != null ? r.get("entityCode").toString() : "ticketAttachment";
            // A null id means nothing was saved for this entry. It is skipped and no recheck is
            // queued for it.
            final Long ticketId = this.saveTicketData(r, entityCode, recogBean);
            if (null == ticketId) {
                return;
            }
            // The saved row is read back so that the detail, verification and task steps see the
            // stored columns, including id and ticket_code.
            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);
            this.saveTicketDetail(r, entityMap, recogBean);
            // pdf类型的单证验真处理
            ticketFacade.pdfVerify(entityMap);
            // 如果需要自动发送验真 则发起验真
            boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
            // Automatic verification is controlled by ticket_auto_send_verify, which defaults to
            // false. When on, it starts a VERIFY task with the scanning user; an exception from
            // the task queue is only logged.
            if( isSupport ){
                final ProcessContext context = ProcessContext.context().put(
                        TaskVerifyContext
                                .builder()
                                .tenantId(recogBean.getTenantId())
                                .ticketMap(entityMap)
                                .userId(recogBean.getScanUserId())
                                .userName(recogBean.getScanUserName())
                                .build()
                );
                try {
                    taskQueueService.initiate(TaskTypeEnum.VERIFY, context);
                } catch (Exception e) {
                    logger.error("发起验真失败", e);
                }
            }
            final Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("ticketId", ticketId);
            paramMap.put("ticketCode", entityCode);
            paramMap.put("source", "识别结果保存计算单证");
            // sourceType "1" marks a recheck triggered by recognition. newCheckTicket then sets
            // calculate_status to complete only for tickets that have no bill code yet.
            paramMap.put("sourceType", "1");
            final Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(recogBean.getTenantId()));
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
        });
    }

    /**
     * Upserts one recognised ticket. When the repeat lookup returns a row, the recognised fields
     * are laid over that stored row; otherwise they fill an empty map. addTicketByCode then either
     * updates that id or inserts, and the stored id is returned.
     */
    private Long saveTicketData(final Map<String, Object> ticketInfo, final String ticketCode, final TicketRecogBean recogBean) {
        // recogJson must be a fastjson JSONObject when present, or the cast throws
        // ClassCastException. scan_time is set on every save, so an update also refreshes it.
        JSONObject recogJson = (ticketInfo.get("recogJson") != null) ? (JSONObject) ticketInfo.get("recogJson")
                : new JSONObject();
        recogJson.put("scan_time", System.currentTimeMillis());
        // 增加票种判定
        if (ValidatorUtil.isEmpty(recogJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            // An entry without an invoice type takes one from the ticket code when InvoiceTypeEnum
            // knows that code; otherwise the field stays empty.
            InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
            if (null != invoiceTypeEnum) {
                recogJson.put(EntityMeta.Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
            }
        }
        Long ticketId = null;
        boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());
        // The tenant's ticket_repeat_field setting for this ticket code decides which fields the
        // lookup compares. The id of the first returned row becomes the id to update.
        String configField = configDictionaryService.selectItem(recogBean.getTenantId(), "ticket_repeat_field",
                ticketCode);
        final List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode,
                recogBean.getImageId(), recogBean.getTenantId(), recogJson, configField, isMore);
        if (!CollectionUtils.isEmpty(itemList)) {
            ticketId = Long.valueOf(itemList.get(0).get("id").toString());
        }
        Map<String, Object> entityMap = Maps.newHashMap();
        if (null != ticketId && ticketId > 0) {
            entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        }
        if (recogJson.size() > 0) {
            entityMap.putAll(recogJson);
        }
        // Runs before the save and only acts while ticketId is still null, that is, for a new row.
        // It stores the initial-value snapshot and may set is_add.
        handleTicketAddFlag(entityMap, ticketCode, ticketId, recogBean);
        ticketId = ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);

        final String invoiceNo = MapUtils.getString(entityMap, EntityMeta.Ticket.INVOICE_NO.code());
        logger.info("保存特殊票种 invoiceNo={} {}",invoiceNo, JSON.toJSONString(recogBean.getDiscernObjs()));
        // When the ticket has an invoice number, the first discern object with the same invoiceNo
        // has its special-invoice data saved under the returned ticket id. If there is no match,
        // nothing is saved.
        if (ValidatorUtil.isNotEmpty(invoiceNo)) {
            final Optional<JSONObject> disOptional = recogBean.getDiscernObjs().stream().filter(p -> org.apache.commons.lang3.StringUtils.equals(invoiceNo, p.getString("invoiceNo"))).findAny();
            if(disOptional.isPresent()) {
                ticketSupport.saveSpecialInvoiceToUltraman(ticketId, recogBean.getTenantId(), disOptional.get());
            }
        }
        return ticketId;
    }

    /**
     * Inserts detail lines from the entry's items array under the ticket. It returns without
     * writing when there are no items, no saved row, no detail entity for the code, or when
     * details already exist, so saving a recognised ticket again does not duplicate its lines.
     */
    protected void saveTicketDetail(final Map<String, Object> ticketInfo, final Map<String, Object> entityMap, final TicketRecogBean recogBean) {
        if (ticketInfo.get("items") == null ) {
            return;
        }
        final JSONArray jsonArray = (JSONArray) ticketInfo.get("items");
        // 保存detail
        if (null == entityMap) {
            return;
        }
        // The detail entity code is the ticket code plus "Detail", e.g. ticketInvoice gives
        // ticketInvoiceDetail. Codes without such an entity store no details.
        final String detailCode = entityMap.get("ticket_code").toString() + "Detail";
        final IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null == entityClass) {
            return;
        }
        final Long subTicketId = Long.valueOf(entityMap.get("id").toString());
        final Integer countDetail = ticketDetailService.countTicketDetail(entityClass, subTicketId);
        if (countDetail > 0) {
            // 详情已经存在
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (null == jsonObject || jsonObject.size() <= 0) {
                continue;
            }
            // Each line is linked to its parent through both ticket_id and items.id and stamped
            // with the scanning user and the current time. Null or empty items are skipped.
            jsonObject.put("ticket_id", subTicketId);
            jsonObject.put("items.id", subTicketId);
            jsonObject.put("create_time", System.currentTimeMillis());
            jsonObject.put("create_user_id", recogBean.getScanUserId());
            jsonObject.put("create_user_name", recogBean.getScanUserName());
            // tax_rate_format is derived from the raw tax_rate text by TextRateUtil. A missing
            // rate is formatted from empty text.
            jsonObject.put(EntityMeta.TicketInvoiceDetail.TAX_RATE_FORMAT.code(),
                    TextRateUtil.format(Optional.ofNullable(jsonObject.get("tax_rate")).map(Object::toString).orElse("")));
            ticketDetailService.insertTicketDetail(entityClass, jsonObject);
        }
    }

    /**
     * Builds, without saving, the fields that describe a verification request for one ticket. The
     * dictionary entry is chosen by the ticket's invoice type, not by ticketCode, and each early
     * exit sets check_status and check_remark. check_task_id starts empty, so a caller that writes
     * the map clears any older task id.
     */
    @Override
    public Map<String, Object> checkedVerify(final Long tenantId, final String ticketCode, Map<String, Object> entityMap,
                                             final Long userId, final String userName) {
        final Map<String, Object> updateMap = Maps.newHashMap();
        updateMap.put("check_task_id", "");
        if (null == entityMap) {
            return updateMap;
        }
        // 1、读取验真字段的配置
        final List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId,
                "ticket_check_content");
        // If item codes repeat, the first entry is kept. The map is keyed by item code, and the
        // lookups below match those codes against the invoice type.
        final Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        // 验真取单证表的票种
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
        final ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckVerify()) {
            updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
            updateMap.put("check_remark", "当前单证类型不支持验真.");
            return updateMap;
        }
        // 2、获取验真字段和值，并且调用验真请求，获取验真请求的task-id
        final JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(),
                entityMap);
        // When no verification fields are configured the status is DEFAULT rather than NOT_CHECK,
        // which keeps a supported but unconfigured type apart from an unsupported one.
        if (null == verifyJson || verifyJson.size() == 0) {
            updateMap.put("check_status", CheckStatusEnum.DEFAULT.getCode());
            updateMap.put("check_remark", "当前单证类型验真字段未配置.");
            return updateMap;
        }
        // The verification fields reach VerifyEntity through a JSON round trip, so only keys whose
        // names match VerifyEntity's properties are carried into the request.
        final String response = verifyUtils.sendVerifyRequest(tenantId,
                JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        if (StringHelp.safeIsEmpty(response)) {
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
            return updateMap;
        }
        JSONObject jsonObject = JSONObject.parseObject(response);
        // A reply that parses to null, or has no code, counts as a failure, and the raw reply is
        // kept in the remark.
        if (null == jsonObject || jsonObject.getString("code") == null) {
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败：" + response);
            return updateMap;
        }
        // 处理返回结果
        if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
            // 正在验证中
            updateMap.put("check_status", CheckStatusEnum.CHECKING.getCode());
        } else {
            // 验真异常
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
        }
        // The status was set above from the code: TXWRVC0001 gives CHECKING and anything else
        // gives FAILED. The task id and message are copied only when present, so a FAILED reply
        // without a result keeps the empty check_task_id. The requesting user and time are
        // recorded in both cases.
        if (jsonObject.get("result") != null) {
            updateMap.put("check_task_id", jsonObject.getString("result"));
        }
        if (jsonObject.get("message") != null) {
            updateMap.put("check_remark", jsonObject.getString("message"));
        }
        // 记录验真发起用户、发起时间
        updateMap.put("check_user_id", userId);
        updateMap.put("check_user_name", userName);
        updateMap.put("check_request_time", System.currentTimeMillis());
        return updateMap;
    }

    /**
     *
     * 单据识别结果保存
     */
    @Override
    public Long insertOrUpdateBillRecogInfo(final BillRecogBean billRecogBean) {
        // billCode is assigned inside the guard. A null bean, empty recognition info or empty
        // bill_code throws ElephantException before any lock is taken.
        String billCode = null;
        // 1、识别信息或单据号为空则抛出异常
        if (null == billRecogBean || ValidatorUtil.isEmpty(billRecogBean.getRecogInfo())
                || ValidatorUtil.isEmpty(billCode = billRecogBean.getRecogInfo().getString("bill_code"))) {
            throw new ElephantException("单据号不能为空");
        }
        // The bill type falls back from the bean to the tenant's default_bill_type setting. An
        // empty result, or "baseBill", becomes "salesBill", and this resolved type is used for the
        // insert.
        String billTypeCode = billRecogBean.getBillTypeCode();
        if (ValidatorUtil.isEmpty(billTypeCode)) {
            billTypeCode = configDictionaryService.select(billRecogBean.getTenantId(), "default_bill_type");
        }
        if (ValidatorUtil.isEmpty(billTypeCode) || "baseBill".equals(billTypeCode)) {
            billTypeCode = "salesBill";
        }

        // 2、加分布式锁，判断业务单是否已存在
        final String lockKey = String.format("image:bill_recog_%s_%s", billRecogBean.getTenantId(), billCode);
        // The lock key is built from tenant and bill code, so two recognitions of the same bill
        // run one after the other while different bills proceed in parallel.
        boolean getLock = false;
        try {
            // The values 10000, 5 and 2000L are passed through unchanged to RedisUtils; only the
            // boolean result is used, to choose between retrying and proceeding.
            getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 10000, 5, 2000L);
            if ( !getLock ){
               // When the lock is not acquired, the call is retried recursively and its result is
               // returned, so no lookup or insert runs without the lock. Repeated lock failures
               // nest one stack frame per attempt.
               return this.insertOrUpdateBillRecogInfo(billRecogBean);
            }
            final BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(billRecogBean.getTenantId(),
                    billCode);
            // No bill yet, so one row is created from the recognised fields plus fixed defaults.
            // Recognised values for keys set afterwards are overwritten, except image_count, which
            // is kept when the recognition supplied it.
            if (ValidatorUtil.isEmpty(baseBillEntity)) {
                // 3.1、为空则添加
                final JSONObject createJson = new JSONObject();
                createJson.putAll(billRecogBean.getRecogInfo());
                createJson.put("tenant_id", billRecogBean.getTenantId());
                createJson.put("image_id", billRecogBean.getImageId());
                createJson.put("bill_type_code", billRecogBean.getBillTypeCode());
                createJson.put("batch_no", billRecogBean.getBatchNo());
                createJson.put("scan_create_time", System.currentTimeMillis());
                createJson.put("scan_user_id", billRecogBean.getScanUserId());
                createJson.put("scan_user_name", billRecogBean.getScanUserName()); // 单据识别时候的扫描用户名称
                createJson.put("is_public", billRecogBean.getIsPublic());
                createJson.put("bill_data_status", BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                createJson.put("exception_count", 0);
                createJson.put("ticket_count", 0);
                if ( !createJson.containsKey("image_count")) {
                    createJson.put("image_count", 0);
                }
                createJson.put("warning_count", 0); // 单据设置0
                createJson.put("logistics_status", 0); // 物流状态
                createJson.put("sign_status", 0); // 签收状态
                createJson.put("back_type", 0); // 退单 默认未退单
                createJson.put("verify_status", VerifyStatusEnum.PENDING_VERIFY.getCode()); // 验单状态 默认未验单
                createJson.put("verify_hang_type", 0); // 验单挂起状态 默认未挂起
                createJson.put("unquality_type", 0); // 不合格状态 默认未不合格
                createJson.put("package_code", "");
                createJson.put("hang_type", 0);
                createJson.put("create_time", System.currentTimeMillis());
                createJson.put("create_user_id", billRecogBean.getScanUserId());
                createJson.put("create_user_name", billRecogBean.getScanUserName());
                // The scanning user's e-mail is stored as bill_create_email only when the user
                // center returns that user.
                final Optional<UserDto> userOptional = userCenterFacade.getUserById(billRecogBean.getScanUserId(), billRecogBean.getTenantId() );
                userOptional.ifPresent( u -> createJson.put("bill_create_email",u.getEmail()));
                // The insert's id is returned directly; the finally block still releases the lock.
                return baseBillService.insertBillData(billTypeCode, createJson);
            } else { // 3.2更新
                // The bill already exists. Its stored bill type wins over the resolved one, its
                // previous bill image is deleted when one is set, and the new recognised values
                // overwrite the row.
                billTypeCode = baseBillEntity.getBillTypeCode();
                if (baseBillEntity.getImageId() != null && baseBillEntity.getImageId() > 0) {
                    imageService.deleteImages(Arrays.asList(baseBillEntity.getImageId()));
                }
                final JSONObject update = new JSONObject();
                update.putAll(billRecogBean.getRecogInfo()); // 以新的编辑保存为主
                update.put("image_id", billRecogBean.getImageId());
                update.put("scan_user_id", billRecogBean.getScanUserId());
                update.put("scan_user_name", billRecogBean.getScanUserName()); // 单据识别时候的扫描用户名称
                update.put("update_time", System.currentTimeMillis());
                update.put("scan_create_time", System.currentTimeMillis());
                update.put("prepayment_time", System.currentTimeMillis());
                update.put("batch_no", billRecogBean.getBatchNo());
                baseBillService.updateBillData(billTypeCode, baseBillEntity.getId(), update);
                // The existing id is returned whether or not the update changed any row.
                return baseBillEntity.getId();
            }
        } catch (Exception e) {
            // Any failure inside the locked section, including from the insert or update, is
            // logged and turned into a null id instead of being thrown.
            logger.error("单据处理异常", e);
            return null;
        } finally {
            // 释放锁
            if( getLock ) {
                // The lock is released only when this call acquired it, so a failed acquisition
                // does not remove a lock held by another caller.
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            }
        }
    }

    /**自动挂接.
     * @param tenantId tenant id
     * @param billCode 单据code
     * @param imageIds image id list
     */
    @Override
    public boolean autoHookImages(final Long tenantId, String billCode,
                                  List<Long> imageIds, final Integer isPublic) {
        // Hooks images to a bill automatically: re-sign handling, ticket bill codes, cleanup of
        // replaced images, repeat and reuse marks, and finally the bill's counts. It returns false
        // only for an empty bill code.
        logger.info("自动挂接：租户【{}】业务单【{}】影像数【{}】id【{}】", tenantId, billCode, imageIds.size(), imageIds);
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        // The bill may be missing. It is then passed on as null to the image and ticket services.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // 1、图片重签处理
        List<Long> ids = imageService.autoHookImages(tenantId, baseBillEntity, imageIds, isPublic);
        // 2、更新票
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, billCode, baseBillEntity);
        // 3、图片数据删除 由重签产生，需删除原图片主数据以及票数据
        if (ValidatorUtil.isNotEmpty(ids)) {
            // The ids returned by the re-sign step are the replaced images. Deleting them here
            // also queues rechecks for their parent tickets and bills.
            deleteImageAndTicketByImageIds(tenantId, ids);
        }
        // 4、校验重号 根据不同操作判断是否为退单或重复
        this.checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        logger.info("===================autoHook: " + imageIds.toString());
        // 5、更新单据识别信息
        updateRecogBillInfo(tenantId, billCode);
        return true;
    }

    /**
     * Hooks images to an existing bill by hand. An image that is still free, has no sub tickets,
     * or has any sub ticket that is not an attachment is hooked as it is. An image already on a
     * bill whose sub tickets are all attachments is copied, and the copy is hooked so the original
     * stays on its bill. Returns the hooked ids, or an empty list when the bill is missing or the
     * hook fails.
     */
    @Override
    public List<Long> manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            return new ArrayList<>();
        }
        //key：影像id, value: 发票主表信息
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // One sub-ticket row per base ticket, found by parent id and grouped by its own image_id.
        // The key is therefore the image id and the value lists that image's sub tickets.
        Map<Long, List<Map<String, Object>>> ticketMap = tickets.stream()
                .map(e -> ticketService.selectByParentTicketID("ticket", e.getTicketCode(), e.getId()))
                .collect(Collectors.groupingBy(e -> Long.parseLong(String.valueOf(e.get("image_id")))));
        List<ImageEntity> images = imageService.selectImages(tenantId, imageIds);
        List<Long> ids = images.stream()
                .map(image -> {
                    // 未被匹配过的影像，直接进行修改
                    if (ValidatorUtil.isEmpty(image.getBillCode())) return image.getId();
                    List<Map<String, Object>> subTickets = ticketMap.get(image.getId());
                    // 没有下级的影像，直接进行修改
                    if (ValidatorUtil.isEmpty(subTickets)) return image.getId();
                    // 发票下层影像不全是附件的，直接进行修改
                    if (subTickets.stream().anyMatch(subTicket -> !EntityMeta.TicketAttachment.code().equals(MapUtils.getString(subTicket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                        return image.getId();
                    }
                    // 进行复制
                    logger.debug("\u5f00\u59cb\u590d\u5236\u53ef\u91cd\u590d\u6302\u63a5\u7684\u53d1\u7968\uff1a{}", image.getId());
                    // The loaded entity is reused as the copy. A null id makes saveImages insert a
                    // new image, bill code "-" leaves the copy free, and the zero ids detach it
                    // from any hierarchy.
                    image.setId(null);
                    image.setBillCode("-");
                    image.setBillImageId(0L);
                    image.setTicketImageId(0L);
                    Long imageId = imageService.saveImages(Arrays.asList(image)).get(0);
                    subTickets.forEach(subTicket -> {
                        // Each sub ticket is inserted again under the new image with the
                        // original's reuse_tag, or a new UUID when it had none, so the original
                        // and the copy share one tag.
                        Long originTicketId = Long.valueOf(String.valueOf(subTicket.remove("id")));
                        String ticketCode = String.valueOf(subTicket.get("ticket_code"));
                        String  reuseTag = ValidatorUtil.isNotEmpty(subTicket.get("reuse_tag")) ? subTicket.get("reuse_tag").toString() : UUID.randomUUID().toString();
                        subTicket.put("image_id", imageId);
                        subTicket.put("imageOTMTicket.id", imageId);
                        subTicket.put("is_reuse", YesOrNoEnum.YES.getCode());
                        subTicket.put("reuse_tag", reuseTag);
                        subTicket.put("bill_code", "-");
                        subTicket.remove("ticketOTMTicket.id");
                        ticketService.insertInheritTicketByCode(ticketCode, subTicket);

                        // 继承之前票自动复制可重复，并且可被复制
                        if (!YesOrNoEnum.YES.getCode().toString().equals(subTicket.get("is_reuse"))) {
                            // The original ticket is given is_reuse YES and the same reuse_tag as
                            // its copy.
                            Map<String, Object> update = new HashMap<>();
                            update.put("is_reuse", YesOrNoEnum.YES.getCode());
                            update.put("reuse_tag", reuseTag);
                            ticketService.updateTicketByParam(originTicketId, ticketCode, update);
                        }
                    });
                    return imageId;
                }).collect(Collectors.toList());
        // The hook uses the bill's organisation fields. Only the ids produced by the mapping above
        // are hooked, which for copied images means the copy.
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, ids, baseBillEntity.getOrgId(),
                baseBillEntity.getOrgCode(), baseBillEntity.getOrgName());
        if (!result) {
            return new ArrayList<>();
        }
        return ids;
    }

    /**
     * Hooks the images named by HookTicketBeans to a bill the caller has already loaded and moves
     * their tickets to it. It then books each bean's used amount against the first sub ticket of
     * its image and recomputes repeat and reuse marks for HOOK.
     */
    @Override
    public List<Long> manualHookImagesTicket(Long tenantId, String billCode, Long parentImageId, List<HookTicketBean> hookTicketObjList, BaseBillEntity baseBillEntity) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        // Image ids keep the bean order, and that order is what is returned when the hook
        // succeeds.
        List<Long> imageIds = hookTicketObjList.stream().map(HookTicketBean::getImageId).collect(Collectors.toList());
        //key：影像id, value: 发票主表信息
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        Map<Long, List<Map<String, Object>>> ticketMap = tickets.stream()
                .map(e -> ticketService.selectByParentTicketID("ticket", e.getTicketCode(), e.getId()))
                .collect(Collectors.groupingBy(e -> Long.parseLong(String.valueOf(e.get("image_id")))));

        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, imageIds, baseBillEntity.getOrgId(),
                baseBillEntity.getOrgCode(), baseBillEntity.getOrgName());
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, billCode, baseBillEntity);

        if (!result) {
            return new ArrayList<>();
        }

        hookTicketObjList.forEach(e -> {
            // Only the first ticket row under each image is passed on for the amount calculation;
            // an image without tickets passes null.
            calculateAmount(tenantId,ValidatorUtil.isEmpty(ticketMap.get(e.getImageId()))?null:ticketMap.get(e.getImageId()).get(0),e.getUsedAmount(),OperateEnum.HOOK);
        });
        // The repeat and reuse pass runs for HOOK with this bill code, so matching tickets on
        // other bills are rechecked and those bills refreshed by sendTicketExceptionAndWarn.
        checkTicketRepeatAndReuse(tenantId, imageIds,OperateEnum.HOOK,billCode);
        return imageIds;
    }

    /**
     * Books partial amounts of reusable images against a bill. For each image, under the same
     * Redis key that setTicketInfo uses, the image is copied onto the bill and each sub ticket is
     * inserted again with used_amount from the bean and balance_amount reduced by it. The original
     * image is not hooked. Returns the copies' ids plus the ids of images without sub tickets.
     */
    @Override
    public List<Long> manualHookImagesAmount(Long tenantId, String billCode, Long parentImageId, List<HookTicketBean> hookTicketObjList) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            return new ArrayList<>();
        }
        List<Long> imageIds = hookTicketObjList.stream().map(HookTicketBean::getImageId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException when two beans name the same image, and
        // NullPointerException when a used amount is null.
        Map<Long, BigDecimal> hookTicketImageIdMap = hookTicketObjList.stream().collect(Collectors.toMap(HookTicketBean::getImageId, HookTicketBean::getUsedAmount));
        //key：影像id, value: 发票主表信息
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        Map<Long, List<Map<String, Object>>> ticketMap = tickets.stream()
                .map(imageEntity -> ticketService.selectByParentTicketID("ticket", imageEntity.getTicketCode(), imageEntity.getId()))
                .collect(Collectors.groupingBy(e -> Long.parseLong(String.valueOf(e.get("image_id")))));
        //ticket_repeat_field
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        List<ImageEntity> images = imageService.selectImages(tenantId, imageIds);
        List<Long> ids = images.stream()
                .map(image -> {

                    String lockKey = String.format("%s:%s", "image:checkTicketRepeat", image.getId());
                    boolean getLock;
                    try {
                        // A lock error drops this image from the result. When the lock is simply
                        // not obtained, the image also yields null through the return after the
                        // finally block, and nulls are filtered out.
                        getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30 * 1000, 3, 2000L);
                    } catch (Exception e) {
                        return null;
                    }
                    try {
                        if (getLock) {
                            // The tickets are the ones grouped above under this image's id.
                            List<Map<String, Object>> subTickets = ticketMap.get(image.getId());
                            if (ValidatorUtil.isEmpty(subTickets)) return image.getId();

                            // 进行复制
                            logger.debug("\u5f00\u59cb\u590d\u5236\u53ef\u91cd\u590d\u6302\u63a5\u7684\u53d1\u7968\uff1a{}", image.getId());
                            image.setId(null);
                            image.setBillCode(billCode);
                            image.setBillImageId(0L);
                            image.setTicketImageId(0L);
                            Long imageId = imageService.saveImages(Arrays.asList(image)).get(0);
                            // A sub ticket is skipped when the bean's amount is larger than its
                            // balance (compareTo returns 1); for example, balance 200 with used
                            // 300 copies nothing for that ticket. An amount equal to the balance
                            // is allowed and leaves a balance of 0.
                            subTickets.forEach(subTicket -> {
                                //判定作废的金额是否大于原金额,如果大于则不需要复制
                                if (hookTicketImageIdMap.containsKey(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString())) &&
                                        ValidatorUtil.isNotEmpty(hookTicketImageIdMap.get(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString()))) &&
                                        hookTicketImageIdMap.get(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString())).compareTo
                                                (MathUtils.getBigDecimal(subTicket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code()))) == 1) {
                                    return;
                                }

                                // Worked case: balance 1000 with used 300 gives the copy
                                // balance_amount 700 and used_amount 300.
                                BigDecimal balanceAmount = new BigDecimal(StringHelp.safeToString(subTicket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code())));
                                BigDecimal usedAmount = hookTicketImageIdMap.get(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString()));
                                BigDecimal newBalanceAmount = balanceAmount.subtract(usedAmount);
                                String ticketCode = String.valueOf(subTicket.get("ticket_code"));
                                String reuseTag = ValidatorUtil.isNotEmpty(subTicket.get("reuse_tag")) ? subTicket.get("reuse_tag").toString() : UUID.randomUUID().toString();
                                subTicket.put("image_id", imageId);
                                subTicket.put("imageOTMTicket.id", imageId);
                                subTicket.put("reuse_tag", reuseTag);
                                subTicket.put("bill_code", billCode);
                                subTicket.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
                                subTicket.put(EntityMeta.Ticket.USED_AMOUNT.code(), usedAmount);
                                subTicket.remove("ticketOTMTicket.id");
                                ticketService.insertInheritTicketByCode(ticketCode, subTicket);

                                //原可重复影像重复挂接过的影像信息跟着更新作废信息
                                if (!dictionaryMap.containsKey(subTicket.get(EntityMeta.Ticket.TICKET_CODE.code()))) {
                                    return;
                                }
                                // When the ticket code has a repeat-field setting, each hooked
                                // ticket matching the copy on those fields receives the new
                                // balance, so all copies of one invoice show the same remaining
                                // amount. Codes without a setting skip this step.
                                String configField = dictionaryMap.get(subTicket.get(EntityMeta.Ticket.TICKET_CODE.code())).getItemValue();
                                RequestBuilder builder = new RequestBuilder();
                                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(subTicket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString(), tenantId, subTicket, configField, builder, true);
                                itemList.forEach(item -> {
                                    JSONObject updateAmount = new JSONObject();
                                    updateAmount.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
                                    ticketService.updateTicketByParam(StringHelp.safeStringToLong(item.get(EntityMeta.Ticket.ID.code()).toString()), EntityMeta.Ticket.code(), updateAmount);
                                });
                            });
                            return imageId;
                        }
                    } finally {
                        try {
                            // Release errors are only logged, so a lock problem on one image does
                            // not stop the other images in the stream.
                            redisUtils.releaseDistributedLock(lockKey, lockKey);
                        } catch (Exception e) {
                            logger.error("redis\u91ca\u653e\u9501\u5931\u8d25:" + lockKey, e);
                        }
                    }
                    return null;
                }).filter(id -> id != null).collect(Collectors.toList());

        // The recheck uses the original image ids, not the ids of the copies.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        return ids;
    }

    /**
     * Counts a bill's tickets per ticket type configured for a page. A type's label is its remark,
     * or its name when the remark is empty; a label that already has a count is not overwritten,
     * and ticketMany is left out. Example: 3 ticketInvoice and 2 ticketOther rows under different
     * labels give {label1:3, label2:2, totalCount:5}.
     */
    @Override
    public Map<String, Long> getBillImageType(String billCode, Long billDataId, Long tenantId, String tenantCode, String pageCode) {
        Long imageTotalCount = 0L;
        Map<String, Long> returnMap = new HashMap<>();
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        Map<String, Long> typeListMap = ticketEntityList.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode, Collectors.counting()));
        List<TicketTypeConfig> ultPageBoItems = ticketFacade.getTicketTypeList(tenantId, pageCode);

        for (TicketTypeConfig ultPageBoItem : ultPageBoItems) {
            String name = ValidatorUtil.isNotEmpty(ultPageBoItem.getRemark()) ? ultPageBoItem.getRemark(): ultPageBoItem.getBoName();
            if (typeListMap.containsKey(ultPageBoItem.getBoCode()) &&
                    ValidatorUtil.isEmpty(returnMap.get(name)) &&
                    !ultPageBoItem.getBoCode().equals("ticketMany")) {
                returnMap.put(name, typeListMap.get(ultPageBoItem.getBoCode()));
                imageTotalCount = imageTotalCount + typeListMap.get(ultPageBoItem.getBoCode());
            }
        }
        returnMap.put("totalCount", imageTotalCount);
        return returnMap;
    }

    /**
     * Runs the rule engine on one ticket and turns the result into update fields. The check
     * parameters hold the ticket plus its image row and bill row. For each result type the method
     * writes <type>_key and <type>_detail, and for EXCEPTION and WARNING also the status flag and
     * the messages joined with ";". Example: exception result {r1:"A", r2:"B"} gives exception_key
     * "r1,r2", exception_status YES and exception_info "A;B".
     */
    private JSONObject newCheckTicket(Long tenantId, JSONObject ticketJson) {
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        Long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        String tenantCode = ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code());
        CheckParams checkParams = new CheckParams(ticketJson);
        if (imageId != null && imageId > 0) {
            Map<String, Object> imageMap = plainEntityService.findOne(EntityMeta.Image.code(), imageId);
            // A ticket whose image id points at no image yields an empty object, so callers write
            // nothing for it.
            if (imageMap == null) {
                return new JSONObject();
            }
            checkParams.put("image", new JSONObject(imageMap));
        }
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ConditionQueryRequest request = new RequestBuilder()
                    .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                    .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .build();
            DataCollection<Map<String, Object>> bills = plainEntityService.findByCondition(EntityMeta.BaseBill.code(), request);
            // Only the first bill row with this tenant and bill code is passed to the rules.
            if (bills.getRowNum() > 0) {
                checkParams.put("bill", new JSONObject(bills.getRows().get(0)));
            }
        }
        String isPublic = ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        String purchaserTenantCode = ticketJson.getString(EntityMeta.Ticket.PURCHASER_TENANT_CODE.code());
        // Check category: is_public _3 uses COOP and any other value uses TICKET. With _4 and a
        // purchaser tenant code different from the ticket's, the check runs under the purchaser's
        // tenant code with SUPPLIER_TICKET.
        String checkCategory = IsPublic._3.getCode().equals(isPublic) ? CheckCategory.COOP.getCode() : CheckCategory.TICKET.getCode();
        // 供应商未关联采购方时
        if (IsPublic._4.getCode().equals(isPublic) && !org.apache.commons.lang3.StringUtils.equals(tenantCode, purchaserTenantCode)) {
            tenantCode = purchaserTenantCode;
            checkCategory = CheckCategory.SUPPLIER_TICKET.getCode();
        }
        Map<String, Map<String, String>> checkResult = checkExecutor.check(tenantCode, checkCategory, checkParams);
        JSONObject updateJson = new JSONObject();
        checkResult.forEach((type, typeResult) -> {
            updateJson.put(type + "_key", org.springframework.util.StringUtils.collectionToCommaDelimitedString(typeResult.keySet()));
            updateJson.put(type + "_detail", JSON.toJSONString(typeResult));
            CheckTypeEnum checkTypeEnum = CheckTypeEnum.fromCode(type);
            // Result types unknown to CheckTypeEnum still get their _key and _detail fields, but
            // no status or info.
            if (checkTypeEnum == null) {
                return;
            }
            switch (checkTypeEnum) {
                case EXCEPTION:
                    if (typeResult.isEmpty()) {
                        updateJson.put("exception_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("exception_info", "");
                    } else {
                        updateJson.put("exception_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("exception_info", String.join(";", typeResult.values()));
                    }
                    break;
                case WARNING:
                    if (typeResult.isEmpty()) {
                        updateJson.put("warning_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("warning_info", "");
                    } else {
                        updateJson.put("warning_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("warning_info", String.join(";", typeResult.values()));
                    }
                    break;
            }
        });

        // calculate_status: without sourceType it is set to complete. With sourceType "1" it is
        // set only when the ticket has no bill code, and any other source type leaves it
        // unchanged.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("sourceType"))) {
            if ("1".equals(ticketJson.getString("sourceType")) && ValidatorUtil.isEmpty(ticketJson.get("bill_code"))) {
                updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        } else {
            updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
        }
        return updateJson;
    }

    /**
     * Public entry for the rule check. The methods of this class reach the check through it, so a
     * subclass that overrides it changes the check for all of them.
     */
    @Override
    public JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
        return newCheckTicket(tenantId, ticketJson);
    }

    /**
     * Describes the earlier duplicates of a ticket marked as repeat. Only relation rows scanned
     * before this ticket's own scan time are listed, each as bill code and scanner. Returns null
     * when the ticket is not marked repeat or no other relation exists, and empty text when this
     * ticket is itself the earliest. Example: self scanned at T2, others at T1 and T3, so only the
     * T1 bill is listed.
     */
    @Override
    public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId) {
        if(null == isRepeat || YesOrNoEnum.NO.getCode().equals(isRepeat) || StringHelp.safeIsEmpty(repeatTag)){
            return null;
        }
        //当前发票
        BillTicketRelationEntity self = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag,ticketId);
        //其它发票
        List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag,ticketId);
        if(CollectionUtils.isEmpty(relationEntityList)){
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        relationEntityList.stream().filter(billTicketRelationEntity -> self.getScanCreateTime()
                .after(billTicketRelationEntity.getScanCreateTime()))
                .forEach(r->buffer.append("发票同单据号：")
                        .append(r.getBillCode())
                        .append("、扫描人：")
                        .append(r.getRepeatUserName())
                        .append(" 重复;"));
        return buffer.toString();
    }

    private List<Long> getSysOrgIds(Long tenantId, String purchaserTaxNo) {
        List<Long> sysOrgIds = verifyUtils.getSysOrgIds(tenantId);
        sysOrgIds.add(tenantId);
        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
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
     * Appends a legal-person mismatch to the exception or warning buffer. It runs only when
     * ticket_is_check_legalperson is on and the dictionary entry for the ticket's invoice type
     * enables the legal check. Legal level YES writes to the exception buffer, NO to the warning
     * buffer, and any other level writes nothing. A lookup error appends a fixed message at the
     * same level instead.
     */
    @Override
    public void checkLegalPerson(Long tenantId,String ticketCode, JSONObject entityJson, Map<String,
                                 ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer,
                                 StringBuffer warnBuffer) {
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_check_legalperson",Boolean.class,false);
        if(!isSupport){
            return;
        }
        // A null dictionary map from the caller is replaced by the tenant's ticket_check_content
        // items; a map that is supplied is used as it is.
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        if(null == dictionaryMap) {
            //查出提示信息表中的内容
            List<ConfigDictionaryItem> dictionaryItemList =
                    configDictionaryService.selectItems(tenantId,
                            "ticket_check_content");
            newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(
                    ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = entityJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if(null == newDictionaryMap || newDictionaryMap.get(newTicketCode) == null){
            return;
        }
        ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
        if(!dictionaryItem.isCheckLegal()){
            return;
        }
        // A missing purchaser tax number or name is sent to the check as empty text.
        String taxNum = entityJson.get("purchaser_tax_no") != null ? entityJson.getString("purchaser_tax_no") : "";
        String taxNumName = entityJson.get("purchaser_name") != null ? entityJson.getString("purchaser_name") : "";
        try {
            boolean isExist = verifyUtils.checkLegalPerson(tenantId,taxNum,taxNumName);
            if(isExist){
                return;
            }
        } catch (Exception e) {
            logger.error("法人主数据检测异常",e);
            if(YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())){
                exceBuffer.append("法人主数据检测异常;");
            } else if(YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())){
                warnBuffer.append("法人主数据检测异常;");
            }
            return;
        }
        if(YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())){
            exceBuffer.append(dictionaryItem.getLegalRemark());
        } else if(YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())){
            warnBuffer.append(dictionaryItem.getLegalRemark());
        }
    }

    /**
     * Rebuilds the image hierarchy of one user's batch once every image in it is recognised. The
     * images come from selectNoRelImageByBatchNoCreateUserId, and the walk runs without a bill
     * code, so no automatic hook happens.
     */
    @Override
    public void resetLevel(String batchNo, Long createUserId) {
        logger.info("resetLevelBatchNo:{}", batchNo);
        //校验单据已完全识别
        long noRecCount = newImageService.countNoReCImageByUserIdBatchNo(createUserId,batchNo, EntityMeta.Image.code());
        if(noRecCount > 0){
            logger.info("批次未完全识别，取消层级计算。批次：【{}】,用户id: 【{}】",batchNo,createUserId);
            return;
        }
        //重置数据
        List<ImageEntity> imageEntities = imageService.selectNoRelImageByBatchNoCreateUserId(createUserId,batchNo);
        logger.info("重算层级数据：批次：【{}】,{}条",batchNo,imageEntities.size());
        this.resetLevel(imageEntities, null);
    }

    /**
     * Same as the batch variant, for one bill. Because the bill code is set, the walk ends with
     * autoHookImages.
     */
    @Override
    public void resetLevel(Long tenantId, String billCode) {
        logger.info("resetLevelbillCode:{}",billCode);
        //校验单据已完全识别
        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId,billCode, EntityMeta.Image.code());
        if(noRecCount > 0){
            logger.info("单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】",billCode,tenantId);
            return;
        }
        //重置数据
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条",tenantId,billCode,imageEntities.size());
        this.resetLevel(imageEntities, billCode);
    }

    /**
     * Walks the images in list order. Each attachment's parent is taken from the most recent BILL
     * and TICKET/MANY images before it. The walk writes bill_image_id, ticket_image_id and a
     * complete calculate status per image, then hooks or rechecks the images and links sales lists
     * to their ticket images, so the order of the list is part of the contract.
     */
    @Override
    public void resetLevel(List<ImageEntity> imageEntities, String billCode) {
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // Every image must have rec status _2 or _3, compared as text. Otherwise ElephantException
        // is thrown before anything is written.
        if(imageEntities.stream().anyMatch(entity ->
                !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))){
            throw new ElephantException("单据未完全识别，取消层级计算。单据号：" + billCode);
        }
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        // isPublic starts at 1 and takes the value of the last BILL image in the walk, which is
        // then passed to autoHookImages.
        Integer isPublic = 1;
        Long tenantId = imageEntities.get(0).getTenantId();
        String openResetLevel = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.OPEN_RESET_LEVEL.code());
        Map<Long,Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        // Example walk: [BILL b1, TICKET t1, SALES s1, ATTACHMENT a1, TICKET t2, SALES s2] maps s1
        // and a1 to t1 and s2 to t2 in attachImages. A BILL image resets ticketImageId to 0, and a
        // TICKET or MANY image resets billImageId to 0.
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            //计算层级
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                //业务单据
                case BILL:
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                //业务单据下发票或多票
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                //票文件
                case FILE:
                    if (EntityMeta.TicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                //单据相关或票相关
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            JSONObject update = new JSONObject();
            // Only ticketAttachment and ticketSalesList images keep parent ids; all other images
            // get 0 and 0. When OPEN_RESET_LEVEL is "0" the parents are zeroed. Because the
            // running variables are zeroed too, later images keep 0 until the next BILL or TICKET
            // image.
            if (Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())) {
                if (YesNo._0.getCode().equals(openResetLevel)) {
                    billImageId = 0L;
                    ticketImageId = 0L;
                }
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
            } else {
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
            }
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            //更新计算状态
            Integer count = imageService.updateByParam(entity.getId(), update);
            if (count == 0) {
                logger.warn("影像更新计算状态失败");
            }

            imageIds.add(entity.getId());
            if(Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())){
                // Attachment and sales images take organisation and purchaser fields from their
                // parent ticket image, or from the bill when the parent has none.
                this.setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("autoHookImages:billCode{},imageIds:{}", billCode, imageIds);
        // With a bill code the images are hooked, which also runs the repeat and reuse pass.
        // Without one, only the repeat and reuse pass runs, with a null bill code.
        if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
            autoHookImages(tenantId, billCode, imageIds,isPublic);
        } else {
            //不自动匹配时，重新计算重复状态
            checkTicketRepeatAndReuse(tenantId,imageIds,OperateEnum.HOOK,billCode);
        }
        // The map from attachment image id to parent ticket image id is written last, after
        // hooking.
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }



    /**
     * Like resetLevel for one bill, but without hooking. An image is written only when its stored
     * parent ids differ from the computed ones, and unchanged attachments are dropped from the
     * sales-list update. It is called after deletions, when the remaining images are already on
     * the bill.
     */
    @Override
    public void onlyResetLevel(Long tenantId, String billCode) {
        logger.info("==========onlyResetLevel======");
        logger.info("onlyResetLevelBillCode:{}",billCode);
        //校验单据已完全识别
        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId,billCode, EntityMeta.Image.code());
        if(noRecCount > 0){
            logger.info("only单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】",billCode,tenantId);
            return;
        }
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId,billCode);
        logger.info("only重算层级数据：租户【{}】单号【{}】,{}条",tenantId,billCode,imageEntities.size());
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        if(imageEntities.stream().anyMatch(entity ->
                !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))){
            throw new ElephantException("only单据未完全识别，取消层级计算。单据号：" + billCode);
        }
        String openResetLevel = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.OPEN_RESET_LEVEL.code());
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Map<Long,Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            //计算层级
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                //业务单据
                case BILL:
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                //业务单据下发票或多票
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                //票文件
                case FILE:
                    if (EntityMeta.TicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                //单据相关或票相关
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            JSONObject update = new JSONObject();
            boolean isUpdate;
            if (Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())) {
                if (YesNo._0.getCode().equals(openResetLevel)) {
                    billImageId = 0L;
                    ticketImageId = 0L;
                }
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
                // Example: a sales image stored as 0 / 55 and computed as 0 / 55 is not written
                // and is removed from attachImages.
                isUpdate = !(billImageId.equals(entity.getBillImageId())
                        && ticketImageId.equals(entity.getTicketImageId()));
            } else {
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
                // Other images are written only when either stored parent id is non-null and
                // non-zero, because their target in this branch is always 0 / 0.
                isUpdate = (entity.getBillImageId() != null && !new Long(0L).equals(entity.getBillImageId()))
                        || (entity.getTicketImageId() != null && !new Long(0L).equals(entity.getTicketImageId()));
            }
            if (isUpdate) {
                //更新计算状态
                Integer count = imageService.updateByParam(entity.getId(), update);
                if (count == 0) {
                    logger.warn("影像更新计算状态失败");
                }
            } else {
                attachImages.remove(entity.getId());
            }

            imageIds.add(entity.getId());

            if(Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())){
                this.setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("only autoHookImages:billCode{},imageIds:{}", billCode, imageIds.toString());
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }



    /**
     * Marks bills as returned and logs it. One bill-level return log is written per existing bill,
     * and one image-level log per image already in BACK return state, using that image's own
     * reason and remark. Returns false for an empty list or when no bill row was updated.
     */
    @Override
    public boolean backBillInfoAndLog(List<String> billCodes,
                                                Integer backType, Integer backReason, String backRemark, Long createUser,
                                                String userName,Long tenantId) {
        if(ValidatorUtil.isEmpty(billCodes)){
            return false;
        }
        if(baseBillService.backBillInfo(tenantId,billCodes, backType,backReason,
                backRemark,userName) > 0){
            // 回退日志
            billCodes.forEach(billCode -> {
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if(ValidatorUtil.isNotEmpty(baseBillEntity)) {
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId,billCode,null, Objects.toString(backType, null), Objects.toString(backReason, null),
                            backRemark, createUser, userName, false, LogOperateTypeEnum.BACK.getCode(),
                            "","",""));
                }
                //批量回退 增加影像回退
                List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId,billCode);
                if(!CollectionUtils.isEmpty(imageEntities)) {
                    //过滤回退状态的影像
                    List<ImageEntity> returnImageList = imageEntities.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(returnImageList)){
                        returnImageList.forEach(r-> imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId,"",r.getId(), Objects.toString(backType, null), Objects.toString(r.getReturnReason(), null),
                                r.getReturnRemark(), createUser, userName, false, LogOperateTypeEnum.BACK.getCode(),
                                "","","")));
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Rolls the tickets of one image up into its ticketMany row: the number of tickets with
     * exception or warning status YES, their texts joined without a separator, and the number of
     * non-many tickets. Nothing is written when the image has no ticketMany sub row.
     */
    @Override
    public void updateManyExceWarnData(Long imageID) {
        //找出影像关联的票
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if(CollectionUtils.isEmpty(entityList) || entityList.size() <= 0){
            return;
        }
        Long manyId = 0L;
        Integer exceNum = 0;
        Integer warnNum = 0;
        Integer imageNum = 0;
        StringBuffer exceBuffer = new StringBuffer();
        StringBuffer warnBuffer = new StringBuffer();
        for (TicketEntity r : entityList) {
            // The ticketMany row itself is left out of the counts. Its sub row id is the row that
            // gets updated, and with several many rows the last one wins.
            if("ticketMany".equals(r.getTicketCode())){
                Map<String,Object> entityMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(),
                        r.getId());
                if(null != entityMap){
                    manyId = Long.valueOf(entityMap.get("id").toString());
                }
                continue;
            }
            //计算异常数
            if(YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())){
                exceNum++;
            }
            //计算异常内容
            if(!StringHelp.safeIsEmpty(r.getExceptionInfo())){
                exceBuffer.append(r.getExceptionInfo());
            }
            //计算警告数
            if(YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())){
                warnNum++;
            }
            //计算警告内容
            if(!StringHelp.safeIsEmpty(r.getWarningInfo())){
                warnBuffer.append(r.getWarningInfo());
            }
            //数量加1
            imageNum++;
        }
        //更新多票
        if(manyId > 0){
            ticketService.updateTicketByParam(manyId,"ticketMany",
                    ticketService.setTicketManyEntity(exceNum,warnNum,exceBuffer,
                            warnBuffer,imageNum));
        }
    }

    /**
     * 影像的异常信息取其发票的异常和关联信息,
     * 影像的异常状态为:无异常、预警、异常
     */
    @Override
    public void updateImageExceWarnData(Long tenantId, Long imageID) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        StringBuffer exceBuff = new StringBuffer();
        StringBuffer warnBuff = new StringBuffer();
        StringBuffer relExceBuff = new StringBuffer();
        StringBuffer relwarnBuff = new StringBuffer();


        entityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).forEach(r -> {
            if (ValidatorUtil.isNotEmpty(r.getExceptionInfo())) {
                exceBuff.append(r.getExceptionInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getRelExceptionInfo())) {
                relExceBuff.append(r.getRelExceptionInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getWarningInfo())) {
                warnBuff.append(r.getWarningInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getRelWarningInfo())) {
                relwarnBuff.append(r.getRelWarningInfo());
            }
        });
        // The status is ERROR when any own or related exception text exists, otherwise WARNING
        // when any own or related warning text exists, otherwise NO. The image stores only the
        // tickets' own texts, not the related ones.
        Integer status = ImageExceptionStatusEnum.NO.getCode();
        if (ValidatorUtil.isNotEmpty(exceBuff.toString() + relExceBuff.toString())) {
            status = ImageExceptionStatusEnum.ERROR.getCode();
        } else if (ValidatorUtil.isNotEmpty(warnBuff.toString() + relwarnBuff.toString())) {
            status = ImageExceptionStatusEnum.WARNING.getCode();
        }

        ImageEntity update = new ImageEntity();
        update.setId(imageID);
        update.setExceptionStatus(status);
        update.setExceptionInfo(exceBuff.toString());
        update.setWarningInfo(warnBuff.toString());
        imageService.updateImageSelective(update);
    }

    /**
     * Removes images from a bill. With one-ticket-multi-use on, each ticket is first processed in
     * parallel: a hooked copy with a free copy is deleted, its amount goes back to the invoice,
     * and reuse groups shrink. The remaining ids are then unhooked, their tickets set to bill "-",
     * their marks recomputed, and the bill queued for recalculation.
     */
    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        // A working copy of the ids. The parallel tasks remove the images they delete from it,
        // leaving the caller's list unchanged.
        List<Long> ids = new ArrayList<>(imageIds);
        //一票多用配置
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());

        List<Future> futures = new ArrayList<>();
        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
            ticketService.selectBaseTicketByImageIds(tenantId, ids).forEach(ticketEntity -> {
                futures.add(imageThreadPool.submit(() -> {
                    try {
                        //异步线程 设置tenantCode
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, ticketEntity.getTenantCode());
                        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticketEntity.getInvoiceNo())
                                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticketEntity.getInvoiceCode())
                                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, "-")
                                .field(EntityMeta.Ticket.EXCEPTION_STATUS.code(), ConditionOp.eq, YesOrNoEnum.NO.getCode())
                                .build();
                        // Looks for free copies of the same invoice: bill code "-" and no
                        // exception. When one exists, this hooked ticket and its image are deleted
                        // instead of being detached.
                        List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), conditionQueryRequest);

                        // calculateAmount with UN_HOOK adds the stored used amount back and writes
                        // the new balance to all rows of the invoice; for example, balance 700
                        // plus used 300 gives 1000. With an amount with tax of 1200, 1000 differs
                        // from it, so a free copy is created if none exists.
                        BigDecimal usedAmount = ticketEntity.getUsedAmount();
                        //删除原票数据
                        if (ValidatorUtil.isNotEmpty(mapList)) {
                            List<TicketEntity> ticketEntityList = Arrays.asList(ticketEntity);
                            handleTicketRepeatAndReuse(tenantId, ticketEntityList, OperateEnum.DELETE, ticketEntity.getBillCode());
                            //原票数据
                            ticketService.deleteBaseTicketByID(ticketEntity.getId());
                            imageService.deleteImages(Arrays.asList(ticketEntity.getImageId()));
                        }
                        //计算单据
                        calculateAmount(tenantId, BeanUtils.convertJSON(ticketEntity), usedAmount, OperateEnum.UN_HOOK);

                        //1.被复用影像，第1张影像的待匹配发票，不变更复用标识
                        //2.被复用影像，第2、3张影像（被复用影像）的待匹配发票，解除复用标识后，不影像待匹配发票的行为
                        if (!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsReuse())) {
                            return;
                        }
                        ConditionQueryRequest request = new RequestBuilder()
                                .field("reuse_tag", ConditionOp.eq, ticketEntity.getReuseTag()).build();
                        List<Map<String, Object>> tickets = ticketService.selectByCondition("ticket", request);

                        // A reuse group with only one row left is dissolved by clearing its tag.
                        // Otherwise this image is removed from the working list and deleted, and
                        // the group is cleared once it is down to one row.
                        if (tickets.size() == 1) {
                            Long ticketId = Long.parseLong(String.valueOf(tickets.get(0).get("id")));
                            Map<String, Object> update = new HashMap<>();
                            update.put("is_reuse", YesOrNoEnum.NO.getCode());
                            update.put("reuse_tag", "");
                            ticketService.updateTicketByParam(ticketId, "ticket", update);
                            return;
                        }

                        //删除ids中的影像和原票数据
                        synchronized (ids) {
                            // ids is a plain ArrayList shared by the tasks, hence the lock around
                            // it. remove receives a Long, so the element is removed by value, not
                            // by index.
                            ids.remove(ticketEntity.getImageId());
                        }
                        deleteImageAndTicketByImageIds(tenantId, Arrays.asList(ticketEntity.getImageId()));

                        tickets = ticketService.selectByCondition("ticket", request);

                        if (tickets.size() == 1) {
                            Long ticketId = Long.parseLong(String.valueOf(tickets.get(0).get("id")));
                            Map<String, Object> update = new HashMap<>();
                            update.put("is_reuse", YesOrNoEnum.NO.getCode());
                            update.put("reuse_tag", "");
                            ticketService.updateTicketByParam(ticketId, "ticket", update);
                        }
                    } finally {
                        contextService.clear();
                    }
                }));
            });

            /**同步等待*/
            for (Future future : futures) {
                try {
                    // Waiting here keeps the later steps from running before the tasks finish. A
                    // failed task is only logged, and the unhook still continues.
                    future.get();
                } catch (Exception e) {
                    logger.error("异步执行异常", e);
                }
            }
        }

        //更新影像

        imageService.unhookImages(tenantId, billCode, ids);

        //把发票取消关联，但不更新影像状态
        ticketService.updateBaseTicketBillCodeByImageIds(ids, tenantId, "-", null);

        //处理发票状态
        checkTicketRepeatAndReuse(tenantId, ids, OperateEnum.UN_HOOK, billCode);

        // Bill recalculation is only queued here, so the bill's counts change when the queue
        // consumer processes the message.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", "影像脱挂重算单据");
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap, headers);

        return true;
    }

    /**
     * 影像脱挂后按发票的重复标识处理发票与影像
     */
    @Override
    public boolean unhookRepeatImages(Long tenantId, String billCode, List<Long> imageIds) {

        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);

        // For each ticket: without a repeat tag, or with a tag no other ticket shares, the ticket
        // is detached. When some ticket with the tag is still on a bill other than "-", this image
        // and its tickets are deleted. Otherwise the ticket is detached.
        ticketEntityList.stream().forEach(ticketEntity -> {
            //重复标识为空，正常发票处理
            if (ValidatorUtil.isEmpty(ticketEntity.getRepeatTag())) {
                //把发票取消关联，更新影像状态为待匹配
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                update.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
                update.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), YesOrNoEnum.YES.getCode());

                // Detaching restores the balance; for example, balance 700 plus used 300 gives
                // 1000. The same update writes bill code "-", the unhooked flag and cleared hook
                // fields. The image's bill code is set to "-" separately.
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBalanceAmount()) && ValidatorUtil.isNotEmpty(ticketEntity.getUsedAmount())) {
                    BigDecimal balanceAmount = ticketEntity.getBalanceAmount().add(ticketEntity.getUsedAmount());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                    ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                }

                JSONObject updateImage = new JSONObject();
                updateImage.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                imageService.updateByParam(ticketEntity.getImageId(), updateImage);
                return;
            }

            List<Map<String, Object>> mapList = ticketService.selectTicketByRepeatTag(tenantId, ticketEntity.getRepeatTag(), EntityMeta.Ticket.code());
            //没有同重复属性的发票
            if (ValidatorUtil.isEmpty(mapList)) {
                //把发票取消关联，更新影像状态为待匹配
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                update.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
                update.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), YesOrNoEnum.YES.getCode());
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBalanceAmount()) && ValidatorUtil.isNotEmpty(ticketEntity.getUsedAmount())) {
                    BigDecimal balanceAmount = ticketEntity.getBalanceAmount().add(ticketEntity.getUsedAmount());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                    ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                }

                JSONObject updateImage = new JSONObject();
                updateImage.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                imageService.updateByParam(ticketEntity.getImageId(), updateImage);
                return;
            }

            //查找是否有发票绑定了单据，绑定了删除此影像和发票信息，没绑定则取消关联
            List<Map<String, Object>> emptyBillCodeList = mapList.stream().filter(stringObjectMap -> {
                return !"-".equals(stringObjectMap.get(EntityMeta.Ticket.BILL_CODE.code()));
            }).collect(Collectors.toList());
            // The list holds rows whose bill code is not "-", that is, rows still hooked to a
            // bill.
            if (ValidatorUtil.isNotEmpty(emptyBillCodeList)) {
                //删除此影像和及其发票信息
                deleteImageAndTicketByImageIds(tenantId, Arrays.asList(ticketEntity.getImageId()));
                return;
            } else {
                //把发票取消关联，更新影像状态为待匹配
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                update.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
                update.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), YesOrNoEnum.YES.getCode());
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBalanceAmount()) && ValidatorUtil.isNotEmpty(ticketEntity.getUsedAmount())) {
                    BigDecimal balanceAmount = ticketEntity.getBalanceAmount().add(ticketEntity.getUsedAmount());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                    ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                }

                JSONObject updateImage = new JSONObject();
                updateImage.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                imageService.updateByParam(ticketEntity.getImageId(), updateImage);
                return;
            }
        });
        return true;
    }

    /**
     * Deletes only those of the given images that have no ticket; images with tickets stay. When
     * none has a ticket, the whole list goes to deleteImages.
     */
    @Override
    public void checkDeleteImage(Long tenantId, List<Long> imageIds) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if (CollectionUtils.isEmpty(entityList)) {
            deleteImages(tenantId, imageIds);
        } else {
            List<Long> tempIdList = imageIds.stream().filter(r -> {
                return !entityList.stream().anyMatch(i -> i.getImageId().equals(r));
            }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(tempIdList)) {
                deleteImages(tenantId, tempIdList);
            }
        }
    }

    /**
     * Recomputes reuse marks for tickets whose repeat fields match, when ticket_is_support_reuse
     * is on. Matches are split into already reused, hooked, and the rest. A reuse group survives
     * only with at least two reused rows. Without any reused row, the hooked rows become reused
     * when one of their repeat bills is locked or submitted.
     */
    @Override
    public void checkTicketReuse(Long tenantId, List<Long> ticketIds) {
        //判断是否需要处理复用
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
        if (!isSupport) {
            return;
        }
        // paramMap is created once, outside the loop. Keys set for reuse rows (is_repeat,
        // repeat_tag) stay in it for the later un-reuse updates and for the tickets that follow.
        Map<String, Object> paramMap = Maps.newHashMap();
        List<TicketEntity> ticketList = ticketService.selectBaseTicket(tenantId, ticketIds);
        if (CollectionUtils.isEmpty(ticketList)) {
            return;
        }
        //获取发票重复属性字段配置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        //字典的code=发票代码，itemValue=重复属性字段
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        ticketList.forEach(item -> {
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());
            if (null != ticketMap && dictionaryMap.containsKey(item.getTicketCode())) {
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                //获取同重复属性的发票数据
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, new RequestBuilder());
                if (CollectionUtils.isEmpty(itemList)) {
                    return;
                }
                List<Map<String, Object>> hookedList = Lists.newArrayList();
                List<Map<String, Object>> unReuseList = Lists.newArrayList();
                List<Map<String, Object>> reuseList = Lists.newArrayList();
                itemList.forEach(r -> {
                    if (YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())) {
                        reuseList.add(r);
                    } else if (YesOrNoEnum.YES.getCode().toString().equals(r.get("is_hooked").toString())) {
                        hookedList.add(r);
                    } else {
                        unReuseList.add(r);
                    }
                });

                // Example: reused rows {r1, r2} plus hooked {h1} all become reused. A single
                // reused row r1 is moved to the un-reuse list and cleared.
                if (!CollectionUtils.isEmpty(reuseList)) {
                    //至少2条已复用发票才保留复用，否则按不复用处理
                    if (reuseList.size() >= 2) {
                        reuseList.addAll(hookedList);
                    } else {
                        unReuseList.addAll(reuseList);
                        reuseList.clear();
                    }
                } else {
                    List<String> billCodes = hookedList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()))
                            .map(r -> r.get("bill_code").toString())
                            .distinct().collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(billCodes)) {
                        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                        if (lookCount > 0) {
                            reuseList.addAll(hookedList);
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(reuseList)) {
                    // A new UUID is drawn for each ticket processed, so every reuse group formed
                    // here gets a fresh tag. The reuse record is inserted and the repeat relation
                    // removed only for rows that were actually updated.
                    String uuId = UUID.randomUUID().toString();
                    paramMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                    paramMap.put("reuse_tag", uuId);
                    paramMap.put("is_repeat", YesOrNoEnum.NO.getCode());
                    paramMap.put("repeat_tag", "");
                    reuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if (updateCount > 0) {
                            BillTicketReuse entity = billTicketReuseService.setBillTicketReuse(subId, ticketCode, uuId, tenantId,
                                    r.get("bill_code").toString(), r.get("create_user_name").toString());
                            billTicketReuseService.insertBillTicketReuse(entity);
                            //复用发票时，删除发票下关联信息
                            billTicketRelationService.deleteBillTicketRelation(subId, ticketCode);
                        }
                    });
                }
                if (!CollectionUtils.isEmpty(unReuseList)) {
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", "");
                    unReuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if (updateCount > 0) {
                            billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        }
                    });
                }
            }
        });
    }

  /**
   * 1.查询影像下的票据信息,为空时只反写识别单异常info
   * 2.处理重复复用
   * 3.重新计算子票的异常info
   * 4.连号校验、票据张数处理,挂接时处理费用清单
   */
  @Override
  public void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String billCode) {
    List<Map<String, Object>> ticketList = ticketService.selectTicketByImageIds(tenantId, imageIds);
    List<TicketEntity> ticketEntityList = BeanUtils.convertObject(ticketList, TicketEntity.class);
    // No tickets under the images: only the bill's counts are refreshed, and only when a bill code
    // is given.
    if (CollectionUtils.isEmpty(ticketEntityList)) {
      if (ValidatorUtil.isNotEmpty(billCode)) {
        updateRecogBillInfo(tenantId, billCode);
      }
      return;
    }


    //重复复用
    handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    //处理父子票逻辑 - 查询子票
    List<Map<String, Object>> mapList = ticketList.stream().filter(ticketMap -> {
      return ValidatorUtil.isNotEmpty(ticketMap.get("ticketOTMTicket.id"));
    }).collect(Collectors.toList());
    // Parent tickets are rechecked synchronously here, once per distinct positive id. The delete
    // path queues them instead.
    List<Long> ticketOTMTicketIdList = Lists.newArrayList();
    for (Map<String, Object> map : mapList) {
      Long ticketOTMTicketId = Long.valueOf(map.get("ticketOTMTicket.id").toString());
      if (!ticketOTMTicketIdList.contains(ticketOTMTicketId) && ticketOTMTicketId > 0) {
        ticketOTMTicketIdList.add(ticketOTMTicketId);
        Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), ticketOTMTicketId);
        if (ValidatorUtil.isNotEmpty(ticketMap)) {
          JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
          ticketService.updateTicketByParam(ticketOTMTicketId, StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
        }
      }
    }

    //连号校验
    ticketEntityList.forEach(r -> {
      // The check is resolved per tenant so that a subclass's consecutive-number check is used;
      // its return value is ignored.
      beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class).checkConsecutiveNumber(tenantId, BeanUtils.convertJSON(r));
    });

    // Sheet pairing runs for every operation, but the sales-list step only for HOOK, because the
    // delete path calls it itself after deleting.
    handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
    if (operateEnum == OperateEnum.HOOK) {
      //费用清单发票重复复用处理
      handleSalesList(tenantId, ticketEntityList, operateEnum);
    }
  }

  @Override
  public void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String billCode) {
    // Single-ticket variant: the same steps, without the parent-ticket recheck.
    List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, Arrays.asList(ticketId));
    if (CollectionUtils.isEmpty(ticketEntityList)) {
      if (!StringHelp.safeIsEmpty(billCode)) {
        updateRecogBillInfo(tenantId, billCode);
      }
      return;
    }
    //重复复用
    handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    //连号校验
    ticketEntityList.forEach(r -> {
      beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class).checkConsecutiveNumber(tenantId, BeanUtils.convertJSON(r));
    });

    handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
    if (operateEnum == OperateEnum.HOOK) {
      //费用清单发票重复复用处理
      handleSalesList(tenantId, ticketEntityList, operateEnum);
    }
  }


  /**
   * 费用清单不需要参与单票重复判断
   */
  @Override
  public String checkTicketRepeat(String ticketCode, TicketEntity ticketEntity, JSONObject jsonObject, Long tenantId) {
    // Codes for which ticketSupport.isAttachSales is true return empty text without any lookup.
    if (ticketSupport.isAttachSales(ticketCode)) {
      return "";
    }
    // The repeat lookup runs only when the invoice number or code differs from the stored ticket,
    // so saving an edit that keeps both returns empty text. Matches are limited to purchase-bill
    // tickets, and each match adds one message naming its scan batch and scanner.
    if (!StringHelp.safeToString(ticketEntity.getInvoiceNo()).equals(StringHelp.safeToString(jsonObject.getString("invoice_no")))
            || !StringHelp.safeToString(ticketEntity.getInvoiceCode()).equals(StringHelp.safeToString(jsonObject.getString("invoice_code")))) {
      List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
      Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
      if (dictionaryMap.containsKey(ticketCode)) {
        String configField = dictionaryMap.get(ticketCode).getItemValue();
        RequestBuilder builder = new RequestBuilder();
        builder.field("bill_entity_code", ConditionOp.eq, EntityEnum.PURCHASE_BILL.getCode());
        List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, jsonObject, configField, builder);
        if (ValidatorUtil.isNotEmpty(itemList)) {
          StringBuffer buffer = new StringBuffer();
          itemList.forEach(r -> {
            buffer.append("发票代码：").append(jsonObject.getString("invoice_code")).append("发票号码：").append(jsonObject.getString("invoice_no")).append("在扫描批次：")
                    .append(r.get("batch_no")).append("下已存在，扫描人：").append(r.get("create_user_name")).append("，请核实;");
          });
          return buffer.toString();
        }
      }

    }
    return "";

  }


  /**
   * Recomputes repeat and reuse marks ticket by ticket; for DELETE, only tickets currently marked
   * repeat are processed. A ticket whose code has no repeat-field setting and that is not marked,
   * or whose lookup finds nothing, only has its exceptions and warnings recomputed. Otherwise HOOK
   * and UN_HOOK go to hookRepeatAndReuse and DELETE to the tenant's unHookDeleteRepeatAndReuse.
   */
  private void handleTicketRepeatAndReuse(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
    logger.info("重复复用处理:{}", JSONObject.toJSONString(ticketEntityList));
    List<TicketEntity> newTicketEntityList = ticketEntityList;
    if (OperateEnum.DELETE.getCode().equals(operateEnum.getCode())) {
      newTicketEntityList = newTicketEntityList.stream().filter(ticketEntity -> YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())).collect(Collectors.toList());
    }
    List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
    Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
    boolean isSupportReuse = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
    // The stream is only used to iterate, and the collected start times are discarded. Errors are
    // caught per ticket, so one failing ticket does not stop the rest.
    newTicketEntityList.stream().map(item -> {
      long start = System.currentTimeMillis();
      try {
        //模糊重复复用
        Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());
        // A base ticket without a sub row has nothing to check, so it is skipped.
        if (null == ticketMap) {//父票的话 直接返回 不计算
          return start;
        }
        Long ticketId = Long.valueOf(ticketMap.get("id").toString());
        if (!dictionaryMap.containsKey(item.getTicketCode()) && !YesOrNoEnum.YES.getCode().equals(item.getIsRepeat())) {
          //清除重复标记 更新异常info
          JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
          Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
          if (count > 0) {
            updateImageExceWarnData(tenantId, item.getImageId());
          }
          return start;
        }
        String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
        RequestBuilder builder = new RequestBuilder();
        List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, builder);
        //集合为空
        if (CollectionUtils.isEmpty(itemList)) {//清除重复标记 更新异常info
          JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
          Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
          if (count > 0) {
            updateImageExceWarnData(tenantId, item.getImageId());
          }
          return start;
        }

        switch (operateEnum) {
          case HOOK:
          case UN_HOOK:
            hookRepeatAndReuse(itemList, isSupportReuse, tenantId, ticketId, item.getTicketCode(), billCode, item.getCreateUserName());
            break;
          case DELETE:
            beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class).unHookDeleteRepeatAndReuse(itemList, ticketId, item.getTicketCode(), operateEnum.getName(), billCode);
            break;
          default:
        }
        //计算单证耗时
        long end = System.currentTimeMillis();
        logger.info("单证计算耗时：{}", end - start);
      } catch (Exception e) {
        logger.error("异步处理失败", e);
      }
      return start;

    }).collect(Collectors.toList());
  }

  /**
   * Marks the matching tickets as one group. With more than one match and reuse support, the group
   * becomes reused when any of its bills is locked or submitted, and repeated otherwise. Without
   * reuse support it is always repeated. An existing tag from the matches is kept, otherwise a new
   * UUID is used. A single match is cleared through onlyItemhookRepeatAndReuse, and the matches
   * are then rechecked.
   */
  private void hookRepeatAndReuse(List<Map<String, Object>> itemList, boolean isSupportReuse, Long tenantId, Long ticketId, String ticketCode, String billCode, String userName) {
    JSONObject update = new JSONObject();
    String tempTag = UUID.randomUUID().toString();
    logger.info("挂接计算重复，复用Size:{},itemList:{}", itemList.size(), JSONObject.toJSONString(itemList));
    if (itemList.size() > 1) {
      if (isSupportReuse) {//复用
        List<String> billCodes = itemList.stream().map(r -> {
          return r.get("bill_code").toString();
        }).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(billCodes)) {
          return;
        }
        // Example: matches on bills B1 (locked), B2 and B3 with reuse supported all get is_reuse 1
        // and one reuse tag. If no bill is locked or submitted, they all get is_repeat 1 instead.
        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
        boolean reuse = lookCount > 0;
        List<String> reuseList = itemList.stream().filter(r -> {
          //复用 判断复用标记不为空
          return YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString()) && (null != r.get("reuse_tag"));
        }).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(reuseList)) {
          tempTag = reuseList.get(0);
        }
        setTicketInfo(reuse, itemList, tenantId, tempTag);
      } else {
        List<String> repeatList = itemList.stream().filter(r -> {
          return YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()) && (null != r.get("repeat_tag"));
        }).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(repeatList)) {
          tempTag = repeatList.get(0);
        }

        setTicketInfo(false, itemList, tenantId, tempTag);
      }

    } else {
      //集合数量不大于1 只保留本身的重复复用标记
      logger.info("清除重复标记======");
      onlyItemhookRepeatAndReuse(update, itemList.get(0), ticketId, ticketCode);
    }
    sendTicketExceptionAndWarn(itemList, billCode, null);
  }

  /**
   * Rechecks exceptions and warnings of each listed ticket synchronously, updates its image's
   * status, and refreshes the counts of other bills the tickets sit on. With nowScanCreateTime
   * set, tickets created before that time are skipped. Errors are logged per ticket.
   */
  public void sendTicketExceptionAndWarn(List<Map<String, Object>> itemList, String billCode, Date nowScanCreateTime) {
    itemList.forEach(ticketMap -> {
      try {
        long start = System.currentTimeMillis();
        Long tenantId = Long.valueOf(ticketMap.get("tenant_id").toString());
        Map<String, Object> objectMap = ticketService.selectByTicketCode(StringHelp.safeToString(ticketMap.get("ticket_code")), Long.valueOf(ticketMap.get("id").toString()));
        if (ValidatorUtil.isEmpty(objectMap)) {
          return;
        }
        if (ValidatorUtil.isNotEmpty(nowScanCreateTime)) {
          Date createTime = new Date(Long.valueOf(StringHelp.safeToString((String) objectMap.get("create_time"))));
          if (createTime.before(nowScanCreateTime)) {
            return;
          }
        }
        JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(objectMap));
        Integer count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
        if (count > 0 && ValidatorUtil.isNotEmpty(ticketMap.get("image_id"))) {
          updateImageExceWarnData(tenantId, Long.valueOf(ticketMap.get("image_id").toString()));
        }
        //更新反写识别单bill_exce_info
        if (ValidatorUtil.isNotEmpty(ticketMap.get("bill_code")) && !(ticketMap.get("bill_code".toString())).equals(billCode)) {
          // Tickets on the bill passed in are skipped here; only tickets on other bills trigger
          // updateRecogBillInfo for those bills.
          updateRecogBillInfo(tenantId, StringHelp.safeToString(ticketMap.get("bill_code")));
        }
        long end = System.currentTimeMillis();
        logger.info("单证计算耗时--：{}", end - start);
      } catch (Exception e) {
        logger.error("异步处理失败--", e);
      }
    });
  }

  /**
   * Writes the reuse or repeat flags to each matched row. Then, under the per-ticket Redis key, it
   * replaces the row's reuse and relation records: reuse rows get a reuse record with the group
   * tag, and repeat rows get a relation record with their scan time and batch.
   */
  private void setTicketInfo(boolean isReuse, List<Map<String, Object>> itemList, Long tenantId, String uuId) {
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
      // The flags are written before the lock is tried; the lock covers only the record
      // replacement.
      Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
      boolean getLock = true;
      try {
        getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30 * 1000, 3, 2000L);
      } catch (Exception e) {
        // The update map is shared across rows, so is_exception and exception_info added after a
        // lock error are also written to the later rows of this call.
        logger.error("redis获取锁失败:" + lockKey, e);
        update.put("is_exception", 1);
        String exceptionInfo = StringHelp.safeToString(r.get("exception_info"));
        if (!exceptionInfo.contains("计算重复异常;")) {
          exceptionInfo = exceptionInfo + "计算重复异常;";
        }
        update.put("exception_info", exceptionInfo);
        ticketService.updateTicketByParam(subId, subtTicketCode, update);
        return;
      }
      try {
        if (updateCount > 0 && getLock) {
          if (isReuse) {
            billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
            billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
            BillTicketReuse entity = billTicketReuseService.setBillTicketReuse(subId, subtTicketCode, uuId, tenantId, r.get("bill_code").toString(), r.get("scan_user_name").toString());
            billTicketReuseService.insertBillTicketReuse(entity);
          } else {
            billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
            billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
            Date scanCreateTime = null;
            try {
              scanCreateTime = new Date(Long.parseLong(String.valueOf(r.get("scan_time"))));
            } catch (NumberFormatException e) {
              // A missing or non-numeric scan_time (String.valueOf gives "null") becomes epoch 0,
              // so when scan times are compared this row counts as scanned before all others.
              scanCreateTime = new Date(0);
            }
            BillTicketRelationEntity entity = billTicketRelationService.setBillTicketRelationEntity(subId, subtTicketCode, uuId, tenantId, StringHelp.safeToString(r.get("bill_code")), StringHelp.safeToString(r.get("scan_user_name")), scanCreateTime, StringHelp.safeToString(r.get("batch_no")));
            billTicketRelationService.insertBillTicketRelation(entity);
          }
        }
      } finally {
        try {
          redisUtils.releaseDistributedLock(lockKey, lockKey);
        } catch (Exception e) {
          logger.error("redis释放锁失败:" + lockKey, e);
        }
      }
    });

  }

    /**
     * 只处理子项挂勾后 重算服务
     */
    private void onlyItemhookRepeatAndReuse(Map<String, Object> update, Map<String, Object> itemMap, Long ticketId, String ticketCode) {
        update.put("is_repeat", YesOrNoEnum.NO.getCode());
        update.put("repeat_tag", "");
        update.put("is_reuse", YesOrNoEnum.NO.getCode());
        update.put("reuse_tag", "");
        // A repeat group with more than two relations loses only this ticket. With two or fewer,
        // the whole group is cleared. Example: from a group of 3, two stay marked; a group of 2
        // leaves none. In both cases every member is queued for a recheck.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_repeat")) && itemMap.get("repeat_tag") != null) {
            String repeatTag = itemMap.get("repeat_tag").toString();
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                String source = "编辑单证保存后重算单证重复";
                if (relationEntityList.size() > 2) {
                    Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
                    if (updateCount > 0) {
                        //删除挂钩关系
                        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                        relationEntityList.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算单证重复"));
                    }
                }else{
                    relationEntityList.forEach(r -> {
                        Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), update);
                        if (updateCount > 0) {
                            //删除挂钩关系
                            billTicketRelationService.deleteBillTicketRelation(r.getTicketId(), r.getTicketCode());
                        }
                    });
                    relationEntityList.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算单证重复"));
                }

            }

        }
        // Reuse groups follow the same rule through deleteReuseData.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_reuse")) && itemMap.get("reuse_tag") != null) {
            String reuseTag = itemMap.get("reuse_tag").toString();
            String source = "编辑单证保存后重算单证复用";
            deleteReuseData(ticketId, update, ticketCode, reuseTag, "编辑单证保存后重算单证复用");
        }
    }

    /**
     * Removes a ticket from a reuse group. With more than two records, only this ticket's flags
     * and record are removed. With two or fewer, every member is cleared and loses its record. All
     * members are queued for a recheck with the given source.
     */
    @Override
    public void deleteReuseData(Long ticketId, Map<String, Object> paramMap, String ticketCode, String reuseTag, String source) {
        List<BillTicketReuse> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
        if (!CollectionUtils.isEmpty(reuseEntities)) {
            if (reuseEntities.size() > 2) {
                Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, paramMap);
                if (updateCount > 0) {
                    //删除复用关系
                    billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                    reuseEntities.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), source));
                }
            }else{
                reuseEntities.forEach(r -> {
                    Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), paramMap);
                    if (updateCount > 0) {
                        //删除复用关系
                        billTicketReuseService.deleteBillTicketReuse(r.getTicketId(), r.getTicketCode());
                    }
                });
                reuseEntities.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), source));
            }

        }
    }

    /**
     * Handles the group of a deleted ticket. The group size is the number of matches carrying a
     * repeat or reuse tag. Above two, only this ticket is cleared; otherwise all matches are
     * cleared. The matches are then rechecked, and in the large-group case those created before
     * this ticket's scan time are skipped.
     */
    public void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode, String operateName, String billCode) {
        JSONObject update = new JSONObject();
        List<String> tempList = Lists.newArrayList();
        //获取重复tag
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString())
                && null != r.get("repeat_tag")).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList()));
        //获取复用tag
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())
                && null != r.get("reuse_tag")).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList()));
        String repeatTag = (String) itemList.stream().filter(item -> ValidatorUtil.isNotEmpty(item.get("repeat_tag")))
                .map(item -> item.get("repeat_tag")).findFirst().orElse(null);
        Date nowScanCreateTime = null;
        // Example: three tagged matches mean only this ticket loses its flags and records; two
        // mean both are cleared.
        if (tempList.size() > 2) {
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            //获取单证的挂钩关系
            BillTicketRelationEntity nowBillTicketRelationEntity = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
            nowScanCreateTime = nowBillTicketRelationEntity.getScanCreateTime();
            if (updateCount > 0) {
                //判断是否解除的是优先级单证
                BillTicketRelationEntity billTicketRelationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                Long updateTicketId = billTicketRelationEntity.getTicketId();

                //删除挂钩关系
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                //删除复用关系
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                if(ticketId.equals(updateTicketId)){
                    BillTicketRelationEntity relationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("is_repeat",YesOrNoEnum.NO.getCode());
                    updateJson.put("repeat_tag","");
                    ticketService.updateTicketByParam(relationEntity.getTicketId(), ticketCode, updateJson);
                }
            }
        } else {
            itemList.forEach(r -> {
                update.put("is_repeat", YesOrNoEnum.NO.getCode());
                update.put("repeat_tag", "");
                update.put("is_reuse", YesOrNoEnum.NO.getCode());
                update.put("reuse_tag", "");
                Long subId = Long.valueOf(r.get("id").toString());
                String subtTicketCode = r.get("ticket_code").toString();
                Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
                if (updateCount > 0) {
                    //删除挂钩关系
                    billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                    //删除复用关系
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        sendTicketExceptionAndWarn(itemList, billCode,nowScanCreateTime);
    }

    /**
     * Queues one ticket for an exception and warning recheck; the source text is passed through in
     * the message.
     */
    @Override
    public void sendTicketMq(Long tenantId, Long ticketId, String ticketCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", source);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap,headers);

    }

    /**
     * 判断是否可提交
     *
     * @param billCode 单号
     * @return boolean true 可提交,false不可提交
     */
    @Override
    public boolean checkCommitStatus(Long tenantId, String billCode) {
        //判断是否存在未完成计算的影像
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return false;
        }

        //判断是否存在状态不为完成计算的单证
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return false;
        }

        //判断单据计算状态是否为完成计算
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return false;
        }
        // The bill's own calculate status must also be complete; updateRecogBillInfo sets it only
        // after all images and tickets are finished.
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}未完成计算", billCode);
            return false;
        }

        //不是待提交、已退回，或暂挂起状态不可提交
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            // Allowed states are to-be-submitted, returned and pending hang; any other state
            // refuses the submit.
            logger.info("billCode:{}非待提交、已退回、或暂挂起状态不可提交", billCode);
            return false;
        }
        return true;
    }

    /**
     * 判断是否可提交
     *
     * @param billCode 单号
     * @return Tuple2 第一项 true 可提交,false不可提交;第二项为不可提交的原因
     */
    @Override
    public Tuple2<Boolean, String> checkCommit(Long tenantId, String billCode) {
        //判断是否存在未完成影像转换
        Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
        // Same order as checkCommitStatus, with a file-transform check first and, last, a refusal
        // when any ticket of the bill has an exception. The second element carries the reason
        // text.
        if (noFinishTransformCount > 0) {
            logger.info("billCode:{}下的影像文件未完成转换", billCode);
            return new Tuple2<>(false, billCode + "下的影像文件未完成转换");
        }
        //判断是否存在未完成计算的影像
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的影像未完成计算");
        }

        //判断是否存在状态不为完成计算的单证
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的单证未完成计算");
        }

        //判断单据计算状态是否为完成计算
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return new Tuple2<>(false, "未查询到该单据号:" + billCode);
        }
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}未完成计算", billCode);
            return new Tuple2<>(false, billCode + "未完成计算");
        }

        //不是待提交、已退回，或暂挂起状态不可提交
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}非待提交、已退回、或暂挂起状态不可提交", billCode);
            return new Tuple2<>(false, billCode + "非待提交、已退回、或暂挂起状态不可提交");
        }

        int count = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        if(count > 0){
            return new Tuple2<>(false, billCode + "单证存在异常,不可提交");
        }

        return new Tuple2<>(true, "");
    }

    @Override
    public JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long imageId) {
        //查询原影像,如果为附件或销货清单,获取所有销货清单／附件
        JSONObject jsonObject = new JSONObject();
        // The image service returns the attachment and sales-list images linked to this image;
        // their tickets are then split by code into the two lists.
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new JSONObject();
        }
        List<Long> imageIds = imageEntityList.stream().map(BaseEntity::getId).collect(Collectors.toList());
        jsonObject.put("attachmentList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketAttachment"));
        jsonObject.put("salesList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketSalesList"));
        return jsonObject;
    }

    /**
     * Copies an image's file into file storage and saves the new URL as the image's local URL.
     * Returns false without writing when the download yields no stream.
     */
    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        //下载该影像文件并保存到本地
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        if (is == null) {
            return false;
        }

        // The name is image_local_<id>_<millis> followed directly by the file type handle; id 42
        // with handle ".pdf" gives image_local_42_<millis>.pdf.
        String fileName = new StringBuilder("image_local_")
            .append(entity.getId())
            .append("_")
            .append(System.currentTimeMillis())
            .append(entity.getFileTypeHandle())
            .toString();

        Long fileId = fileService.uploadFile(entity.getTenantId(), entity.getCreateUserId(), fileName, is);

        String fileUrlLocal = fileService.getFileUrl(entity.getTenantId(), entity.getCreateUserId(), fileId);

        return imageService.updateImageFileUrlLocal(entity.getId(), fileUrlLocal);
    }

    /**
     * Returns the tickets of the attachment and sales-list images linked to the given images, or
     * an empty list when there are none.
     */
    @Override
    public List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> imageIds) {
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        List<Long> tempList = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(tempList)) {
            return new ArrayList<>();
        }
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
        if (ValidatorUtil.isEmpty(ticketList)) {
            return new ArrayList<>();
        }
        return ticketList.stream().collect(Collectors.toList());
    }

    //验证并保存影像信息提交
    @Override
    public List<Long> updateImageCommit(Long imageId, Long tenantId, Long userId, String userName, Date commitTime, Integer ticketCheckStatus) {
        // The image is committed together with the images of its linked sales lists and
        // attachments. Those tickets first get the commit fields from setTicketCommit. Returns
        // every committed image id.
        List<Long> updateIds = Lists.newArrayList();
        updateIds.add(imageId);
        //查询此影像关联的销货清单及附件，随影像一起提交
        List<TicketEntity> salesList = selectIsExistSalesListAndAttch(tenantId, Arrays.asList(imageId));
        if (ValidatorUtil.isNotEmpty(salesList)) {
            Map<String, Object> updateTicket = Maps.newHashMap();
            ticketService.setTicketCommit(updateTicket, ticketCheckStatus, userId, userName, commitTime);
            salesList.forEach(r -> {
                int count = ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
                if (count == 0) {
                    logger.info("校验岗修改保存提交更新销货清单附件信息失败,单证父ID:{},参数:{}", r.getId(), JSONObject.toJSONString(updateTicket));
                }
            });
            updateIds.addAll(salesList.stream().map(TicketEntity::getImageId).collect(Collectors.toList()));
        }
        updateIds.forEach(r -> commitImage(r, userId, userName, commitTime));
        return updateIds;
    }

    /**
     * 提交更新影像信息
     * @param sendMq
     * @param billImageId
     */
    @Override
    public void updateImageCommit(Map<String, Object> sendMq, Long billImageId, Long commitUserId, String commitUserName, Date commitTime) {
        if (null == sendMq || sendMq.size() == 0) {
            return;
        }
        // The lists in the map must hold Long values; the unchecked casts do not check the
        // elements.
        List<Long> imageIds = Lists.newArrayList();
        if (sendMq.get("sapImageIds") != null) {
            imageIds.addAll((List<Long>) sendMq.get("sapImageIds"));
        }
        if (sendMq.get("purchaserIds") != null) {
            imageIds.addAll((List<Long>) sendMq.get("purchaserIds"));
        }
        if (null != billImageId && billImageId > 0L) {
            imageIds.add(billImageId);
        }
        imageIds.forEach(r -> commitImage(r, commitUserId, commitUserName, commitTime));
    }

    // An image is committed with its warning and exception text, return state and hang flag cleared;
    // a null user id or an empty user name leaves that field as it is.
    private void commitImage(Long imageId, Long userId, String userName, Date commitTime) {
        ImageEntity imageEntity = new ImageEntity();
        imageEntity.setId(imageId);
        imageEntity.setWarningInfo("");
        imageEntity.setExceptionInfo("");
        imageEntity.setExceptionStatus(YesOrNoEnum.NO.getCode());
        imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
        if (null != userId) {
            imageEntity.setCommitUserId(userId);
        }
        if (ValidatorUtil.isNotEmpty(userName)) {
            imageEntity.setCommitUserName(userName);
        }
        imageEntity.setCommitTime(commitTime);
        imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
        imageEntity.setReturnType(BackTypeEnum.DEFAULT.getCode());
        imageEntity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
        imageEntity.setReturnRemark("");
        imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
        imageService.updateImageSelective(imageEntity);
    }

    @Override
    public Tuple2<String, String> generateSerialNumber(Long tenantId, Long billId, Integer[] exceWarnNum) {
        // Creates a serial number for a bill from its first ticketInvoice, ticketForm or
        // ticketOther ticket. It locks the bill and stores the number, the company and the
        // recomputed exception and warning counts. The second element explains the outcome;
        // failures return empty text as the first element.
        BaseBillEntity baseBillEntity = baseBillService.selectBillDataByBillId(billId);
        if (null == baseBillEntity) {
            return new Tuple2<>("", "未查询到该单据");
        }
        String companyNo = "";
        String purchaserName = "";
        Long orgId = 0L;
        String billCode = baseBillEntity.getBillCode();
        //主票据子表
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return new Tuple2<>("", "未查询到该单据下的单证");
        }
        //取第一张增票、形式发票或普通发票
        List<String> numbered = Arrays.asList("ticketInvoice", "ticketForm", "ticketOther");
        // Only this first matching ticket decides the prefix; the other tickets of the bill are
        // not inspected.
        TicketEntity ticketEntity = ticketEntityList.stream().filter(r -> numbered.contains(r.getTicketCode())).findFirst().orElse(null);
        if (ticketEntity == null) {
            return new Tuple2<>("", "单据下存在非增票、形式发票或普通发票无法生成流水号,不可提交");
        }
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketEntity.getId());
        //判断是否存在公司编码、公司名称，根据主票据子表信息查询关系表
        if (ValidatorUtil.isNotEmpty(baseBillEntity.getPurchaserNo())) {
            companyNo = baseBillEntity.getPurchaserNo();
            purchaserName = baseBillEntity.getPurchaserName();
            orgId = baseBillEntity.getOrgId();
        } else {
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, String.valueOf(map.get("purchaser_tax_no")));
            if (ValidatorUtil.isEmpty(companyInfo) || ValidatorUtil.isEmpty(companyInfo.getString("companyNo"))) {
                return new Tuple2<>("", "购销方关系不存在，暂未生成流水号");
            }
            companyNo = companyInfo.getString("companyNo");
            if (ValidatorUtil.isNotEmpty(companyInfo.getString("companyName"))) {
                purchaserName = companyInfo.getString("companyName");
            }
            if (ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))) {
                orgId = companyInfo.getLong("orgId");
            }
        }
        //业务单类型：采购单、银行对账单生成流水号
        String prefix;
        String invoiceType = String.valueOf(map.get("invoice_type"));
        // Prefix rules: purchaseBill gives INA for type S or SE, INB for C, CE or CJ, INC for
        // ticketForm and IND for ticketOther. bankBill accepts only ticketInvoice of type S and
        // gives IBK. Any other bill type gets no number.
        if ("purchaseBill".equals(baseBillEntity.getBillTypeCode())) {
            //采购单规则：专票―INA,普票―INB,形式发票―INC,普通发票―IND
            if ("ticketInvoice".equals(ticketEntity.getTicketCode())) {
                if (InvoiceTypeEnum.S.getCode().equals(invoiceType) || InvoiceTypeEnum.SE.getCode().equals(invoiceType)) {
                    prefix = "INA";
                } else if (InvoiceTypeEnum.C.getCode().equals(invoiceType) || InvoiceTypeEnum.CE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.CJ.getCode().equals(invoiceType)) {
                    prefix = "INB";
                } else {
                    return new Tuple2<>("", "单据下存在非专普票无法生成流水号,不可提交");
                }
            } else {
                prefix = "ticketForm".equals(ticketEntity.getTicketCode()) ? "INC" : "IND";
            }
        } else if ("bankBill".equals(baseBillEntity.getBillTypeCode())) {
            //银行对账单规则: 仅专票(s)―IBK
            if (!"ticketInvoice".equals(ticketEntity.getTicketCode())) {
                return new Tuple2<>("", "单据下存在非增票无法生成流水号，不可提交");
            }
            if (!InvoiceTypeEnum.S.getCode().equals(invoiceType)) {
                return new Tuple2<>("", "单据下存在非专票无法生成流水号，不可提交");
            }
            prefix = "IBK";
        } else {
            //其他单据无流水号
            return new Tuple2<>("", "非采购类、银行类单据不生成流水号");
        }
        // prefix + date + 6 random characters + company number
        String number = prefix + DateHelp.getYMD(new Date()) + StringHelp.getRandomCode(6) + companyNo;

        //更新单据表-单据状态改为：已锁定、单据流水号、业务公司
        JSONObject updateJson = new JSONObject();
        // The status moves to locked, with its time, only when the bill has a status and that
        // status is not already locked.
        if (ValidatorUtil.isNotEmpty(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus())) {
            updateJson.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
            updateJson.put("bill_data_time", System.currentTimeMillis());
        }
        // An existing serial number is kept, so repeated calls return the first number.
        String serialNumber = baseBillEntity.getSerialNumber();
        if (ValidatorUtil.isEmpty(serialNumber)) {
            updateJson.put("serial_number", number);
            serialNumber = number;
        }
        updateJson.put("purchaser_no", companyNo);
        updateJson.put("purchaser_name", ValidatorUtil.isEmpty(purchaserName) ? "" : purchaserName);
        updateJson.put("org_id", orgId);
        //重新赋值预警与异常警告信息
        recheckBillExceWarnNum(baseBillEntity, updateJson);

        int updateCount = baseBillService.updateByBillIdSelective(billId, updateJson);
        // The log shows the newly drawn number even when an existing serial number was kept and is
        // the one returned.
        logger.info("业务单:{},生成流水号:{}", billCode, number);
        if (updateCount == 0) {
            return new Tuple2<>("", "生成流水号失败!!!");
        }
        return new Tuple2<>(serialNumber, "生成流水号成功!!!");
    }

    @Override
    public Integer[] recheckTicketExceWarn(Long tenantId, String billCode, Long imageId) {
        // Rechecks the tickets of a bill, or of an image when no bill code is given, limited to
        // tickets whose reserved2 is "1". Returns null when none qualify; otherwise returns
        // {reserved2 count, exception change, warning change}.
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        } else if (ValidatorUtil.isNotEmpty(imageId)) {
            ticketEntityList = ticketService.selectBaseTicketByImageID(imageId);
        }
        //排除没触发了规则的票
        ticketEntityList = ticketEntityList.stream().filter(r -> "1".equals(r.getReserved2())).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return null;
        }
        Integer[] num = {0, 0, 0};//reserved2，exce，warn
        ticketEntityList.forEach(r -> {
            Integer origExceStatus = r.getExceptionStatus();
            Integer origWarnStatus = r.getWarningStatus();
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
            if (null == updateJson || updateJson.size() == 0) {
                return;
            }
            //更新单证数据，有更新数才需要去更新影像表
            if (ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), updateJson) > 0) {
                updateImageExceWarnData(tenantId, r.getImageId());
            }
            if (YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("reserved2"))) {
                num[0]++;
            }
            Integer newExceStatus = updateJson.getInteger("exception_status");
            // The changes count direction: NO to YES adds 1 and YES to NO subtracts 1. Example:
            // two tickets become exceptions and one clears, so num[1] is 1.
            if (newExceStatus != null && origExceStatus != null && !origExceStatus.equals(newExceStatus)) {
                num[1] += YesOrNoEnum.NO.getCode().equals(origExceStatus) ? 1 : YesOrNoEnum.YES.getCode().equals(origExceStatus) ? -1 : 0;
            }
            Integer newWarnStatus = updateJson.getInteger("warning_status");
            if (newWarnStatus != null && origWarnStatus != null && !origWarnStatus.equals(newWarnStatus)) {
                num[2] += YesOrNoEnum.NO.getCode().equals(origWarnStatus) ? 1 : YesOrNoEnum.YES.getCode().equals(origWarnStatus) ? -1 : 0;
            }
        });
        return num;
    }

    //重新计算单据异常预警：单据下预警、异常单证数，加上单据本身的校验结果
    @Override
    public void recheckBillExceWarnNum(BaseBillEntity baseBillEntity, JSONObject updateJson) {
        // Ticket counts plus one for the bill itself when the tenant's bill check returns warning
        // or exception text. Example: 2 warning tickets and a bill warning_info give warning_count
        // 3 and is_warning YES.
        int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        JSONObject bill = beanDispatcher.dispatch(baseBillEntity.getTenantId(), DefaultBillExeptionWarnService.class).check(baseBillEntity);
        updateJson.putAll(bill);
        if (ValidatorUtil.isNotEmpty(updateJson.getString("warning_info"))) {
            warningCount++;
        }
        if (ValidatorUtil.isNotEmpty(updateJson.getString("exception_info"))) {
            exceptionCount++;
        }
        updateJson.put("is_warning", warningCount > 0 ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
        updateJson.put("is_exception", exceptionCount > 0 ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
        updateJson.put("warning_count", warningCount);
        updateJson.put("exception_count", exceptionCount);
    }

    //根据发票封面获取单证列表：单据影像下的增票（专普票）、形式发票、普通发票，按影像顺序编号
    @Override
    public List<Map<String, Object>> selectTicketListByInvoiceCover(Long tenantId, String billCode) {
        // Lists the bill's invoices for the cover sheet: ticketInvoice of types S, C, CE, CJ and
        // SE, plus all ticketForm and ticketOther tickets. Each gets file_order and a type
        // description, and the list is sorted and numbered from 1.
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        List<Long> imageIds = imageEntityList.stream().map(BaseEntity::getId).collect(Collectors.toList());
        List<TicketEntity> ticketEntityList = ValidatorUtil.isEmpty(imageIds) ? new ArrayList<>()
                : ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        Map<Long, String> imageOrderMap = new HashMap<>();
        imageEntityList.forEach(r -> imageOrderMap.put(r.getId(), r.getFileOrder()));
        List<String> coverTypes = Arrays.asList(InvoiceTypeEnum.S.getCode(), InvoiceTypeEnum.C.getCode(),
                InvoiceTypeEnum.CE.getCode(), InvoiceTypeEnum.CJ.getCode(), InvoiceTypeEnum.SE.getCode());
        List<Map<String, Object>> mapList = Lists.newArrayList();
        ticketEntityList.forEach(ticketEntity -> {
            if ("ticketAttachment".equals(ticketEntity.getTicketCode())) {
                return;
            }
            //先查询出原始单证
            Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketEntity.getId());
            if (map == null) {
                return;
            }
            if (imageOrderMap.get(ticketEntity.getImageId()) != null) {
                map.put("file_order", imageOrderMap.get(ticketEntity.getImageId()));
            }
            if ("ticketInvoice".equals(ticketEntity.getTicketCode())) {
                String invoiceType = String.valueOf(map.get("invoice_type"));
                if (coverTypes.contains(invoiceType)) {
                    InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode("ticketInvoice_" + invoiceType);
                    map.put("invoice_type_desc", invoiceTypeEnum == null ? "" : invoiceTypeEnum.getName());
                    mapList.add(map);
                }
            } else if ("ticketForm".equals(ticketEntity.getTicketCode())) {
                map.put("invoice_type_desc", "形式发票");
                mapList.add(map);
            } else if ("ticketOther".equals(ticketEntity.getTicketCode())) {
                map.put("invoice_type_desc", "普通发票");
                mapList.add(map);
            }
        });
        // file_order is compared as text, so "10" sorts before "9", and a missing order becomes
        // "null".
        mapList.sort(Comparator.comparing(m -> String.valueOf(m.get("file_order"))));
        int[] index = {1};
        mapList.forEach(r -> r.put("index", index[0]++));
        return mapList;
    }

    /**
     * Deletes the images and tickets of the bills but keeps the bill rows, setting their image_id
     * to 0.
     */
    @Override
    public void cleanBillData(Long tenantId, List<String> billCodes) {
        //查询单号对应的imageIds
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);
        //删除影像相关信息
        this.deleteImageAndTicketByImageIds(tenantId, imageIds);
        //查询bill 的id
        List<Long> billDataIds = baseBillService.selectBillIdByBillCode(tenantId, billCodes);
        //把image_id 设置成0
        JSONObject update = new JSONObject();
        update.put("image_id", 0L);
        billDataIds.forEach(billId -> baseBillService.updateByBillIdSelective(billId, update));
    }

    /**
     * Queues rechecks for the invoices next to a numeric invoice number. It runs only when the
     * stored ticket's exception or warning key mentions consecutive_check and the ticket has a
     * bill code, an invoice code and a numeric number. Neighbours must share tenant, invoice code
     * and bill code. Always returns empty text.
     */
    public String checkConsecutiveNumber(Long tenantId, JSONObject ticketJson) {
        Long id = ticketJson.getLong(EntityMeta.Ticket.ID.code());
        if (id == null) {
            return "";
        }
        Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), id);
        if (ticketMap == null) {
            return "";
        }
        JSONObject ticket = new JSONObject(ticketMap);
        String exceptionKey = ticket.getString(EntityMeta.Ticket.EXCEPTION_KEY.code());
        String warningKey = ticket.getString(EntityMeta.Ticket.WARNING_KEY.code());
        if (!String.valueOf(exceptionKey).contains("consecutive_check") && !String.valueOf(warningKey).contains("consecutive_check")) {
            return "";
        }
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        if(ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil.isEmpty(billCode) || !ValidatorUtil.isNumber(invoiceNo)){
            return "";
        }
        BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
        BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
        BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);
        logger.info("连号查询，发票号码：{},前：{}，后：{}", invoiceNo, intUpInvoiceNo, intDownInvoiceNo);
        // Neighbours keep the original width: "00012345" gives "00012344" and "00012346".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumIntegerDigits(invoiceNo.length());    //设置整数部分所允许的最大数字
        nf.setMinimumIntegerDigits(invoiceNo.length());    //设置整数部分所允许的最小数字
        String upInvoiceNo = nf.format(intUpInvoiceNo);
        String downInvoiceNo = nf.format(intDownInvoiceNo);
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.in, Arrays.asList(upInvoiceNo, downInvoiceNo))
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode)
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        List<Map<String, Object>> upInvoiceNoMaps = ticketService.selectByCondition(ticketCode, queryRequest);
        if (ValidatorUtil.isEmpty(upInvoiceNoMaps)) {
            return "";
        }
        // 默认推送连号
        Boolean isPushJoin = ValidatorUtil.isNotEmpty(ticketJson.getBoolean(("isPushJoin"))) ? ticketJson.getBoolean("isPushJoin") : true;
        if (Boolean.valueOf(isPushJoin)) {
            String invQueueName = "checkTicketExceWarnQueue";
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code()));
            upInvoiceNoMaps.forEach(map -> {
                Map<String, Object> paramMap = com.google.common.collect.Maps.newHashMap();
                paramMap.put("ticketId", map.get(EntityMeta.Ticket.ID.code()));
                paramMap.put("ticketCode", map.get(EntityMeta.Ticket.TICKET_CODE.code()));
                paramMap.put("source", "连号关联发起重算");
                paramMap.put("isPushJoin", false);
                rabbitmqUtils.sendByDirectExchange(invQueueName, paramMap, headers);
            });
        }
        return "";
    }

    /**
     * 对改良字段从原票中取，没有就从单据取
     * @param ticketImageId 升级原图片ID
     * @param updateImageId 升级新图片ID
     */
    @Override
    public void setAnnexOrgId(Long tenantId,String billCode, Long ticketImageId, Long updateImageId) {
        // Copies organisation and purchaser fields to the first ticket of an attachment or sales
        // image and to the image itself. The values come from the first ticket of the parent
        // ticket image, or from the bill when no parent values were found. Nothing is written when
        // neither source exists.
        List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
        if (ValidatorUtil.isEmpty(updateList)) {
            return;
        }
        JSONObject orgUpdate = new JSONObject();
        if (ValidatorUtil.isNotEmpty(ticketImageId) && 0 < ticketImageId) {
            List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageID(ticketImageId);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ticketEntities)) {
                TicketEntity ticket = ticketEntities.get(0);
                orgUpdate.put(EntityMeta.Ticket.ORG_ID.code(), ticket.getOrgId());
                orgUpdate.put(EntityMeta.Ticket.ORG_CODE.code(), ticket.getOrgCode());
                orgUpdate.put(EntityMeta.Ticket.ORG_NAME.code(), ticket.getOrgName());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), ticket.getPurchaserTaxNo());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_NAME.code(), ticket.getPurchaserName());
            }
        }
        if (orgUpdate.isEmpty() && ValidatorUtil.isNotEmpty(billCode)) { //没取到原图片结果走，单据主表取
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId,billCode);
            if (null != baseBillEntity) {
                orgUpdate.put(EntityMeta.Ticket.ORG_ID.code(), baseBillEntity.getOrgId());
                orgUpdate.put(EntityMeta.Ticket.ORG_CODE.code(), baseBillEntity.getOrgCode());
                orgUpdate.put(EntityMeta.Ticket.ORG_NAME.code(), baseBillEntity.getOrgName());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), baseBillEntity.getPurchaserTaxNo());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_NAME.code(), baseBillEntity.getPurchaserName());
            }
        }
        if (!orgUpdate.isEmpty()) {
            ticketService.updateTicketByParam(updateList.get(0).getId(), "ticket", orgUpdate);
            imageService.updateByParam(updateImageId, orgUpdate);
        }
    }


    @Override
    public List<Map> syncBillTicket(Long tenantId, String billCode, String billTypeCode) {
        // Builds the pub-sub payloads for one bill: bill info plus its tickets, excluding many and
        // virtual ones, split into pages of image ids. The page size comes from the
        // sync_bill_ticket dictionary and defaults to 200. Returns null when the bill is missing.
        List<Map> mapList =  Lists.newArrayList();
        boolean isCompare = org.apache.commons.lang3.StringUtils.startsWith(billTypeCode, "compare");

        List<Map<String, Object>> billList = baseBillService.selectBillByBillCode(tenantId, billCode, billTypeCode);
        if(ValidatorUtil.isEmpty(billList)){
            logger.error("syncBillTicket未查询到该单据！");
            return null;
        }

        Map messageMap = Maps.newHashMap();

        List<ConfigDictionaryItem> dictionaryItemList =  configDictionaryService.selectItems(tenantId, "sync_bill_ticket");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));

        AtomicInteger pageNo = new AtomicInteger();
        Integer pageSize = 200;
        if(dictionaryMap.containsKey("pageSize")){
            pageSize = Integer.valueOf(dictionaryMap.get("pageSize").getItemValue());
        }

        JSONObject billInfo = getBillInfo(billList, billTypeCode, dictionaryMap, isCompare);

        RequestBuilder ticketRequest = new RequestBuilder()
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Ticket.TICKET_CODE.code(), ConditionOp.ni, EntityMeta.CompareTicketMany.code(), EntityMeta.TicketMany.code(), EntityMeta.CompareTicketVirtual.code(), EntityMeta.TicketVirtual.code());

        String entityCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
        List<Ticket> tickets = newTicketService.selectTicketByParams(tenantId, ticketRequest, entityCode);

        // Pages round up, with a minimum of one: 450 tickets with size 200 give 3 pages of 200,
        // 200 and 50 image ids. No tickets still produce one page with an empty invoice list.
        int totalPage = tickets.size() > 0 ? (tickets.size() + pageSize - 1) / pageSize : 1;
        List<Long> imageIds = tickets.stream().map(Ticket::getImageId).collect(Collectors.toList());

        Map<String, String> tags = Maps.newHashMap();
        tags.put("tenantId", String.valueOf(tenantId));
        tags.put("isPublic", StringHelp.safeToString(billList.get(0).get("is_public")));
        tags.put("billEntityCode", NameUtils.firstLowerName(org.apache.commons.lang3.StringUtils.replace(billTypeCode, "compare","")));
        tags.put("billDataStatus", StringHelp.safeToString(billList.get(0).get("bill_data_status")));
        tags.put("extStatus", StringHelp.safeToString(billList.get(0).get("ext_status")));
        tags.put("payLoadId", billCode);
        tags.put("tenantCode", StringHelp.safeToString(billList.get(0).get("tenant_code")));
        tags.put("systemOrig", StringHelp.safeToString(billList.get(0).get("system_orig")));
        tags.put("auditStatus", StringHelp.safeToString(billList.get(0).get(EntityMeta.BaseBill.AUDIT_STATUS.code())));
        tags.put("purchaserTenantCode", MapUtils.getString(billList.get(0), EntityMeta.BaseBill.PURCHASER_TENANT_CODE.code()));

        Long pushTime = System.currentTimeMillis();
        while (pageNo.incrementAndGet() <= totalPage) {

            List<Long> pageImageIds = imageIds.stream().skip((pageNo.get() - 1) * pageSize).limit(pageSize).collect(Collectors.toList());

            // The back-remark set is built anew for each page, so each page's billInfo carries the
            // remarks of that page's tickets.
            Set<String> ticketBackRemark = new HashSet<>();
            // The consumer renames invoiceDetails to invoiceDetail in each ticket payload before
            // it is serialised, and collects the ticket's back remark.
            List<Map> ticketMaps = packageSyncTicket(tenantId, pageImageIds, isCompare, map -> {
                Object invoiceDetails = map.remove("invoiceDetails");
                map.put("invoiceDetail", invoiceDetails);
                Map<String, Object> invoiceMain = (Map<String, Object>) MapUtils.getMap(map, "invoiceMain");
                ticketBackRemark.add(MapUtils.getString(invoiceMain, NameUtils.firstLowerName(EntityMeta.Ticket.BACK_REMARK.code())));
            });

            // 所有票面的退回原因数据，汇总至单据层面，均带入每页发票数据中
            billInfo.put("ticketBackRemark", org.apache.commons.lang3.StringUtils.join(ticketBackRemark, "；"));

            List<Map<String, Object>> invoiceInfo = ticketMaps.stream().map(a-> {
                String message = MapUtils.getString(a, "message");
                return JSON.parseObject(message);
            }).collect(Collectors.toList());

            // messageMap and billInfo are reused across pages but serialised at once, so each
            // message holds its own page's values.
            messageMap.put("billInfo", billInfo);
            messageMap.put("invoiceInfo",invoiceInfo);
            messageMap.put("pageNo", pageNo.get());
            messageMap.put("totalPage", totalPage);
            messageMap.put("pageSize", pageSize);
            messageMap.put("pushTime", pushTime);
            String message = JSON.toJSONString(messageMap);

            Map pushMap = Maps.newHashMap();
            pushMap.put("tenantId", tenantId);
            pushMap.put("requestName", "image.syncBillTicket");
            pushMap.put("description", "同步单据单证");
            pushMap.put("tags", tags);
            pushMap.put("message", message);
            mapList.add(pushMap);
        }
        return mapList;
    }


    @Override
    public List<Map> packageSyncTicket(Long tenantId, Long imageId, boolean isCompare) {
        return packageSyncTicket(tenantId, Arrays.asList(imageId), isCompare, null);
    }


  /**
   * Builds one phoenix.discern.data payload per ticket under the given images. Each holds main
   * fields mapped through the sync_ticket dictionary, detail lines, attachments, matching
   * committed sales lists and file URLs. isCompare switches every entity code to the compare
   * tables. Many and virtual tickets, and tickets whose image was not loaded, are skipped.
   */
  private List<Map> packageSyncTicket(Long tenantId,
                                      List<Long> imageIds, boolean isCompare,
                                      Consumer<Map<String, Object>> ticketConsumer) {
    List<Map> mapList = Lists.newArrayList();
    if (ValidatorUtil.isEmpty(tenantId) || ValidatorUtil.isEmpty(imageIds)) {
      return mapList;
    }

    String billEntityCode = isCompare ? EntityMeta.CompareBaseBill.code() : EntityMeta.BaseBill.code();
    String imageEntityCode = isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
    String ticketEntityCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
    String salesEntityCode = isCompare ? EntityMeta.CompareTicketSalesList.code() : EntityMeta.TicketSalesList.code();
    String ticketAttachmentCode = isCompare ? EntityMeta.CompareTicketAttachment.code() : EntityMeta.TicketAttachment.code();

    List<Map<String, Object>> ticketEntityList = newTicketService.selectTicketByImageIds(tenantId, imageIds, ticketEntityCode);
    if (ValidatorUtil.isEmpty(ticketEntityList)) {
      return mapList;
    }

    ConditionQueryRequest imageQuery = new RequestBuilder().field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId).field(EntityMeta.Image.ID.code(), ConditionOp.in, imageIds).build();

    List<Map<String, Object>> images = baseFacade.findByCondition(imageEntityCode, imageQuery).getRows();
    Map<Long, Map<String, Object>> imageMap = images.stream().collect(Collectors.toMap(image -> StringHelp.safeStringToLong(String.valueOf(image.get(EntityMeta.Image.ID.code()))), image -> image));
    List<String> billCodes = ticketEntityList.stream().map(ticket -> StringHelp.safeToString(ticket.get(EntityMeta.Ticket.BILL_CODE.code()))).distinct().collect(Collectors.toList());
    Map<String, BaseBillEntity> billMap = new HashMap<>();

    Map<String, Map<String, Object>> billsMap = new HashMap<>();
    if (ValidatorUtil.isNotEmpty(billCodes)) {
      billService.selectBillByBillCodes(tenantId, billCodes, billEntityCode).forEach(bill -> {
        String billCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
        billMap.put(billCode, BeanUtils.convertObject(bill, BaseBillEntity.class));
        billsMap.put(billCode, bill);
      });
    }
    List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "sync_ticket");

    // toMap has no merge function here, so duplicate item codes in sync_ticket throw
    // IllegalStateException.
    Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, Function.identity()));

    List<Image> attachImages = newImageService.selectTicketAttachmentAndSalesList(tenantId, imageIds, imageEntityCode);

    List<Long> fieldIds = new ArrayList<>();
    images.stream().filter(image -> MapUtils.getLongValue(image, EntityMeta.Image.FILE_ID.code()) > 0L).forEach(image -> fieldIds.add(MapUtils.getLong(image, EntityMeta.Image.FILE_ID.code())));
    attachImages.stream().filter(image -> image.getFileId() != null && image.getFileId() > 0L).forEach(image -> fieldIds.add(image.getFileId()));

    Set<String> filterInvoices = ticketEntityList.stream().map(this::getInvoiceKey).collect(Collectors.toSet());
    Set<String> invoiceNos = ticketEntityList.stream().filter(p -> org.apache.commons.lang3.StringUtils.isNotBlank(MapUtils.getString(p, EntityMeta.Ticket.INVOICE_NO.code()))).map(p -> MapUtils.getString(p, EntityMeta.Ticket.INVOICE_NO.code())).collect(Collectors.toSet());
    // Sales lists are found by invoice number among committed ticketSalesList rows, then kept only
    // when their code,no key matches one of these tickets.
    List<Map<String, Object>> salesTickets = ticketService.selectTicketByInvoiceNos(tenantId, invoiceNos, CommitStatusEnum.YES, "ticketSalesList");
    List<Map<String, Object>> sourceSalesTicket = salesTickets.stream().filter(s -> filterInvoices.contains(getInvoiceKey(s))).collect(Collectors.toList());
    List<Long> salesImageIds = sourceSalesTicket.stream().map(p -> MapUtils.getLong(p, EntityMeta.Ticket.IMAGE_ID.code())).collect(Collectors.toList());
    List<Image> salesImages = newImageService.selectImages(tenantId, salesImageIds, imageEntityCode);
    salesImages.stream().filter(image -> image.getFileId() != null && image.getFileId() > 0L).forEach(image -> fieldIds.add(image.getFileId()));

    List<ImageFile> imageFiles = imageFileService.selectByFileIds(fieldIds.stream().distinct().collect(Collectors.toList()));
    Map<Long, ImageFile> imageFileMap = imageFiles.stream().collect(Collectors.toMap(ImageFile::getId, Function.identity(), (o1, o2) -> o1));

    // Attachments are grouped by the ticket image they belong to; each ticket later takes the
    // attachment payloads of its own image.
    Map<Long, List<Long>> ticketAttachImageIdsMap = attachImages.stream().collect(Collectors.groupingBy(Image::getTicketImageId, Collectors.mapping(Image::getId, Collectors.toList())));
    Map<Long, List<JSONObject>> imageAttachMap = getTicketAttachments(tenantId, attachImages, dictionaryMap, imageFileMap, ticketAttachmentCode)
        .stream()
        .collect(Collectors.groupingBy(attach -> attach.getLong("imageId")));
    Map<Long, List<JSONObject>> ticketAttachesMap = ticketAttachImageIdsMap.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey,
            entry -> entry.getValue().stream().filter(imageAttachMap::containsKey).map(imageAttachMap::get).flatMap(Collection::stream).collect(Collectors.toList())
        ));

    List<JSONObject> imageSalesList = getTicketAttachments(tenantId, salesImages, dictionaryMap, imageFileMap, salesEntityCode);
    // Sales-list rows are grouped by their converted "invoiceCode"/"invoiceNo" fields via
    // getConvertedInvoiceKey. Tickets look them up with getInvoiceKey on raw entity fields, and both keys
    // must render the same "code,no" string to match.
    Map<String, List<Map<String, Object>>> ticketSalesListMap = imageSalesList.stream()
        .collect(Collectors.groupingBy(this::getConvertedInvoiceKey));

    // The label ids of all tickets are joined and split again so that one lookup covers every
    // label; each id goes through safeStringToLong.
    List<Long> systemLabelIds = Arrays.asList(ticketEntityList.stream()
        .map(ticket -> StringHelp.safeToString(ticket.get("systemLabel.id")))
        .collect(Collectors.joining(","))
        .split(",")).stream().map(StringHelp::safeStringToLong).distinct().collect(Collectors.toList());
    List<SystemLabel> systemLabels = systemLabelService.selectList(systemLabelIds);
    Map<String, SystemLabel> systemLabelMap = CollectionUtils.isEmpty(systemLabels) ?
        Maps.newHashMap() :
        systemLabels.stream().collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(), Function.identity()));
    TicketCommitConfig commitConfig = dictionaryService.getTicketCommitConfig(tenantId);
    Boolean[] isAttachCommit = {false};
    if (ValidatorUtil.isNotEmpty(commitConfig)) {
      if (Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getAttachEnable())) {
        isAttachCommit[0] = true;
      }
    }
    ticketEntityList.forEach(ticketMap -> {
      String ticketCode = String.valueOf(ticketMap.get(EntityMeta.Ticket.TICKET_CODE.code()));
      if (Arrays.asList(EntityMeta.TicketMany.code(), EntityMeta.CompareTicketMany.code(), EntityMeta.TicketVirtual.code(), EntityMeta.CompareTicketVirtual.code()).contains(ticketCode)) {
        return;
      }
      String ticketId = String.valueOf(ticketMap.get(EntityMeta.Ticket.ID.code()));
      Long imageId = StringHelp.safeStringToLong(String.valueOf(ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code())));
      Map<String, Object> imageEntityMap = imageMap.get(imageId);
      if (ValidatorUtil.isEmpty(imageEntityMap)) {
        return;
      }

      String billCode = String.valueOf(ticketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
      JSONObject bill = billsMap.get(billCode) != null ? new JSONObject(billsMap.get(billCode)) : null;
      ImageEntity imageEntity = BeanUtils.convertObject(imageEntityMap, ImageEntity.class);
      // SpEL variables for dictionary expressions: #billEntity (BaseBillEntity), #image and #bill
      // (JSON rows). #bill is null when the bill was not found.
      EvaluationContext context = new StandardEvaluationContext();
      context.setVariable("billEntity", billMap.get(billCode));
      context.setVariable("image", new JSONObject(imageEntityMap));
      context.setVariable("bill", bill);

      // The mapping code drops "compare" and lowers the first letter, so compareTicketInvoice
      // becomes ticketInvoice and both tables share one dictionary mapping.
      String mappingCode = NameUtils.firstLowerName(StringUtils.replace(ticketCode, "compare", ""));
      JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, mappingCode, new JSONObject(ticketMap), context);
      if (invoiceMain.containsKey("systemLabelId")) {
        String labelIdsStr = StringHelp.safeToString(ticketMap.get("systemLabel.id"));
        String ticketLabelName = Arrays.stream(labelIdsStr.split(","))
            .map(labelId -> Optional.ofNullable(systemLabelMap.get(labelId))
                .map(SystemLabel::getLabelName)
                .orElse(null)).collect(Collectors.joining(","));
        invoiceMain.put("systemLabelName", ticketLabelName);
      }
      invoiceMain.put("invoiceType", ticketService.getInvoiceType(ticketCode, StringHelp.safeToString(ticketMap.get("invoice_type"))));
      invoiceMain.put("imageUrl", imageService.getImageUrl(imageEntity));
      invoiceMain.put("parentImageId", imageEntity.getTicketImageId());
      String ticketBillEntityCode = MapUtils.getString(ticketMap, EntityMeta.Ticket.BILL_ENTITY_CODE.code());
      if (!invoiceMain.containsKey("billEntityCode") && ticketBillEntityCode != null) {
        invoiceMain.put("billEntityCode", NameUtils.firstLowerName(StringUtils.replace(ticketBillEntityCode, "compare", "")));
      }
      invoiceMain.put("sourceImageUrl", imageEntity.getFileUrl());

      String imageFileUrl = "";
      ImageFile imageFile = imageFileMap.get(imageEntity.getFileId());
      if (ValidatorUtil.isNotEmpty(imageFile)) {
        imageFileUrl = imageFile.getFileUrl();
        invoiceMain.put("imageFileMd5", imageFile.getFileMd5());
      }
      invoiceMain.put("imageFileUrl", imageFileUrl);
      // Special-invoice content is fetched only for flags that SpecialInvoiceFlag knows, other
      // than _0, and copied only when the service answers code "1" with a result.
      String specialInvoiceFlag = String.valueOf(ticketMap.get(EntityMeta.Ticket.SPECIAL_INVOICE_FLAG.code()));
      if (StringUtil.isNotBlank(specialInvoiceFlag)
          && !Objects.isNull(SpecialInvoiceFlag.fromCode(specialInvoiceFlag))
          && SpecialInvoiceFlag._0 != SpecialInvoiceFlag.fromCode(specialInvoiceFlag)) {
        UltramanSpecialInvoiceResponse<UltramanSpecialInvoiceDTO> specialInvoiceRes = specialInvoiceService.searchSpecialInvoice(ticketId);
        if ("1".equals(specialInvoiceRes.getCode()) && !Objects.isNull(specialInvoiceRes.getResult()))
          invoiceMain.put("specialAdditionContent", specialInvoiceRes.getResult().getSpecialAdditionContent());
      }
      List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), ticketCode, StringHelp.safeToString(ticketMap.get(EntityMeta.Ticket.ALL_SYSTEM_LABELS.code())), dictionaryMap);
      List<JSONObject> ticketAttaches = ticketAttachesMap.get(imageId);
      //发票附件
      List<JSONObject> ticketAttachment = Optional.ofNullable(ticketAttaches)
          .map(list -> list.stream()
              .filter(attach -> ticketAttachmentCode.equals(attach.getString("ticketCode")))
              .collect(Collectors.toList()))
          .orElse(new ArrayList<>());

      // Sales lists attach by this ticket's code,no key.
      List<Map<String, Object>> ticketSalesList = ticketSalesListMap.get(getInvoiceKey(ticketMap));
      if (ValidatorUtil.isEmpty(ticketSalesList)) {
        ticketSalesList = new ArrayList<>();
      }

      Map<String, Object> ticketPayload = Maps.newHashMap();
      ticketPayload.put("invoiceMain", invoiceMain);
      ticketPayload.put("invoiceDetails", detailList);
      ticketPayload.put("ticketAttachment", ticketAttachment);
      ticketPayload.put("ticketSalesList", ticketSalesList);

      if (ticketConsumer != null) {
        ticketConsumer.accept(ticketPayload);
      }

      String message = JSON.toJSONString(ticketPayload);
      Map<String, String> tags = Maps.newHashMap();
      tags.put("tenantId", String.valueOf(tenantId));
      tags.put("isPublic", String.valueOf(ticketMap.get(EntityMeta.Ticket.IS_PUBLIC.code())));
      tags.put("ticketStatus", String.valueOf((ticketMap.get(EntityMeta.Ticket.TICKET_STATUS.code()))));
      tags.put("systemOrig", String.valueOf(ticketMap.get(EntityMeta.Ticket.SYSTEM_ORIG.code())));
      tags.put("ticketCode", mappingCode);
      tags.put("purchaserTaxNo", String.valueOf(ticketMap.get(EntityMeta.Ticket.PURCHASER_TAX_NO.code())));
      tags.put("billEntityCode", ticketBillEntityCode != null ? NameUtils.firstLowerName(StringUtils.replace(ticketBillEntityCode, "compare", "")) : null);
      // payLoadId is the e-ticket number for plane tickets and the invoice number otherwise,
      // falling back to the image id when that field is empty.
      if (EntityMeta.TicketPlane.code().equals(ticketCode)){
        tags.put("payLoadId", ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code())) ? imageId.toString(): String.valueOf(ticketMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code())));
      }else {
        tags.put("payLoadId", ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.Ticket.INVOICE_NO.code())) ? imageId.toString() : String.valueOf(ticketMap.get(EntityMeta.Ticket.INVOICE_NO.code())) );
      }
      tags.put("tenantCode", ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.Ticket.TENANT_CODE.code())) ? imageEntity.getTenantCode() : String.valueOf(ticketMap.get(EntityMeta.Ticket.TENANT_CODE.code())));
      Map pushMap = Maps.newHashMap();
      pushMap.put("tenantId", tenantId);
      pushMap.put("requestName", "phoenix.discern.data");
      pushMap.put("description", "同步单证");
      pushMap.put("tags", tags);
      pushMap.put("message", message);
      mapList.add(pushMap);
    });
    return mapList;
  }

  /**
   * Key "code,no" built from the raw column names; a missing part becomes "null", e.g. "null,123".
   */
  private String getInvoiceKey(Map<String, Object> map) {
    return MapUtils.getString(map, EntityMeta.Ticket.INVOICE_CODE.code()) + "," +
        MapUtils.getString(map, EntityMeta.Ticket.INVOICE_NO.code());
  }

  /**
   * The same key built from the converted payload names, so it matches getInvoiceKey on the ticket
   * side.
   */
  private String getConvertedInvoiceKey(Map<String, Object> map) {
    return MapUtils.getString(map, "invoiceCode") + "," +
        MapUtils.getString(map, "invoiceNo");
  }

  /**
   * Publishes each payload from packageSyncTicket as a sealed pub-sub message, passing tags and
   * message text through unchanged.
   */
  @Override
  public void syncTicket(Long tenantId,
                         List<Long> imageIds, boolean isCompare) {
    List<Map> syncTickets = packageSyncTicket(tenantId, imageIds, isCompare, null);

    syncTickets.forEach(map -> {
      String description = MapUtils.getString(map, "description");
      String sealedMessage = MapUtils.getString(map, "message");
      String requestName = MapUtils.getString(map, "requestName");
      Map<String, String> tags = MapUtils.getMap(map, "tags");
      pubSubUtils.sendSealedMessage(tenantId, description, requestName, tags, sealedMessage);
    });
  }

  /**
   * Same as above, with a consumer that can change each ticket payload before it is serialised.
   */
  @Override
  public void syncTicket(Long tenantId,
                         List<Long> imageIds, boolean isCompare,
                         Consumer<Map<String, Object>> ticketConsumer) {
    List<Map> syncTickets = packageSyncTicket(tenantId, imageIds, isCompare, ticketConsumer);

    syncTickets.forEach(map -> {
      String description = MapUtils.getString(map, "description");
      String sealedMessage = MapUtils.getString(map, "message");
      String requestName = MapUtils.getString(map, "requestName");
      Map<String, String> tags = MapUtils.getMap(map, "tags");
      pubSubUtils.sendSealedMessage(tenantId, description, requestName, tags, sealedMessage);
    });
  }

  /**
   * The same payloads, relabelled as imagePackageTicket and returned instead of published.
   */
  @Override
  public List<Map> syncImagePackageTicket(Long tenantId, Long imageId, boolean isCompare) {
    List<Map> tickets = packageSyncTicket(tenantId, Arrays.asList(imageId), isCompare, null);
    tickets.forEach(ticket -> {
      ticket.put("requestName", "imagePackageTicket");
      ticket.put("description", "同步套票单证数据");
    });
    return tickets;
  }

    /**
     * Bill payload from the first bill row. It is mapped through the dictionary when one is given;
     * otherwise every column is copied with its first letter lowered. imageUrl is added when the
     * bill has an image that can be found.
     */
    @Override
    public JSONObject getBillInfo(List<Map<String, Object>> billList, String billTypeCode,
                                  Map<String, ConfigDictionaryItem> dictionaryMap, boolean isCompare) {

        String imageEntityCode = isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        //根据字典封装单据数据
        JSONObject billInfo;
        if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
            String mappingCode = NameUtils.firstLowerName(org.apache.commons.lang3.StringUtils.replace(billTypeCode, "compare", ""));
            // Only the first row of billList is used, so an empty list throws here and on every
            // later line that reads billList.get(0).
            billInfo = configDictionaryService.getDictionaryJson(dictionaryMap, mappingCode, new JSONObject(billList.get(0)));
        } else {
            Map<String, Object> bill = billList.get(0);
            JSONObject result = new JSONObject();
            bill.entrySet().forEach(entry -> result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue()));
            billInfo = result;
        }

        Long tenantId = MapUtils.getLong(billList.get(0), EntityMeta.BaseBill.TENANT_ID.code());
        Long billImageId = MapUtils.getLong(billList.get(0), EntityMeta.BaseBill.IMAGE_ID.code());
        if (billImageId != null && billImageId > 0) {
            List<Image> images = newImageService.selectImages(tenantId, Arrays.asList(billImageId), imageEntityCode);
            if (ValidatorUtil.isNotEmpty(images)) {
                billInfo.put("imageUrl", ImageUtils.getImageUrl(images.get(0)));
            }
        }

        return billInfo;
    }

    /**
     * Paged ticket payloads for a bill, each with mapped main fields, image URLs, label names and
     * detail lines. Tickets without a loaded image, or with an empty mapping, are skipped.
     */
    @Override
    @Deprecated
    public List<Map<String, Object>> getTicketInfo(Long tenantId, String billCode, Integer pageNo, Integer pageSize,
                                                   Map<String, ConfigDictionaryItem> dictionaryMap) {
        // 查询单据下的发票，再按发票关联的影像id查询影像
        List<Map<String, Object>> ticketInfo = Lists.newArrayList();
        List<Map<String, Object>> tickets = ticketService.selectBaseTicketByBillCode(tenantId, billCode, pageNo,
                pageSize, EntityEnum.TICKET_MANY.getCode());
        if (ValidatorUtil.isEmpty(tickets)) {
            return new ArrayList<>();
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);//单据信息
        List<Long> imageIds = tickets.stream()
                .map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code())).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        RequestBuilder imageQuery = new RequestBuilder().field(EntityMeta.Image.TENANT_ID.code(),
                ConditionOp.eq, tenantId).field(EntityMeta.Image.ID.code(), ConditionOp.in, imageIds);
        // 影像实体
        List<Map<String, Object>> images = imageService
                .selectImageByRequestBuilder(imageQuery)._2;
        // Image ids must be unique in the query result, because toMap throws on duplicates.
        Map<Long, Map<String, Object>> imageMap = images.stream().collect(Collectors.toMap(image ->
                StringHelp.safeStringToLong(String.valueOf(image.get(EntityMeta.Image.ID.code())))
                , image -> image));
        // 查询所有发票的标签
        List<Long> systemLabelIds = Arrays.asList(tickets.stream().map(ticket ->
                StringHelp.safeToString(ticket.get("systemLabel.id"))).collect(Collectors.joining(",")).split(","))
                .stream().map(StringHelp::safeStringToLong).distinct().collect(Collectors.toList());
        List<SystemLabel> systemLabels = systemLabelService.selectList(systemLabelIds);
        Map<String, SystemLabel> systemLabelMap = org.apache.commons.collections4.CollectionUtils.isEmpty(systemLabels)
                ? Maps.newHashMap() :
                systemLabels.stream().collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(),
                        Function.identity()));

        tickets.forEach(ticket -> {
            Map<String, Object> ticketItem = new JSONObject();
            Long imageId = MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code());
            String ticketCode = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code());
            Map<String, Object> imageEntityMap = imageMap.get(imageId);
            if (ValidatorUtil.isEmpty(imageEntityMap)) {
                return;
            }
            ImageEntity imageEntity = BeanUtils.convertObject(imageEntityMap, ImageEntity.class);
            JSONObject invoiceMain;
            if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                JSONObject image = new JSONObject(imageEntityMap);
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("billEntity", baseBillEntity);
                context.setVariable("image", image);
                invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, ticketCode, new JSONObject(ticket), context);
            } else {
                JSONObject result = new JSONObject();
                ticket.forEach((key, value) -> result.put(NameUtils.firstLowerName(key), value));
                invoiceMain = result;
            }
            if (ValidatorUtil.isEmpty(invoiceMain)) {
                return;
            }

            String invoiceType = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code()); //发票类型
            invoiceMain.put("invoiceType", ticketService.getInvoiceType(ticketCode, invoiceType));

            if (null != imageEntity) {
                invoiceMain.put("imageUrl", imageService.getImageUrl(imageEntity));
                invoiceMain.put("parentImageId", imageEntity.getTicketImageId()); //存放母图片Id
                if (!invoiceMain.containsKey("billEntityCode")) {
                    invoiceMain.put("billEntityCode", MapUtils.getString(ticket, EntityMeta.Ticket.BILL_ENTITY_CODE.code()));
                }

                invoiceMain.put("sourceImageUrl", imageEntity.getFileUrl());

                String imageFileUrl = "";
                if (ValidatorUtil.isNotEmpty(imageEntity.getFileId()) && imageEntity.getFileId() > 0) {
                    ImageFile imageFile = imageFileService.selectOne(imageEntity.getFileId());
                    if (ValidatorUtil.isNotEmpty(imageFile)) {
                        imageFileUrl = imageFile.getFileUrl();
                        invoiceMain.put("imageFileMd5", imageFile.getFileMd5());
                    }
                }
                invoiceMain.put("imageFileUrl", imageFileUrl);
            }
            if (invoiceMain.containsKey("systemLabelId")) {
                String labelIdsStr = StringHelp.safeToString(ticket.get("systemLabel.id"));
                String ticketLabelName = Arrays.stream(labelIdsStr.split(",")).map(labelId ->
                        Optional.ofNullable(systemLabelMap.get(labelId)).map(SystemLabel::getLabelName).orElse(null))
                        .collect(Collectors.joining(","));
                invoiceMain.put("systemLabelName", ticketLabelName);
            }
            //根据单证code 查询明细实体组装明细数据
            Long ticketId = MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code());
            String allSystemLabels = MapUtils.getString(ticket, EntityMeta.Ticket.ALL_SYSTEM_LABELS.code());
            List<JSONObject> detailList = getDetailList(ticketId, ticketCode, allSystemLabels, dictionaryMap);
            ticketItem.put("invoiceMain", invoiceMain);
            ticketItem.put("invoiceDetail", detailList);
            ticketInfo.add(ticketItem);
        });
        return ticketInfo;
    }

    /**
     * 单张发票明细信息
     */
    private List<JSONObject> getDetailList(Long ticketId,
                                           String ticketCode, String detailLabelIds, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Detail lines of one ticket from its <code>Detail entity, mapped through the dictionary
        // or copied with first-letter-lowered keys. Label names come from the ticket's
        // all-system-labels list. A code without a detail entity gives an empty list, and empty
        // mapped lines are dropped.
        List<JSONObject> detailList = Lists.newArrayList();
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null != entityClass) {
            List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, ticketId);
            Map<String, SystemLabel> systemLabelMap;
            if (StringUtils.isEmpty(detailLabelIds)) {
                systemLabelMap = Maps.newHashMap();
            } else {
                List<SystemLabel> systemLabels = systemLabelService.selectList(Arrays.stream(detailLabelIds.split(","))
                        .map(GeneralUtil::asLong).collect(Collectors.toList()));
                systemLabelMap = systemLabels.stream().collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(),
                        Function.identity()));
            }
            detailEntityList.forEach(item -> {
                JSONObject detailJson;
                if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                    String mappingCode = NameUtils.firstLowerName(org.apache.commons.lang3.StringUtils.replace(detailCode, "compare", ""));
                    detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, mappingCode, item);
                } else {
                    JSONObject result = new JSONObject();
                    item.forEach((key, value) -> result.put(NameUtils.firstLowerName(key), value));
                    detailJson = result;
                }
                if (detailJson.containsKey("systemLabelId")) {
                    String labelIdsStr = GeneralUtil.asString(item.get("systemLabel.id"));
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(labelIdsStr)) {
                        String ticketLabelName = Arrays.stream(labelIdsStr.split(",")).map(labelId ->
                                Optional.ofNullable(systemLabelMap.get(labelId)).map(SystemLabel::getLabelName).orElse(null))
                                .collect(Collectors.joining(","));
                        detailJson.put("systemLabelName", ticketLabelName);
                    }
                }

                if (null != detailJson && detailJson.size() > 0) {
                    detailList.add(detailJson);
                }
            });
        }
        return detailList;
    }

    /**
     * 附件发票
     */
    private List<JSONObject> getTicketAttachments(Long tenantId, List<Image> attachImages,
                                                  Map<String, ConfigDictionaryItem> dictionaryMap, Map<Long, ImageFile> imageFileMap, String entityCode) {
        // Maps each ticket under the given images through the dictionary by its ticket code and
        // adds the image URL, source URL and file URL. A ticket's image is found through its
        // image_id.
        List<JSONObject> ticketAttachmentList = Lists.newArrayList();

        Map<Long, Image> imageMap = attachImages.stream().collect(Collectors.toMap(Image::getId, Function.identity()));

        List<Long> attachImageIds = attachImages.stream().map(Image::getId).collect(Collectors.toList());
        List<Map<String, Object>> mapList = newTicketService.selectTicketByImageIds(tenantId, attachImageIds, entityCode);
        mapList.forEach(item -> {
            String ticketCode = MapUtils.getString(item, EntityMeta.Ticket.TICKET_CODE.code());
            JSONObject detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, ticketCode, item);
            if (null != detailJson && detailJson.size() > 0) {
                Image imageEntity = imageMap.get(Long.valueOf(item.get("image_id").toString()));
                detailJson.put("imageUrl", ImageUtils.getImageUrl(imageEntity));
                detailJson.put("sourceImageUrl", imageEntity.getFileUrl());
                ImageFile imageFile = imageFileMap.get(imageEntity.getFileId());
                detailJson.put("imageFileUrl", imageFile != null ? imageFile.getFileUrl() : "");
                ticketAttachmentList.add(detailJson);
            }
        });
        return ticketAttachmentList;
    }

    /**
     * 验真
     */
    @Override
    public String checkedVerifyNew(Long tenantId, Long ticketId, String ticketCode,
                                   Map<String, Object> entityMap, Long userId, String userName) {
        // Saving counterpart of checkedVerify: each outcome is written to the ticket, and the task
        // id is returned only for a CHECKING reply. An optional SpEL verify expression, evaluated
        // with #obj (the ticket) and, for plane tickets, #details, can switch verification off for
        // a ticket.
        String taskId = "";
        if (null == entityMap) {
            return taskId;
        }
        Map<String, Object> updateMap = Maps.newHashMap();
        updateMap.put("check_task_id", "");

        //获取单证验真配置字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));

        if (ValidatorUtil.isEmpty(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            //单证类型不存在不支持验真
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return taskId;
        }
        String newTicketCode = entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString();
        if (null == dictionaryMap || dictionaryMap.get(newTicketCode) == null) {
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return taskId;
        }
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckVerify()) {
            // 字典单证验真配置为不验真
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return taskId;
        }
        if (ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyExpression())) {
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", entityMap);
            if (EntityMeta.TicketPlane.code().equals(ticketCode)) {
                IEntityClass entityClass = ticketDetailService.entityDetailClass(EntityMeta.TicketPlaneDetail.code());
                context.setVariable("details", ticketDetailService.selectTicketDetail(entityClass, ticketId).stream()
                        .map(item -> new JSONObject(item)).collect(Collectors.toList()));
            }
            // The expression must evaluate to a Boolean. false writes NOT_CHECK with the
            // unsupported remark.
            boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context, Boolean.class);
            if (!verifyExpression) {
                updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return taskId;
            }
        }
        //获取验真字段
        JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
        if (null == verifyJson || verifyJson.size() == 0) {
            //验真字段未配置
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.DEFAULT.getCode(), "当前单证类型验真字段未配置.");
            return taskId;
        }
        //发送验真
        String response = verifyUtils.sendVerifyRequest(tenantId,
                JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        if (StringHelp.safeIsEmpty(response)) {
            //发送验真失败
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.FAILED.getCode(), "发送验真失败，服务未响应请稍后重试.");
            return taskId;
        }
        //发送验真成功，修改验真状态为验真中
        JSONObject jsonObject = JSONObject.parseObject(response);
        // An unusable reply records FAILED without the requesting user or time; a reply with a
        // code records both.
        if (null == jsonObject || jsonObject.getString("code") == null) {
            //发送验真失败
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败：" + response);
        } else {
            if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                updateMap.put("check_status", CheckStatusEnum.CHECKING.getCode());
                updateMap.put("check_task_id", jsonObject.getString("result"));
                taskId = jsonObject.getString("result");
            } else {
                updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            }
            updateMap.put("check_remark", jsonObject.getString("message"));
            updateMap.put("check_user_id", userId);
            updateMap.put("check_user_name", userName);
            updateMap.put("check_request_time", System.currentTimeMillis());
        }
        ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
        return taskId;
    }

    /**
     * Writes status and remark together with the cleared check_task_id from the caller's map.
     */
    private void updateVerify(Long ticketId, String ticketCode, Map<String, Object> updateMap, Integer checkStatus,
                              String checkRemark) {
        updateMap.put("check_status", checkStatus);
        updateMap.put("check_remark", checkRemark);
        ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
    }

    /**
     * 处理增票与变票标识
     */
    private void handleAddAndChangeFlag(Long tenantId, String billCode, JSONObject jsonObject) {
        // The bill's is_add and is_change become 1 when at least one ticket of the bill has that
        // flag, and 0 otherwise.
        if (tenantId == null || ValidatorUtil.isEmpty(billCode) || jsonObject == null) {
            return;
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("is_add", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Integer addCount = ticketService.countByCondition("ticket", queryRequest);

        queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("is_change", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Integer changeCount = ticketService.countByCondition("ticket", queryRequest);

        jsonObject.put("is_add", addCount > 0 ? 1 : 0);
        jsonObject.put("is_change", changeCount > 0 ? 1 : 0);
    }

    @Override
    public void handleTicketAddFlag(Map<String, Object> entityMap, String ticketCode, Long ticketID, TicketRecogBean recogBean) {
        // Acts only for new tickets (ticketID null). The initial-value snapshot is taken before
        // is_add may be set, and keeps null values. A ticket whose is_public is not NO is flagged
        // as added when its bill has back_type above 0.
        if (ticketID != null || entityMap == null) {
            return;
        }
        entityMap.put("ticket_initial_value", JSON.toJSONString(entityMap, SerializerFeature.WriteMapNullValue));
        if (YesOrNoEnum.NO.getCode().equals(recogBean.getIsPublic())) {
            return;
        }
        String billCode = StringHelp.safeToString(entityMap.get("bill_code"));
        if (ValidatorUtil.isEmpty(billCode)) {
            return;
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(recogBean.getTenantId(), billCode);
        if (baseBillEntity != null && (baseBillEntity.getBackType() != null && baseBillEntity.getBackType() > 0)) {
            entityMap.put("is_add", YesOrNoEnum.YES.getCode());
        }
    }

    
    /**
     * 删除图片
     * @param tenantId 租户ID
     * @param imageIds 图片ID
     * @return 是否删除成功
     */
    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        /**
         * 删除图片
         */
        return imageService.deleteImages(tenantId, imageIds);
    }

    /**
     * Compares the purchaser data of ticketInvoice, machine and vehicle tickets with the bill's.
     * It runs only when the tenant's check list contains checkBillAndTicketPurchaser and the
     * ticket has both a bill code and a tax number.
     */
    public void checkBillAndTicketPurchaser(Long tenantId, JSONObject entityJson, StringBuffer exceBuffer) {
        String ticketCode = entityJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if(!"ticketInvoice".equals(ticketCode) && !EntityMeta.TicketMachine.code().equals(ticketCode) && !EntityMeta.TicketVehicle.code().equals(ticketCode)){
            return;
        }
        List<String> checkTicketMethodCode = configService.selectDict(tenantId, DictEnum.TICKET_CHECK_EXCEPTION_WARNING.getCode(), String.class);
        if(ValidatorUtil.isEmpty(checkTicketMethodCode) || !checkTicketMethodCode.contains("checkBillAndTicketPurchaser")){
            return;
        }
        String taxNum = entityJson.get("purchaser_tax_no") != null ? entityJson.getString("purchaser_tax_no") : "";
        String taxNumName = entityJson.get("purchaser_name") != null ? entityJson.getString("purchaser_name") : "";
        String purchaserNotMatched = "报销发票的购方信息与单据的购方信息不一致，请核实！;";

        if(ValidatorUtil.isNotEmpty(entityJson.getString("bill_code")) && ValidatorUtil.isNotEmpty(taxNum)){
            checkBillAndTicketPurchaserTax(tenantId,entityJson, taxNum, taxNumName, purchaserNotMatched, exceBuffer);
        }
    }


    /**
     * Tax numbers must match exactly. Names are then compared through the multi-name config, or
     * directly after removing blanks and turning full-width brackets into half-width ones, so
     * "Foo（East）" equals "Foo (East)". Bills without a purchaser tax number or name are not
     * checked.
     */
    public void checkBillAndTicketPurchaserTax(Long tenantId, JSONObject entityJson, String taxNum, String taxNumName, String purchaserNotMatched ,StringBuffer exceBuffer) {
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, entityJson.getString("bill_code"));
        if(ValidatorUtil.isEmpty(baseBillEntity)){
            return;
        }
        if(ValidatorUtil.isEmpty(baseBillEntity.getPurchaserTaxNo()) || ValidatorUtil.isEmpty(baseBillEntity.getPurchaserName())){
            return;
        }
        if(!baseBillEntity.getPurchaserTaxNo().equals(taxNum)){
            exceBuffer.append(purchaserNotMatched);
            return;
        }

        if(checkMultipleCompanyName(tenantId, taxNum, taxNumName, purchaserNotMatched, exceBuffer, baseBillEntity.getPurchaserName()))
            return;

        String billPurchaserName = StringHelp.replaceBlank(baseBillEntity.getPurchaserName()).replaceAll("（","(").replaceAll("）",")");
        String blankTaxNumName = StringHelp.replaceBlank(taxNumName).replaceAll("（","(").replaceAll("）",")");
        if(!billPurchaserName.equals(blankTaxNumName)){
            exceBuffer.append(purchaserNotMatched);
            return;
        }
    }

    /**
     * The config is a JSON array of {taxNo, companyNameList}. For the entry with this tax number,
     * both the ticket's and the bill's purchaser names must be in the list, with brackets
     * normalised and blanks kept; a miss appends the mismatch. Returns true when an entry matched,
     * which makes the caller skip the direct name comparison.
     */
    public boolean checkMultipleCompanyName(Long tenantId, String taxNum, String taxNumName, String purchaserNotMatched, StringBuffer exceBuffer, String billTaxName) {
        String configStr = configDictionaryService.select(tenantId, DictEnum.MULTIPLE_COMPANYNAME_CONFIG.getCode());
        if(ValidatorUtil.isEmpty(configStr))
            return false;

        JSONArray jsonArray = JSON.parseArray(configStr);
        if(ValidatorUtil.isEmpty(jsonArray)){
            return false;
        }

        for(int i = 0; i < jsonArray.size(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String taxNo = jsonObject.getString("taxNo");
            List<String> companyNameList =  JSONObject.parseArray(jsonObject.getString("companyNameList"), String.class);
            if(taxNo.equals(taxNum)){
                taxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                final String finalTaxNumName = taxNumName;
                boolean flag = companyNameList.stream().map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")")).anyMatch(companyName -> companyName.equals(finalTaxNumName));
                if(!flag){
                    exceBuffer.append(purchaserNotMatched);
                    return true;
                }
                billTaxName = billTaxName.replaceAll("（", "(").replaceAll("）", ")");
                final String finalBillTaxName = billTaxName;
                boolean billFlag = companyNameList.stream().map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")")).anyMatch(companyName -> companyName.equals(finalBillTaxName));
                if(!billFlag){
                    exceBuffer.append(purchaserNotMatched);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * For is_public _3 tickets with code ticketInvoice, the seller tax number stored on the image
     * must equal the ticket's. If both are empty the check passes.
     */
    public void checkSellerTaxNo(Long tenantId,JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        if(ValidatorUtil.isEmpty(ticketJson)){
            return;
        }
        Integer isPublic = ticketJson.getInteger(EntityMeta.Ticket.IS_PUBLIC.code());
        if(!IsPublic._3.getCode().equals(String.valueOf(isPublic))){
            return;
        }
        String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if(!"ticketInvoice".equals(ticketCode)){
            return;
        }
        ImageEntity imageEntity = imageService.selectOne(tenantId, ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code()));
        if(imageEntity == null){
            return;
        }
        String antSellerTaxNo = StringHelp.safeToString(imageEntity.getSellerTaxNo());
        String sellerTaxNo = ticketJson.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        if(ValidatorUtil.isEmpty(antSellerTaxNo) && ValidatorUtil.isEmpty(sellerTaxNo)){
            return;
        }
        if(!antSellerTaxNo.equals(sellerTaxNo)){
            exceBuffer.append("票面销方税号同公司销方税号不匹配，请核实;");
        }

    }

    /**
     * 清除验真关联关系
     * @param tenantId
     * @param imageId
     * @param ticketId
     */
    @Override
    public void clearTicketAttachmentRelation(Long tenantId, Long imageId, Long ticketId) {
        //解除图片和验真记录关联
        JSONObject updateImage = new JSONObject();
        // Images whose ticket_image_id points at imageId lose that parent, and tickets whose
        // parent link is ticketId lose theirs; no row is deleted.
        updateImage.put(EntityMeta.Image.TICKET_IMAGE_ID.code(), 0L);
        RequestBuilder imageBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.eq, imageId);
        imageService.updateByCondition(imageBuilder, updateImage);

        //解除验真和图片记录关联
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticketOTMTicket.id", ConditionOp.eq, ticketId);
        JSONObject updateTicket = new JSONObject();
        updateTicket.put("ticketOTMTicket.id", 0L);
        ticketService.updateByCondition(ticketBuilder, updateTicket);
    }

    /**
     * Keeps is_exist_sheet in step for ticketInvoice rows whose invoice has both sheets _1 and _2.
     * HOOK flags a ticket and its counterparts when the other sheet exists. DELETE clears them
     * when the other sheet exists and no other ticket with this ticket's sheet remains. Each
     * affected ticket is written once and queued for a recheck.
     */
    @Override
    public void handleTicketSheet(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
        List<TicketEntity> newTicketEntityList = ticketEntityList;
        if(ValidatorUtil.isEmpty(newTicketEntityList)){
            return;
        }
        //只有进项发票进行联次打标
        newTicketEntityList = newTicketEntityList.stream().filter(ticketEntity -> EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())).collect(Collectors.toList());
        List<TicketEntity> updateIsExistSheetTicket = Lists.newArrayList();
        List<TicketEntity> deleteIsExistSheetTicket = Lists.newArrayList();
        for (TicketEntity ticketEntity : newTicketEntityList) {
            switch (operateEnum) {
                case HOOK:
                    if (InvoiceSheet._1.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._2.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            updateIsExistSheetTicket.add(ticketEntity);
                            updateIsExistSheetTicket.addAll(entityList);
                        }
                    }
                    if (InvoiceSheet._2.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._1.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            updateIsExistSheetTicket.add(ticketEntity);
                            updateIsExistSheetTicket.addAll(entityList);
                        }
                    }
                    break;
                case DELETE:
                    // The last argument excludes this ticket, so the counterpart keeps its flag
                    // while another copy of the same sheet is still present.
                    if (InvoiceSheet._1.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._2.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            List<TicketEntity> invoiceSheetTicket = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._1.getCode(), ticketEntity.getId());
                            if (ValidatorUtil.isEmpty(invoiceSheetTicket)) {
                                deleteIsExistSheetTicket.addAll(entityList);
                                deleteIsExistSheetTicket.add(ticketEntity);
                            }
                        }
                    }
                    if (InvoiceSheet._2.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._1.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            List<TicketEntity> invoiceSheetTicket = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._2.getCode(), ticketEntity.getId());
                            if (ValidatorUtil.isEmpty(invoiceSheetTicket)) {
                                deleteIsExistSheetTicket.addAll(entityList);
                                deleteIsExistSheetTicket.add(ticketEntity);
                            }
                        }
                    }
                    break;
                    default:
            }
        }

        // The TreeSet keyed by id removes duplicates before the updates, so a pair found from both
        // sides is updated once per ticket.
        updateIsExistSheetTicket.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(BaseEntity::getId))), ArrayList::new))
                .forEach(ticket -> updateIsExistSheet(ticket.getTenantCode(), ticket.getId(), ticket.getTicketCode()));

        deleteIsExistSheetTicket.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(BaseEntity::getId))), ArrayList::new))
                .forEach(ticket -> updateDeleteIsExistSheet(ticket.getTenantCode(), ticket.getId(), ticket.getTicketCode()));
    }

    /**
     * Sets is_exist_sheet to YES and queues a recheck under the ticket's own tenant code.
     */
    private void updateIsExistSheet(String tenantCode, Long ticketId, String ticketCode) {
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Ticket.IS_EXIST_SHEET.code(), YesOrNoEnum.YES.getCode());
        ticketService.updateTicketByParam(ticketId, ticketCode, update);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", "挂接计算联次异常预警");
        Map<String,Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
    }

    private void updateDeleteIsExistSheet(String tenantCode, Long ticketId, String ticketCode) {
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Ticket.IS_EXIST_SHEET.code(), YesOrNoEnum.NO.getCode());
        ticketService.updateTicketByParam(ticketId, ticketCode, update);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", "删除计算联次异常预警");
        Map<String,Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
    }

    /**销售清单关联*/
    private void handleSalesList(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum) {
        // Queues rechecks between invoices and their sales lists. An invoice with is_sales_list
        // YES queues the ticketSalesList rows with its code and number, and a sales list queues
        // the matching ticketInvoice rows. Rows missing a code or number are ignored.
        if(CollectionUtils.isEmpty(ticketEntityList)){
            return;
        }
        ticketEntityList.stream()
                .filter(ticket -> Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.TicketSalesList.code()).contains(ticket.getTicketCode()))
                .filter(ticket -> org.apache.commons.lang3.StringUtils.isNoneBlank(ticket.getInvoiceCode(), ticket.getInvoiceNo()))
                .forEach(ticket -> {
            //发票关联的销货清单
            if(EntityMeta.TicketInvoice.code().equals(ticket.getTicketCode()) && YesOrNoEnum.YES.getCode().equals(ticket.getIsSalesList())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketSalesList.code());
                tickets.forEach(map -> {
                    Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                    paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                    paramMap.put("source", "销货清单关联计算");
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("tenantCode", ticket.getTenantCode());
                    rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
                });
            }
            //销货清单关联的发票
            if(EntityMeta.TicketSalesList.code().equals(ticket.getTicketCode())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketInvoice.code());
                tickets.forEach(map -> {
                    Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                    paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                    paramMap.put("source", "销货清单关联计算");
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("tenantCode", ticket.getTenantCode());
                    rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
                });
            }
        });
    }

    /**
     * When enabled in the tenant's check list, an invoice of type SE, CE, CB, CT or CD whose image
     * file type is not PDF or OFD gets an exception asking for the source file to be uploaded.
     */
    public void checkElectricSourceFile(Long tenantId, JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        //表示忽略这个错误
        if (ValidatorUtil.isEmpty(ticketJson)){
            return;
        }
        List<String> checkTicketMethodCode = configService.selectDict(tenantId, DictEnum.TICKET_CHECK_EXCEPTION_WARNING.getCode(), String.class);
        if (ValidatorUtil.isEmpty(checkTicketMethodCode) || !checkTicketMethodCode.contains(ExceptionWarningEnum.CHECK_ELECTRIC_SOURCE_FILE.getCode())) {
            return;
        }
        String invoiceType = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (ValidatorUtil.isEmpty(invoiceType)){
            return;
        }
        Long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        ImageEntity imageEntity = imageService.selectOne(tenantId, imageId);
        if(imageEntity == null){
            return;
        }
        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
        List<String> targetInvoiceTypeList = new ArrayList<>(Arrays.asList(InvoiceType.SE.getCode(), InvoiceType.CE.getCode(),
                InvoiceType.CB.getCode(), InvoiceType.CT.getCode(), InvoiceType.CD.getCode()
        ));
        List<String> targetFileTypeList = new ArrayList<>(Arrays.asList(FileTypeEnum.PDF.getCode(), FileTypeEnum.OFD.getCode()));
        if(targetInvoiceTypeList.contains(invoiceType) && !targetFileTypeList.contains(imageEntity.getFileType())){
            String msg = String.format("发票代码:%s发票号码:%s文件格式与发票类型不匹配，请点击”源文件上传“，上传源文件;", invoiceCode, invoiceNo);
            exceBuffer.append(msg);
            return;
        }
        return;
    }

    @Override
    public Long createEmptyBillCodeTicket(Long tenantId, Long imageId) {
        // Keeps one free copy of a partly used invoice, acting on the image's first ticket only
        // when it is a ticketInvoice. Without a free copy (bill "-", no exception) it copies the
        // image, ticket and detail lines with used_amount 0. When copies exist and this ticket's
        // balance is zero, the copies' images and tickets are deleted. Returns the new image id or
        // null.
        Long newImageId = null;
        List<Map<String, Object>> ticketList = ticketService.selectTicketByImageIds(tenantId, Arrays.asList(imageId));
        if(ValidatorUtil.isEmpty(ticketList)){
            return null;
        }
        Map<String, Object> ticket = ticketList.get(0);
        if(!EntityMeta.TicketInvoice.code().equals(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString())){
            return null;
        }
        //判断是否有未核销发票
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticketList.get(0).get(EntityMeta.Ticket.INVOICE_NO.code()))
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticketList.get(0).get(EntityMeta.Ticket.INVOICE_CODE.code()))
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, "-")
                .field(EntityMeta.Ticket.EXCEPTION_STATUS.code(), ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .build();
        List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), request);
        if(ValidatorUtil.isEmpty(mapList)){
            //复制影像产生新的imageId
            ImageEntity image = imageService.selectOne(imageId);
            image.setId(null);
            image.setBillCode("-");
            image.setBillImageId(0L);
            image.setTicketImageId(0L);
            newImageId = imageService.saveImages(Arrays.asList(image)).get(0);
            //复制发票
            Long oldTicketId = Long.valueOf(ticket.get(EntityMeta.Ticket.ID.code()).toString());
            ticket.put("image_id", newImageId);
            ticket.put("imageOTMTicket.id", imageId);
            ticket.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
            ticket.remove("ticketOTMTicket.id");
            ticket.remove(EntityMeta.Ticket.ID.code());
            ticket.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
            ticket.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
            ticket.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
            Long newTicketId = ticketService.insertInheritTicketByCode(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString(), ticket);

            //复制发票明细引用
            IEntityClass entityClass = ticketDetailService.entityDetailClass(EntityMeta.TicketInvoiceDetail.code());
            List<Map<String, Object>> ticketDetails = ticketDetailService.selectTicketDetail(entityClass, oldTicketId);
            ticketDetails.forEach(detail -> {
                detail.remove(EntityMeta.TicketInvoiceDetail.ID.code());
                detail.put(EntityMeta.TicketInvoiceDetail.TICKET_ID.code(), newTicketId);
                ticketDetailService.insertTicketDetail(entityClass, detail);
            });
        } else {
            if (BigDecimal.ZERO.compareTo(MathUtils.getBigDecimal(ticket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code()))) == 0) {
                List<Long> imageIds = mapList.stream().map(map -> Long.valueOf(StringHelp.safeToString(map.get(EntityMeta.Ticket.IMAGE_ID.code())))).collect(Collectors.toList());
                deleteImageAndTicketByImageIds(tenantId, imageIds);
            }
        }
        return newImageId;
    }

    @Override
    public void calculateAmount(Long tenantId, Map<String, Object> ticket, BigDecimal origUsedAmount, OperateEnum operateEnum) {
        // Books a change to an invoice amount; model _1 turns this off and missing input returns
        // early. For ticketInvoice, HOOK subtracts the given amount and stores it as used. DELETE
        // and UN_HOOK add the stored used amount back and set it to zero, and UN_HOOK also
        // detaches the ticket. The new balance goes to this row and to every row with the same
        // invoice code and number.
        String multipurposeTicketModel = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.MULTIPURPOSE_TICKET_MODEL.code(), String.class, MultipurposeTicketModel._0.getCode());
        if(MultipurposeTicketModel._1.getCode().equals(multipurposeTicketModel)){
            return;
        }
        if (ValidatorUtil.isEmpty(ticket)
                || ValidatorUtil.isEmpty(ticket)
                || ValidatorUtil.isEmpty(origUsedAmount)
                || ValidatorUtil.isEmpty(operateEnum)){
            return;
        }
        // The image id is read before the code check, so a non-invoice ticket must still carry an
        // image_id.
        Long imageId = Long.valueOf(ticket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString());
        if(!EntityMeta.TicketInvoice.code().equals(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString())){
            return;
        }
        BigDecimal newBalanceAmount = null;
        // Balance, used amount and amount with tax must be present as numeric text; an empty value
        // makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal balanceAmount = new BigDecimal(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code())));
        BigDecimal usedAmount = new BigDecimal(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.USED_AMOUNT.code())));
        BigDecimal amountWithTax = new BigDecimal(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code())));
        JSONObject updateAmount = new JSONObject();
        switch (operateEnum) {
            case HOOK:
                //核账单，扣减发票余额
                newBalanceAmount = balanceAmount.subtract(origUsedAmount);
                updateAmount.put(EntityMeta.Ticket.USED_AMOUNT.code(), origUsedAmount);
                break;
            case DELETE:
                //删除原发票，增加发票余额
                updateAmount.put(EntityMeta.Ticket.USED_AMOUNT.code(),0);
                newBalanceAmount = balanceAmount.add(usedAmount);
                break;
            case UN_HOOK:
                //删除核账单，增加发票余额
                updateAmount.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                updateAmount.put(EntityMeta.Ticket.IS_HOOKED.code(),YesOrNoEnum.NO.getCode());
                updateAmount.put(EntityMeta.Ticket.USED_AMOUNT.code(),0);
                newBalanceAmount = balanceAmount.add(usedAmount);
                break;
            default:
                break;
        }
        if (null == newBalanceAmount){
            return;
        }
        updateAmount.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(),newBalanceAmount);
        ticketService.updateTicketByParam(StringHelp.safeStringToLong(ticket.get(EntityMeta.Ticket.ID.code()).toString()),
                EntityMeta.Ticket.code(), updateAmount);
        // Example: amount 1000, balance 1000, HOOK 300 gives balance 700. That is positive and not
        // the full amount, so createEmptyBillCodeTicket keeps a free copy. Hooking all 1000 leaves
        // 0 and creates none.
        if(newBalanceAmount.compareTo(BigDecimal.ZERO) == 1 && newBalanceAmount.compareTo(amountWithTax) != 0){
            //剩余金额生成无核账单发票
            createEmptyBillCodeTicket(tenantId, imageId);
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticket.get(EntityMeta.Ticket.INVOICE_NO.code()))
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticket.get(EntityMeta.Ticket.INVOICE_CODE.code()))
                .build();
        List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), request);
        for(Map<String, Object> item : mapList){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
            ticketService.updateTicketByParam(StringHelp.safeStringToLong(item.get(EntityMeta.Ticket.ID.code()).toString()),
                    EntityMeta.Ticket.code(), jsonObject);
        }
    }

    @Override
    public void billReturnDeleteSend(Long tenantId, List<BaseBillEntity> billEntityList) {
        if(CollectionUtils.isEmpty(billEntityList)){
            return;
        }
        List<String> billCodes = billEntityList.stream().filter(r -> BillDataStatusEnum.BEEN_RETURNED.getCode().equals(r.getBillDataStatus()))
                .map(BaseBillEntity::getBillCode).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(billCodes)){
            return;
        }
        List<TicketEntity> deleteTicketList = ticketService.selectBaseTicketByBillCodes(tenantId, billCodes);
        if (ValidatorUtil.isEmpty(deleteTicketList)){
            return;
        }
        List<Long> ticketIds = new ArrayList<>();
        List<Long> syncImageIds = new ArrayList<>();
        deleteTicketList.forEach(r -> {
            //未传过的不需要处理
            if (Integer.valueOf(CommitStatus._0.getCode()).equals(r.getCommitStatus())){
                return;
            }
            ticketIds.add(r.getId());
            syncImageIds.add(r.getImageId());
        });
        Map<String, Object> update = new HashMap<>();
        update.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatus._99.getCode());
        update.put(EntityMeta.Ticket.BACK_TYPE.code(), BackType._1.getCode());
        ticketFacade.updateMulti(ticketIds, update, EntityMeta.Ticket.code());
        syncTicket(tenantId, syncImageIds, false);
        return;
    }

}
