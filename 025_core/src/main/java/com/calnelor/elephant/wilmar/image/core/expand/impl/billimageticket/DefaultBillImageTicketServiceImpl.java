/*
 * Coordinates scanned images, the tickets recognized from them and the bills they hang on: saving
 * recognition output, hooking, unhooking and deleting images, and recomputing exception and
 * warning state. Recalculation chains upward: checkTicketExceAndWarn yields a ticket's flags,
 * updateImageExceWarnData folds ticket texts into the image, and updateRecogBillInfo folds ticket
 * counts into the bill once recognition and calculation are finished. Tickets whose configured
 * fields match share a UUID in repeat_tag or reuse_tag, mirrored in relation and reuse tables, and
 * each add, delete, hook or unhook re-tags and recomputes the group. Queue messages defer the same
 * work, and the class also builds serial numbers, commit payloads and an invoice cover image.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.check.CheckExecutor;
import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.pdf.FreemarkerUtil;
import com.calnelor.elephant.basecommon.help.pdf.PdfUtil;
import com.calnelor.elephant.basecommon.openapi.OpenapiImageUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.expand.excewarn.DefaultBillExeptionWarnService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceExWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.wilmar.image.core.expand.excewarn.DefaultTicketExceWarnService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import java.util.Objects;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import java.math.BigDecimal;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import io.vavr.Tuple2;
import java.util.Date;
import java.util.UUID;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.BackResultEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.ticket.SalesListConfigEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.io.IOException;
import java.io.InputStream;
import org.springframework.util.StringUtils;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
import java.util.Comparator;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageSourceEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.pdf.BarCodeUtil;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import net.coobird.thumbnailator.Thumbnails;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Primary
@Service
@Dispatch(isDefault = true)
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected RabbitmqUtils rabbitmqUtils;

    @Autowired
    protected EntityServiceExWrapper entityServiceEx;

    @Autowired
    protected DroolsService droolsService;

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
    protected OpenapiImageUtils openapiImageUtils;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected CompanyUtils companyUtils;

    @Autowired
    protected FileManager fileManager;

    /**
     * Resolves the tenant-specific DefaultBillExeptionWarnService and DefaultTicketExceWarnService
     * used for the bill-level check and the custom ticket checks.
     */
    @Autowired
    private BeanDispatcher beanDispatcher;

    @Autowired
    protected OpenapiWilmarUtils openapiWilmarUtils;

    /**
     * Supplies the per-ticket distributed lock taken in setTicketInfo while relation and reuse
     * rows are rewritten.
     */
    @Autowired
    protected RedisUtils redisUtils;

    @Autowired
    private FreemarkerUtil freemarkerUtil;

    @Autowired
    private PdfUtil pdfUtil;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private CheckExecutor checkExecutor;

    @Autowired
    private CheckService checkService;

    /**
     * Built with getClass(), so a subclass logs under its own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Selects the ticket check engine in checkTicketExceAndWarn: 2 routes to the CheckExecutor
     * rule sets in newCheckTicketExceAndWarn; any other value, including the default 1, uses the
     * Drools checks plus the configurable blacklist, legal-person, sensitive-word and sales-list
     * checks.
     */
    @Value("${checkModel:1}")
    private Integer checkModel;

    /**
     * When 1, a bill created by insertOrUpdateBillRecogInfo whose batch number is longer than 13
     * characters starts in TO_BE_AUTO_SUBMIT instead of TO_BE_SUBMIT; the default 0 disables that.
     */
    @Value("${billAutoCommitEnable:0}")
    private Integer billAutoCommitEnable;

    @Autowired
    private TicketSerialNumberService ticketSerialNumberService;

    @Autowired
    protected BizRuleService bizRuleService;


    @Override
    public boolean deleteBillData(Long tenantId, List<String> billCodes, boolean isPrePayment) {
        // Images and tickets go first, then the bills. deleteImageAndTicketByImageIds returns true
        // on every path, so the result ends up false only when deleteListBillData removes no bill
        // row.
        boolean result = true;
        // 根据单据编号获取影像ID
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);

        // The delete call sits on the left of && so it runs no matter what result already holds;
        // with the operands swapped it would be skipped whenever result were false.
        result = deleteImageAndTicketByImageIds(tenantId, imageIds) && result;

        // 删除单据
        result = (baseBillService.deleteListBillData(tenantId, billCodes) > 0) && result;

        return result;
    }

    @Override
    public boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds) {
        // Returns true even when parts fail; failures are only logged. A null or empty id list is
        // a no-op.
        logger.info("删除影像单证:{}", imageIds);
        if (ValidatorUtil.isEmpty(imageIds)) {
            return true;
        }
        // 影像对应单据编号
        List<String> billCodes = imageService.selectImages(tenantId, imageIds).stream().map(ImageEntity::getBillCode).collect(Collectors.toList());

        // Bill codes are read from the images before anything is deleted, since the images are the
        // link back to their bills. Repeat and reuse groups are then untangled with
        // OperateEnum.DELETE while the tickets can still be selected by image id, so their partner
        // tickets are found and recomputed.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.DELETE, null);
        boolean isSuccess = imageService.deleteImages(tenantId, imageIds);

        // The ticket delete reports success only when at least one row is removed, so images with
        // no tickets of the tenant log a failure here.
        isSuccess = (ticketService.deleteBaseTicketByIds(ticketService.selectBaseTicketByImageIds(tenantId, imageIds)
                .stream().map(TicketEntity::getId).collect(Collectors.toList())) > 0) && isSuccess;
        if (!isSuccess) {
            logger.info("删除单证失败:{}", imageIds);
        }

        // 消息队列重新计算单据
        billCodes.stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).forEach(billCode -> {
            // Each affected bill gets its image levels rebuilt from the remaining images and a
            // recalculation message; blank codes are skipped, and a bill that lost two images
            // appears twice in billCodes and is processed twice.
            resetLevel(tenantId, billCode);

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "影像删除重算单据");
            // The message carries tenantId, billCode and a source text naming image deletion as
            // the trigger.
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap);
        });

        return true;
    }

    @Override
    public Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketDataIds, String ticketCode) {
        // Only asks the business rule service whether each ticket may be deleted; nothing is
        // removed here, and deleting the returned ids is left to the caller. An unknown id list
        // yields an empty map.
        List<TicketEntity> entities = ticketService.selectTicketList(ticketDataIds, ticketCode);
        if (ValidatorUtil.isEmpty(entities)) {
            logger.warn("没有找到可操作的数据ticketIds:【{}】", ticketDataIds);
            return new HashMap<>();
        }
        // Results are paired with entities by position, so result i must describe entity i. An
        // empty or null answer is treated as a network failure and thrown.
        JSONArray results = bizRuleService.ticketDataDelete(tenantId, entities);
        if (ValidatorUtil.isEmpty(results)) {
            throw new ElephantException("网络异常，请稍后重试");
        }
        List<Long> imageIds = new ArrayList<>();
        List<Long> ticketIds = new ArrayList<>();
        String message = null;
        // Example: three tickets with flags true, false, true yield two image ids and two ticket
        // ids, and the second ticket's message is dropped because at least one ticket passed.
        for (int i = 0; i < results.size(); i++) {
            JSONObject obj = results.getJSONObject(i);
            TicketEntity entity = entities.get(i);
            if (obj.getBooleanValue("flag")) {
                imageIds.add(entity.getImageId());
                ticketIds.add(entity.getId());
            } else {
                // Only the most recent rejection message is kept; it becomes the exception text
                // when no ticket passed at all.
                message = obj.getString("message");
            }
        }
        if (ValidatorUtil.isEmpty(ticketIds)) {
            throw new ElephantException(message);
        }
        // The two lists run in parallel, so index k of imageIds and of ticketIds refers to the
        // same ticket.
        Map<String, List<Long>> resultMap = Maps.newHashMap();
        resultMap.put("imageIds", imageIds);
        resultMap.put("ticketIds", ticketIds);
        return resultMap;
    }

    @Override
    public boolean updateRecogBillInfo(Long tenantId, String billCode) {
        // 根据单据编号获取单据实体
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // 只有影像状态均为已完成计算，单证计算才去执行单据计算
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        // Both gates must pass before any bill field changes: an image still in recognition or a
        // ticket still calculating returns false and leaves calculate_status as it was, so the
        // bill is only recalculated by a later call once everything has finished.
        if (noFinishRecCount > 0) {
            logger.info("重算单据billCode:{}下的影像未完成计算", billCode);
            return false;
        }

        // 只有单证状态均为已完成计算，单据才去执行单据计算
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("重算单据billCode:{}下的单证未完成计算", billCode);
            return false;
        }
        // A missing bill returns false after both gates passed, writing nothing and sending no
        // notice.
        if (ValidatorUtil.isNotEmpty(baseBillEntity)) {
            JSONObject update = new JSONObject();

            // Counts come from the stored tickets; the ticket counts use the entity's own tenant
            // and code, which match the arguments because the entity was looked up by them.
            long imageCount = imageService.countImageByBillCode(tenantId, billCode);
            int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
            int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
            int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "");

            // The tenant-specific bill check result is merged into the update and written with the
            // counts; a non-empty warning_info or exception_info from it counts as one extra
            // warning or exception.
            JSONObject bill = beanDispatcher.dispatch(tenantId, DefaultBillExeptionWarnService.class).check(baseBillEntity);
            Integer isWarning = YesOrNoEnum.NO.getCode();
            Integer isException = YesOrNoEnum.NO.getCode();

            update.putAll(bill);

            Integer imageException = ImageExceptionStatusEnum.NO.getCode();

            // A bill-level message counts like one more ticket. Example: 2 warning tickets, 0
            // exception tickets and a non-empty bill exception_info give warning_count 2,
            // exception_count 1, is_warning YES and is_exception YES.
            if (ValidatorUtil.isNotEmpty(update.getString("warning_info"))) {
                warningCount++;
            }
            if (ValidatorUtil.isNotEmpty(update.getString("exception_info"))) {
                exceptionCount++;
            }

            if (warningCount > 0) {
                isWarning = YesOrNoEnum.YES.getCode();
                imageException = ImageExceptionStatusEnum.WARNING.getCode();
            }
            if (exceptionCount > 0) {
                isException = YesOrNoEnum.YES.getCode();
                imageException = ImageExceptionStatusEnum.ERROR.getCode();
            }

            update.put("is_warning", isWarning);
            update.put("is_exception", isException);
            update.put("warning_count", warningCount);
            update.put("exception_count", exceptionCount);
            update.put("image_count", imageCount);
            update.put("ticket_count", ticketCount);
            // calculate_status is set to complete here, which is the state checkCommitStatus
            // requires before it accepts the bill.
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            // 修改单据状态
            baseBillService.updateByBillIdSelective(baseBillEntity.getId(), update);

            // websocket
            JSONObject mqMessage = new JSONObject();
            // The notice goes through a topic exchange, unlike the direct-exchange recalculation
            // messages, and carries the bill's createUserId and code.
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
            mqMessage.put("tenantId", tenantId);
            mqMessage.put("source", "单据计算完成");
            mqMessage.put("createUserId", baseBillEntity.getCreateUserId());
            mqMessage.put("billCode", billCode);
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage);
            return true;
        }
        return false;
    }

    @Override
    public void insertOrUpdateRecogInfo(TicketRecogBean recogBean) {
        // Multi-ticket recognition first stores its ticketMany record through
        // insertTicketManyData, before the individual entries are saved.
        if (YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore())) {
            ticketService.insertTicketManyData(recogBean);
        }
        // With no recognized entries a single ticketAttachment placeholder is saved, so the image
        // still gets a ticket row. Arrays.asList gives a fixed-size list, which is enough because
        // the list is only iterated.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("entityCode", "ticketAttachment");
            recogBean.setRecogList(Arrays.asList(map));
        }

        // Each entry is saved, reloaded with its id, given its detail rows and then recomputed. An
        // entry without entityCode is treated as ticketAttachment, and a null id from
        // saveTicketData skips the entry.
        recogBean.getRecogList().stream().forEach(r -> {
            String entityCode = "ticketAttachment";
            if (r.get("entityCode") != null) {
                entityCode = r.get("entityCode").toString();
            }
            Long ticketId = saveTicketData(r, entityCode, recogBean);
            if (null == ticketId) {
                return;
            }
            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);
            saveTicketDetail(r, entityMap, recogBean);

            // All tickets of the image are passed, not only the one just saved, so with several
            // entries the earlier tickets are re-evaluated on each later iteration. The tenant
            // comes from the first ticket.
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(recogBean.getTenantId(), Arrays.asList(recogBean.getImageId()));
            if (ValidatorUtil.isNotEmpty(ticketEntityList)) {
                handleTicketRepeatAndReuse(ticketEntityList.get(0).getTenantId(), ticketEntityList, OperateEnum.INSERT);
            } else {
                // If no ticket can be selected by image id, the new ticket is queued on
                // checkTicketExceWarnQueue instead; sourceType 1 lets checkTicketExceAndWarn mark
                // it calculated when it has no bill.
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", ticketId);
                paramMap.put("ticketCode", entityCode);
                paramMap.put("source", "识别结果保存计算单证");
                paramMap.put("sourceType", "1");
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
            }
        });
    }

    private Long saveTicketData(Map<String, Object> ticketInfo, String ticketCode, TicketRecogBean recogBean) {
        // 识别结果写进单证表
        JSONObject recogJson = new JSONObject();
        // A recogJson entry must be a fastjson JSONObject; any other type fails the cast.
        if (ticketInfo.get("recogJson") != null) {
            recogJson = (JSONObject) ticketInfo.get("recogJson");
        }

        // The tenant's ticket_repeat_field item for this code names the fields compared. If a
        // ticket of the same image already matches, its stored row is reloaded and updated instead
        // of inserting a duplicate; the returned id is that of the created or updated ticket.
        Long ticketId = null;
        String configField = configDictionaryService.selectItem(recogBean.getTenantId(), "ticket_repeat_field", ticketCode);
        List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode, recogBean.getImageId(), recogBean.getTenantId(), recogJson, configField);
        if (!CollectionUtils.isEmpty(itemList)) {
            ticketId = Long.valueOf(itemList.get(0).get("id").toString());
        }

        Map<String, Object> entityMap = Maps.newHashMap();
        if (null != ticketId && ticketId > 0L) {
            entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        }
        if (ValidatorUtil.isEmpty(entityMap)) {
            entityMap = Maps.newHashMap();
        }
        // Recognized values overwrite stored ones key by key; keys the recognition did not return
        // keep their stored values.
        if (null != recogJson && recogJson.size() > 0) {
            entityMap.putAll(BeanUtils.convertJSON(recogJson));
        }

        // With ticket_auto_send_verify on, verification is requested before the save, so the check
        // status fields are stored together with the recognized data in one write.
        boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
        if (isSupport) {
            Map<String, Object> updateMap = checkedVerify(recogBean.getTenantId(), ticketCode, entityMap, recogBean.getScanUserId(), recogBean.getScanUserName());
            if (updateMap.size() > 0) {
                entityMap.putAll(updateMap);
            }
        }
        // addTicketByCode receives the existing id, or null when the ticket is new.
        return ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);

    }

    private void saveTicketDetail(Map<String, Object> ticketInfo, Map<String, Object> entityMap, TicketRecogBean recogBean) {
        // Details come from the entry's items array and are written once: the detail entity is
        // named after the ticket code plus Detail, and if that class is unknown or rows already
        // exist for the ticket id the method returns, so repeated recognition adds no duplicate
        // detail rows.
        if (ticketInfo.get("items") == null) {
            return;
        }
        JSONArray jsonArray = (JSONArray) ticketInfo.get("items");
        if (null == entityMap) {
            return;
        }

        // Example: ticket_code ticketInvoice writes its items to the ticketInvoiceDetail entity.
        String detailCode = entityMap.get("ticket_code").toString() + "Detail";

        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null == entityClass) {
            return;
        }
        Long subTicketId = Long.valueOf(entityMap.get("id").toString());
        Integer countDetail = ticketDetailService.countTicketDetail(entityClass, subTicketId);
        if (countDetail > 0) {
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Null or empty item objects are skipped; the others are linked to the parent by
            // ticket_id and stamped with the current time and the scanning user.
            if (null != jsonObject && jsonObject.size() > 0) {
                jsonObject.put("ticket_id", subTicketId);
                jsonObject.put("create_time", System.currentTimeMillis());
                jsonObject.put("create_user_id", recogBean.getScanUserId());
                jsonObject.put("create_user_name", recogBean.getScanUserName());
                // 保存单证子表
                ticketDetailService.insertTicketDetail(entityClass, jsonObject);
            }
        }
    }













    /**
     * 单证验真，返回需要更新的验真字段
     */
    @Override
    public Map<String, Object> checkedVerify(Long tenantId, String ticketCode, Map<String, Object> entityMap,
            Long userId, String userName) {
        // Returns the fields to write and does not save them. check_task_id starts empty so a
        // previous task id is cleared; a null entity yields only that key and no check_status,
        // which sendVerifyAndCalc uses to skip its update.
        Map<String, Object> updateMap = Maps.newHashMap();
        updateMap.put("check_task_id", "");
        if (null == entityMap) {
            return updateMap;
        }
        // The tenant's ticket_check_content items are keyed by item code; duplicate codes keep the
        // first item.
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        //发票按发票类型区分配置
        String newTicketCode = ticketCode;
        // Invoices are configured per invoice type. Example: ticketInvoice with invoice_type v
        // looks up the item ticketInvoice_v, while other ticket codes use the code itself.
        if ("ticketInvoice".equals(ticketCode) && entityMap.containsKey("invoice_type")
                && entityMap.get("invoice_type") != null) {
            newTicketCode = ticketCode + "_" + entityMap.get("invoice_type").toString();
        }
        // Outcomes: no item, or an item with checkVerify false, gives NOT_CHECK; an item whose
        // verify fields produce nothing gives DEFAULT; an empty response gives FAILED; otherwise
        // the response code decides between CHECKING and FAILED.
        if (null != dictionaryMap && dictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckVerify()) {
                updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
                updateMap.put("check_remark", "当前单证类型不支持验真.");
                return updateMap;
            }
            // getDictionaryJson builds the request from the item's verify fields and the ticket's
            // values; a null or empty result means there is nothing to send.
            JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
            if (null != verifyJson && verifyJson.size() != 0) {
                String response = verifyUtils.sendVerifyRequest(tenantId,
                        JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
                if (StringHelp.safeIsEmpty(response)) {
                    updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    updateMap.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
                    return updateMap;
                }
                // Only this exact code moves the ticket to CHECKING; any other code marks FAILED.
                // The result field becomes the task id, message becomes the remark, and the
                // requesting user and time are stamped.
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (null != jsonObject && jsonObject.getString("code") != null) {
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
                    // A parsed response without a code is stored verbatim in the remark as a
                    // failure, without user or time stamps.
                    updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    updateMap.put("check_remark", "发送验真失败," + response);
                }
                return updateMap;
            }
            // An item that allows verification but yields no verify fields leaves the status at
            // DEFAULT with a remark that the fields are not configured.
            updateMap.put("check_status", CheckStatusEnum.DEFAULT.getCode());
            updateMap.put("check_remark", "当前单证类型验真字段未配置.");
            return updateMap;
        }
        updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
        updateMap.put("check_remark", "当前单证类型不支持验真.");
        return updateMap;
    }

    /**
     * 根据识别信息新增或更新单据，返回单据id
     */
    @Override
    public Long insertOrUpdateBillRecogInfo(BillRecogBean billRecogBean) {
        // Keyed by bill_code in the recognized info; a null bean, empty info or empty code ends in
        // an ElephantException. A new bill is inserted with zeroed counters and statuses, an
        // existing one is overwritten with the recognized values, and the bill id is returned in
        // both cases.
        String billCode = null;
        // The assignment inside the condition captures bill_code for the rest of the method.
        if (billRecogBean != null && !ValidatorUtil.isEmpty(billRecogBean.getRecogInfo())
                && !ValidatorUtil.isEmpty(billCode = billRecogBean.getRecogInfo().getString("bill_code"))) {
            String billTypeCode = billRecogBean.getBillTypeCode();
            // Type for new bills: the bean's type, else the tenant's default_bill_type, else
            // salesBill; baseBill is also replaced by salesBill. For an existing bill the stored
            // type is used instead.
            if (ValidatorUtil.isEmpty(billTypeCode)) {
                billTypeCode = configDictionaryService.select(billRecogBean.getTenantId(), "default_bill_type");
            }
            if (ValidatorUtil.isEmpty(billTypeCode) || "baseBill".equals(billTypeCode)) {
                billTypeCode = "salesBill";
            }
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(billRecogBean.getTenantId(), billCode);
            if (ValidatorUtil.isEmpty(baseBillEntity)) {
                //单据不存在则新增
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
                // A recognized image_count is kept; the other counters and statuses start at zero
                // or empty.
                if (!createJson.containsKey("image_count")) {
                    createJson.put("image_count", 0);
                }
                createJson.put("warning_count", 0);
                createJson.put("logistics_status", 0);
                createJson.put("sign_status", 0);
                createJson.put("back_type", 0);
                createJson.put("verify_status", 0);
                createJson.put("verify_hang_type", 0);
                createJson.put("unquality_type", 0);
                createJson.put("package_code", "");
                createJson.put("hang_type", 0);
                createJson.put("create_time", System.currentTimeMillis());
                createJson.put("create_user_id", billRecogBean.getScanUserId());
                createJson.put("create_user_name", billRecogBean.getScanUserName());
                //开启自动提交且批次号长度大于13时置为待自动提交
                if (Constants.NUMBER_ONE.equals(billAutoCommitEnable)
                        && ValidatorUtil.isNotEmpty(billRecogBean.getBatchNo())
                        && billRecogBean.getBatchNo().length() > 13) {
                    // Example with billAutoCommitEnable 1: a batch number of 14 characters gives
                    // TO_BE_AUTO_SUBMIT, one of 13 characters stays TO_BE_SUBMIT.
                    createJson.put("bill_data_status", BillDataStatusEnum.TO_BE_AUTO_SUBMIT.getCode());
                }
                return baseBillService.insertBillData(billTypeCode, createJson);
            }
            //单据已存在则更新
            billTypeCode = baseBillEntity.getBillTypeCode();
            // The type-specific query must return the bill found by the base lookup; its first row
            // supplies the id, and an empty result would throw on get(0).
            List<Map<String, Object>> entities = baseBillService.selectBillByBillCode(billRecogBean.getTenantId(), billCode, billTypeCode);
            Map<String, Object> entity = entities.get(0);
            Long billId = Long.parseLong(String.valueOf(entity.get("id")));
            JSONObject update = new JSONObject();
            // Recognized fields overwrite the stored ones, and scan and prepayment times are reset
            // to now on each re-recognition.
            update.putAll(billRecogBean.getRecogInfo());
            update.put("image_id", billRecogBean.getImageId());
            update.put("scan_user_id", billRecogBean.getScanUserId());
            update.put("scan_user_name", billRecogBean.getScanUserName());
            update.put("update_time", System.currentTimeMillis());
            update.put("scan_create_time", System.currentTimeMillis());
            update.put("prepayment_time", System.currentTimeMillis());
            update.put("batch_no", billRecogBean.getBatchNo());
            baseBillService.updateBillData(billTypeCode, billId, update);
            return billId;
        }
        throw new ElephantException("单据号不能为空");
    }

    @Override
    public boolean autoHookImages(Long tenantId, String billCode, List<Long> imageIds, Integer isPublic) {
        logger.info("自动挂接：租户【{}】业务单【{}】影像数【{}】id【{}】", tenantId, billCode, imageIds.size(), imageIds);
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        // The image service returns ids that are then deleted together with their tickets; that
        // delete path re-enters resetLevel for the affected bills. When no bill row exists, null
        // is passed as the bill when updating ticket bill codes.
        List<Long> ids = imageService.autoHookImages(tenantId, billCode, imageIds, isPublic);
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, baseBillEntity);
        if (ValidatorUtil.isNotEmpty(ids)) {
            deleteImageAndTicketByImageIds(tenantId, ids);
        }
        // HOOK recomputation runs after the tickets carry the new bill code, so each ticket and
        // then the bill are recalculated against it.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        return true;
    }

    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        // Unlike autoHookImages, this updates no ticket bill codes and starts no recalculation; it
        // only reports the image service result.
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, imageIds);
        if (!result) {
            return false;
        }
        return true;
    }

    /**
     * 按单证类型名称统计单据下的单证数量
     */
    @Override
    public Map<String, Long> getBillImageType(String billCode, Long billDataId, Long tenantId, String tenantCode) {
        // Maps stored ticket codes to display names from the allTicket page BO list and counts
        // them. Example: tickets A, A, B with BOs A named N1 and B named N2 give N1=2, N2=1,
        // totalCount=3. ticketMany is excluded, codes without a BO are left out of the total, and
        // when two BOs share a name the first one counted wins.
        Long imageTotalCount = 0L;
        Map<String, Long> returnMap = new HashMap<>();
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        Map<String, Long> typeListMap = ticketEntityList.stream()
                .collect(Collectors.groupingBy(TicketEntity::getTicketCode, Collectors.counting()));
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos("allTicket", tenantCode);
        for (UltPageBoItem ultPageBoItem : ultPageBoItems) {
            if (typeListMap.containsKey(ultPageBoItem.getBoCode())
                    && ValidatorUtil.isEmpty(returnMap.get(ultPageBoItem.getBoName()))
                    && !ultPageBoItem.getBoCode().equals("ticketMany")) {
                returnMap.put(ultPageBoItem.getBoName(), typeListMap.get(ultPageBoItem.getBoCode()));
                imageTotalCount = imageTotalCount + typeListMap.get(ultPageBoItem.getBoCode());
            }
        }
        // A BO literally named totalCount would be overwritten by this entry.
        returnMap.put("totalCount", imageTotalCount);
        return returnMap;
    }

    /**
     * 单证相关的异常预警及计算
     *
     * @param tenantId
     * @param ticketJson
     * @return
     */
    @Override
    public JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
        // Computes the update for one ticket row: exception_status, warning_status, their texts
        // and, once the ticket is settled, calculate_status. It writes nothing itself; callers
        // save the result with updateTicketByParam and then refresh image and bill.
        String isPublic = ticketJson.getString("is_public");
        // Cooperation e-tickets skip every check and get the fixed field set from
        // setupTicketWithoutCalcuateField.
        if (IsPublicEnum.COOPERATE_ETICKET.getCode().toString().equals(isPublic)) {
            return ticketService.setupTicketWithoutCalcuateField();
        }
        // checkModel 2 uses the rule-set checks; that path also fills seller_no0 from supplier
        // data when the ticket has a seller tax number but no seller number.
        if (Constants.NUMBER_TWO.equals(checkModel)) {
            JSONObject updateJson = newCheckTicketExceAndWarn(tenantId, ticketJson);
            handleTicketSellerNo(ticketJson, updateJson);
            return updateJson;
        }
        StringBuffer exceBuffer = new StringBuffer();
        StringBuffer warnBuffer = new StringBuffer();
        long startMillis = System.currentTimeMillis();
        new ArrayList<>();
        //异常
        JSONArray exceResults = droolsService.checkTicketException(tenantId, ticketJson);
        // The Drools service answers with a JSON array whose first object holds the hit rules;
        // getExceWarnInfo joins them into text.
        String exceInfo = getExceWarnInfo(exceResults, ticketJson);
        if (!StringHelp.safeIsEmpty(exceInfo)) {
            exceBuffer.append(exceInfo);
        }
        //预警
        JSONArray warnResults = droolsService.checkTicketWarning(tenantId, ticketJson);
        String warnInfo = getExceWarnInfo(warnResults, ticketJson);
        if (!StringHelp.safeIsEmpty(warnInfo)) {
            warnBuffer.append(warnInfo);
        }
        // When the tenant has no ticket_check_content items the map stays null and each check
        // below queries again; that query also finds nothing, so those checks return without
        // output.
        Map<String, ConfigDictionaryItem> dictionaryMap = null;
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        if (!CollectionUtils.isEmpty(dictionaryItemList)) {
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String ticketCode = ticketJson.getString("ticket_code");
        // Checks append to the shared buffers in this order, which fixes the order of the texts:
        // blacklist, legal person, sensitive words, sales list, then the tenant's custom handler.
        checkBlack(tenantId, ticketCode, ticketJson, dictionaryMap, exceBuffer, warnBuffer);
        checkLegalPerson(tenantId, ticketCode, ticketJson, dictionaryMap, exceBuffer, warnBuffer);
        checkSensitive(tenantId, ticketCode, ticketJson, dictionaryMap, exceBuffer, warnBuffer);
        checkTicketSalesList(tenantId, ticketCode, ticketJson, exceBuffer, warnBuffer);

        //自定义校验规则
        JSONObject updateJson = new JSONObject();
        // The custom handler may append to the buffers and put its own fields into updateJson; the
        // status and info keys set after it override any of the same names.
        beanDispatcher.dispatch(tenantId, DefaultTicketExceWarnService.class)
                .customHandle(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
        System.out.println("单证异常预警总计：" + (System.currentTimeMillis() - startMillis));
        // Status is derived from buffer text, so any non-empty message, including a note that a
        // check itself failed, marks the ticket.
        if (ValidatorUtil.isNotEmpty(exceBuffer.toString())) {
            updateJson.put("exception_status", YesOrNoEnum.YES.getCode());
        } else {
            updateJson.put("exception_status", YesOrNoEnum.NO.getCode());
        }
        if (ValidatorUtil.isNotEmpty(warnBuffer.toString())) {
            updateJson.put("warning_status", YesOrNoEnum.YES.getCode());
        } else {
            updateJson.put("warning_status", YesOrNoEnum.NO.getCode());
        }
        updateJson.put("exception_info", exceBuffer.toString());
        updateJson.put("warning_info", warnBuffer.toString());
        // calculate_status rules. Example: sourceType 1 without bill_code marks complete;
        // sourceType 1 with a bill leaves it unset; no sourceType marks complete unless
        // check_status is DEFAULT or CHECKING, so a ticket waiting for verification stays
        // uncalculated.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("sourceType"))) {
            if ("1".equals(ticketJson.getString("sourceType"))
                    && ValidatorUtil.isEmpty(ticketJson.get("bill_code"))) {
                //sourceType为1且未匹配单据时，将计算状态置为完成
                updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        } else if (!Arrays.asList(CheckStatusEnum.DEFAULT, CheckStatusEnum.CHECKING).contains(CheckStatusEnum.fromCode(ticketJson.getInteger("check_status")))) {
            //sourceType为空且验真已结束时，将计算状态置为完成
            updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
        }
        return updateJson;
    }












    /**
     * 校验发票异常以及警告信息
     */
    private JSONObject newCheckTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
        // Defaults to no exception and no warning, then runs the rule set chosen by
        // bill_entity_code. A missing or unsupported code is reported as an unknown invoice type
        // and marked calculated at once.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("exception_status", YesOrNoEnum.NO.getCode());
        jsonObject.put("warning_status", YesOrNoEnum.NO.getCode());
        jsonObject.put("exception_info", "");
        jsonObject.put("warning_info", "");
        String billEntityCode = ticketJson.getString("bill_entity_code");
        if (ValidatorUtil.isEmpty(billEntityCode)) {
            jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
            jsonObject.put("exception_info", "未知类型发票");
            jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            return jsonObject;
        }
        // Existing ticketException and ticketWarning row ids carried in the ticket under
        // ticketException.id and ticketWarning.id are handed to saveCheck with the results; keys
        // whose value is null are dropped.
        Map<String, Long> relIds = ticketJson.entrySet().stream()
                .filter(entry -> Arrays.asList(new String[]{"ticketException.id", "ticketWarning.id"}).contains(entry.getKey()))
                .filter(entry -> ticketJson.getLong(entry.getKey()) != null)
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> Long.parseLong(String.valueOf(entry.getValue()))));
        // Empty check templates for both rule groups go into the parameters with the ticket, and
        // with the bill when bill_code is set, before the executor runs.
        Map<String, Map<String, Object>> checks = checkService.selectEmptyCheck(new String[]{"ticketException", "ticketWarning"});
        CheckParams checkParams = new CheckParams(ticketJson);
        checkParams.putCheck(checks);
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("bill_code"))) {
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(ticketJson.getLong("tenant_id"),
                    ticketJson.getString("bill_code"));
            checkParams.put("bill", baseBillEntity);
        }
        Map<String, Map<String, Object>> checkResult = null;
        // purchaseBill, bankBill and expensesBill each have a rule set; otherBill gets an empty
        // result, which means no exception and no warning.
        switch (billEntityCode) {
            case "purchaseBill":
                checkResult = checkExecutor.check(tenantId, "purchaseTicketCheck", checkParams);
                break;
            case "bankBill":
                checkResult = checkExecutor.check(tenantId, "bankTicketCheck", checkParams);
                break;
            case "otherBill":
                checkResult = new HashMap<>();
                break;
            case "expensesBill":
                checkResult = checkExecutor.check(tenantId, "expensesTicketCheck", checkParams);
                break;
            default:
                jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
                jsonObject.put("exception_info", "未知类型发票");
                jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
                return jsonObject;
        }
        // Per rule group the non-empty rule outputs are concatenated. Example: ticketException
        // with r1 = A;, r2 = null and r3 = B; becomes A;B;. A group absent from the result counts
        // as empty.
        Map<String, String> checkResultStr = checkResult.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().values().stream()
                        .map(value -> StringHelp.safeToString(value))
                        .filter(value -> ValidatorUtil.isNotEmpty(value))
                        .collect(Collectors.joining())));
        String exceptionInfo = checkResultStr.getOrDefault("ticketException", "");
        String warningInfo = checkResultStr.getOrDefault("ticketWarning", "");
        jsonObject.put("exception_info", exceptionInfo);
        jsonObject.put("warning_info", warningInfo);
        // saveFlag null or true saves the results. saveFlag false saves them only when both texts
        // are empty. Example: saveFlag false with a warning text skips saveCheck but still returns
        // the warning fields.
        Boolean saveFlag = ticketJson.getBoolean("saveFlag");
        // 未显式关闭保存时总是保存；关闭保存时仅在无异常和警告信息时保存
        if (!Boolean.FALSE.equals(saveFlag)
                || !ValidatorUtil.isNotEmpty(exceptionInfo) && !ValidatorUtil.isNotEmpty(warningInfo)) {
            Map<String, Long> saveResult = checkService.saveCheck(relIds, checkResult);
            jsonObject.putAll(saveResult);
        }
        if (ValidatorUtil.isNotEmpty(exceptionInfo)) {
            jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
        } else {
            jsonObject.put("exception_status", YesOrNoEnum.NO.getCode());
        }
        if (ValidatorUtil.isNotEmpty(warningInfo)) {
            jsonObject.put("warning_status", YesOrNoEnum.YES.getCode());
        } else {
            jsonObject.put("warning_status", YesOrNoEnum.NO.getCode());
        }
        // Same calculate_status rules as the Drools path.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("sourceType"))) {
            if ("1".equals(ticketJson.getString("sourceType")) && ValidatorUtil.isEmpty(ticketJson.get("bill_code"))) {
                jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        } else {
            if (!Arrays.asList(CheckStatusEnum.DEFAULT, CheckStatusEnum.CHECKING).contains(CheckStatusEnum.fromCode(ticketJson.getInteger("check_status")))) {
                jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        }
        return jsonObject;
    }

    /**
     * Turns the first object of a rule result array into one string. Keys is_repeat and is_reuse
     * are replaced by messages built from the ticket's own fields; other values are used as text,
     * null messages are dropped, and the parts join in the object's iteration order. An empty or
     * null array gives an empty string.
     */
    private String getExceWarnInfo(JSONArray jsonResults, JSONObject entityJson) {
        JSONObject infoJson = new JSONObject();
        if (!CollectionUtils.isEmpty(jsonResults)) {
            if (jsonResults.getJSONObject(0).size() > 0) {
                infoJson = jsonResults.getJSONObject(0);
            }
        }
        return infoJson.entrySet().stream().map(r -> {
            if (r.getKey().equals("is_repeat")) {
                return getRepeatBillCode(entityJson.getInteger("is_repeat"),
                        entityJson.getString("repeat_tag"), entityJson.getLong("id"),
                        entityJson.getString("invoice_no0"), entityJson.getString("invoice_code0"),
                        entityJson.getString("bill_entity_code"), entityJson.getString("invoice_type"),
                        entityJson.getString("invoice_sheet"));
            }
            if (r.getKey().equals("is_reuse")) {
                return getReuseBillCode(entityJson.getInteger("is_reuse"), entityJson.getString("reuse_tag"));
            }
            return r.getValue().toString();
        }).filter(Objects::nonNull).collect(Collectors.joining());
    }

    /**
     * 获取重复单据
     */
    @Override
    public String getRepeatBillCode(Integer isRepeat, String repeatTag, Long ticketId, String invoiceNo,
                                    String invoiceCode, String billEntityCode, String invoiceType, String invoiceSheet) {
        // Runs only when is_repeat is something other than NO and repeat_tag is non-empty;
        // otherwise null. Only relations scanned before this ticket count, so the first scan of a
        // group gets an empty string while later scans name the batch and scanner of each earlier
        // one.
        if (null != isRepeat && !YesOrNoEnum.NO.getCode().equals(isRepeat) && !StringHelp.safeIsEmpty(repeatTag)) {
            //获取本身关联数据
            BillTicketRelationEntity self = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
            //获取其他关联数据
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag, ticketId);
            if (CollectionUtils.isEmpty(relationEntityList)) {
                return null;
            }
            final String selfBillCode = StringHelp.safeToString(self.getBillCode());
            StringBuffer buffer = new StringBuffer();
            relationEntityList.stream().filter(
                    billTicketRelationEntity -> self.getScanCreateTime().after(
                            billTicketRelationEntity.getScanCreateTime())).forEach(r -> {
                final Map<String, Object> ticketMap = ticketService.selectByTicketCode(r.getTicketCode(), r.getTicketId());
                if (ValidatorUtil.isEmpty(ticketMap)) {
                    return;
                }
                // String.valueOf turns a missing sheet into the text null, which compares unequal
                // to any real sheet value.
                String ticketSheet = String.valueOf(ticketMap.get("invoice_sheet"));
                // Purchase and bank bills report each earlier scan, worded as another sheet when
                // the sheets differ. Other bills report a same-sheet scan as a duplicate and a
                // different sheet only when it sits on another bill. Example: sheet 2 on bill X
                // against earlier sheet 1 on bill X adds nothing; on bill Y it adds the
                // other-sheet text.
                if (ValidatorUtil.isNotEmpty(billEntityCode) && ("purchaseBill".equals(billEntityCode) || "bankBill".equals(billEntityCode))) {
                    if (ValidatorUtil.isNotEmpty(invoiceSheet) && !invoiceSheet.equals(ticketSheet)) {
                        buffer.append("发票代码：").append(invoiceCode).append("发票号码：").append(invoiceNo).
                                append("在扫描批次：").append(r.getBatchNo()).append("下已存在其他联次，扫描人：").append(r.getRepeatUserName()).append("，请核实").append(";");
                    } else {
                        buffer.append("发票代码：").append(invoiceCode).append("发票号码：").append(invoiceNo).
                                append("在扫描批次：").append(r.getBatchNo()).append("下已存在，扫描人：").append(r.getRepeatUserName()).append("，请核实").append(";");
                    }
                } else {
                    if (ValidatorUtil.isNotEmpty(invoiceSheet) && ticketSheet.equals(invoiceSheet)) {
                        buffer.append("发票代码：").append(invoiceCode).append("发票号码：").append(invoiceNo).
                                append("在扫描批次：").append(r.getBatchNo()).append("下已存在，扫描人：").append(r.getRepeatUserName()).append("，请核实").append(";");
                    }
                    if (ValidatorUtil.isNotEmpty(invoiceSheet) && !ticketSheet.equals(invoiceSheet)) {
                        final String targetBillCode = r.getBillCode();
                        if (!selfBillCode.equals(targetBillCode)) {
                            buffer.append("发票代码：").append(invoiceCode).append("发票号码：").append(invoiceNo).
                                    append("在扫描批次：").append(r.getBatchNo()).append("下已存在其他联次，扫描人：").append(r.getRepeatUserName()).append("，请核实").append(";");
                        }
                    }
                }
            });
            return buffer.toString();
        }
        return null;
    }

    /**
     * 发票共用信息
     */
    private String getReuseBillCode(Integer isReuse, String reuseTag) {
        // Lists each bill sharing the reuse tag. The list is not filtered by ticket, so the
        // ticket's own bill appears when its reuse row is stored under the tag. Returns null when
        // the flag or tag is unset or no rows exist.
        if (null != isReuse && !YesOrNoEnum.NO.getCode().equals(isReuse) && !StringHelp.safeIsEmpty(reuseTag)) {
            List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
            if (CollectionUtils.isEmpty(reuseEntities)) {
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            reuseEntities.forEach(r -> {
                buffer.append("发票共用：与【单据号：").append(r.getBillCode()).append("，扫描人：")
                        .append(r.getReuseUserName()).append("】共用;");
            });
            return buffer.toString();
        }
        return null;
    }

    /**
     * 黑名单检测
     */
    private void checkBlack(Long tenantId, String ticketCode, JSONObject entityJson,
                            Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        // Runs only when the tenant enables ticket_is_check_black, the dictionary item for this
        // ticket enables checkBlack and the ticket has seller_tax_no0. Unlike checkedVerify, the
        // _invoice_type suffix is added for any ticket code that carries invoice_type.
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_check_black",
                Boolean.class,
                Boolean.FALSE);
        if (!isSupport) {
            return;
        }
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketCode;
        if (entityJson.containsKey("invoice_type") && entityJson.get("invoice_type") != null) {
            newTicketCode = ticketCode + "_" + entityJson.get("invoice_type").toString();
        }
        if (null == dictionaryMap || dictionaryMap.get(newTicketCode) == null) {
            return;
        }
        final ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckBlack()) {
            return;
        }
        //发票销售方税号
        if (null == entityJson.get("seller_tax_no0")) {
            return;
        }
        try {
            // An empty hit list means the seller is not listed and nothing is recorded; a failed
            // call is logged and reported as a detection error, routed by blackLevel like a hit.
            List<String> blackList = verifyUtils.checkBlacklist(tenantId, entityJson.get("seller_tax_no0").toString());
            if (CollectionUtils.isEmpty(blackList)) {
                return;
            }
        } catch (Exception e) {
            logger.error("黑名单检测异常", e);
            if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getBlackLevel())) {
                exceBuffer.append("黑名单检测异常;");
            } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getBlackLevel())) {
                warnBuffer.append("黑名单检测异常;");
            }
            return;
        }
        // blackLevel YES routes the configured remark to the exception text, NO to the warning
        // text; any other level records nothing.
        if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getBlackLevel())) {
            exceBuffer.append(dictionaryItem.getBlackRemark());
        } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getBlackLevel())) {
            warnBuffer.append(dictionaryItem.getBlackRemark());
        }
    }

    /**
     * 敏感词检测
     */
    private void checkSensitive(Long tenantId, String ticketCode, JSONObject entityJson,
                                Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        // Same gating as the blacklist check, with ticket_is_check_sensitive and checkSensitive.
        // Words are searched in the ticket's detail rows, loaded from the entity named after the
        // ticket code plus Detail by the ticket id; a ticket without detail rows is not checked.
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_check_sensitive",
                Boolean.class,
                Boolean.FALSE);
        if (!isSupport) {
            return;
        }
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketCode;
        if (entityJson.containsKey("invoice_type") && entityJson.get("invoice_type") != null) {
            newTicketCode = ticketCode + "_" + entityJson.get("invoice_type").toString();
        }
        if (null == dictionaryMap || dictionaryMap.get(newTicketCode) == null) {
            return;
        }
        final ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckSensitive()) {
            return;
        }
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null == entityClass) {
            return;
        }
        List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, Long.valueOf(entityJson.get("id").toString()));
        if (CollectionUtils.isEmpty(detailEntityList)) {
            return;
        }
        List<JSONObject> sensitiveList = null;
        // A failed call goes to the exception text whatever level is configured.
        try {
            sensitiveList = verifyUtils.checkSensitiveWord(tenantId, JSONObject.toJSONString(detailEntityList));
            if (CollectionUtils.isEmpty(sensitiveList)) {
                return;
            }
        } catch (Exception e) {
            logger.error("敏感词检测异常", e);
            exceBuffer.append("敏感词检测异常;");
            return;
        }
        List<String> exceList = Lists.newArrayList();
        List<String> warnList = Lists.newArrayList();
        // Hits are split by their own level, not the item's. Example: w1 at level YES and w2 at
        // level NO give the exception text remark:w1; and the warning text remark:w2;. Hits
        // without a level are ignored.
        sensitiveList.forEach(r -> {
            Integer level = null;
            if (r.containsKey("level") && r.getInteger("level") != null) {
                level = r.getInteger("level");
                if (YesOrNoEnum.YES.getCode().equals(level)) {
                    exceList.add(r.getString("sensitiveWordsContent"));
                }
                if (YesOrNoEnum.NO.getCode().equals(level)) {
                    warnList.add(r.getString("sensitiveWordsContent"));
                }
            }
        });
        if (!CollectionUtils.isEmpty(exceList)) {
            exceBuffer.append(dictionaryItem.getSensitiveRemark()).append(":")
                    .append(exceList.stream().collect(Collectors.joining(","))).append(";");
        }
        if (!CollectionUtils.isEmpty(warnList)) {
            warnBuffer.append(dictionaryItem.getSensitiveRemark()).append(":")
                    .append(warnList.stream().collect(Collectors.joining(","))).append(";");
        }
    }










    private void checkLegalPerson(Long tenantId, String ticketCode,JSONObject entityJson, Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        // Compares the invoice purchaser with legal-person master data, gated by
        // ticket_is_check_legalperson and the item's checkLegal flag. A missing tax number, or one
        // with no org record, falls through to the tax-number-not-found text routed by legalLevel;
        // a name mismatch is always a warning.
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_check_legalperson", Boolean.class, false);
        if (!isSupport) {
            return;
        }
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketCode;
        if (entityJson.containsKey("invoice_type") && entityJson.get("invoice_type") != null) {
            newTicketCode = ticketCode + "_" + entityJson.get("invoice_type").toString();
        }
        if (null != dictionaryMap && dictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckLegal()) {
                return;
            }
            String taxNum = "";
            if (entityJson.get("purchaser_tax_no0") != null) {
                taxNum = entityJson.get("purchaser_tax_no0").toString();
            }
            String taxNumName = "";
            if (entityJson.get("purchaser_name0") != null) {
                taxNumName = entityJson.get("purchaser_name0").toString();
            }
            try {
                if (ValidatorUtil.isNotEmpty(taxNum)) {
                    // This one fixed tax number is not looked up: the purchaser name must equal
                    // one of the two listed names after full-width parentheses become ASCII ones,
                    // otherwise a mismatch warning is added.
                    if ("91000000000000000X".equals(taxNum)) {
                        String finalTaxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                        boolean flag = Arrays.asList("示范软件服务社", "样本（某市）网络工作室").stream().map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")")).anyMatch(companyName -> (companyName.equals(finalTaxNumName)));
                        if (!flag) {
                            warnBuffer.append("购方名称与维护的购方信息不一致，请核实;");
                        }
                        return;
                    }
                    // 查询法人主数据
                    Map<String, String> params = new HashMap<>();
                    params.put("tenantId", String.valueOf(tenantId));
                    params.put("taxNum", taxNum);
                    // The first org returned for the tax number is used. Names are compared
                    // ignoring case after normalizing parentheses. Example: Co（A） on the invoice
                    // equals co(a) in the master data.
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        JSONObject org = orgs.getJSONObject(0);
                        String companyName = org.getString("companyName");
                        // 法人主数据名称
                        companyName = companyName.replaceAll("（", "(").replaceAll("）", ")");
                        taxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                        if (!companyName.equalsIgnoreCase(taxNumName)) {
                            warnBuffer.append("购方名称与维护的购方信息不一致，请核实;");
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // Lookup failures are logged and reported according to legalLevel; the return
                // keeps them from also producing the not-found text.
                logger.error("法人主数据检测异常", e);
                if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())) {
                    exceBuffer.append("法人主数据检测异常;");
                } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())) {
                    warnBuffer.append("法人主数据检测异常;");;
                }
                return;
            }
            if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())) {
                exceBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
            } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())) {
                warnBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
            }
        }
    }

    /**
     * 检验台账主数据中字段与其他数据相同
     *
     * @param ticketList     主数据列表
     * @param billMap        台账数据
     * @param firstField     台账主数据字段名
     * @param secondField    其他字段名
     * @return 是否通过检测
     */
    private boolean checkOperatorEq(List<Map<String, Object>> ticketList, Map<String, Object> billMap, String firstField, String secondField) {
        // An empty ticket list passes. A bill or ticket map missing its field fails at once;
        // unequal values fail but the loop continues. equals is type-sensitive, so Integer 1 and
        // Long 1 count as different.
        boolean checkResult = true;
        for (Map<String, Object> ticketMap : ticketList) {
            if (billMap.containsKey(firstField) && ticketMap.containsKey(secondField)) {
                if (!billMap.get(firstField).equals(ticketMap.get(secondField))) {
                    checkResult = false;
                }
            } else {
                checkResult = false;
                break;
            }
        }
        return checkResult;
    }

    /**
     * 检验台账主数据中字段总和等于其他数据
     *
     * @param ticketList     主数据列表
     * @param billMap        台账数据
     * @param firstField     台账主数据字段名
     * @param secondField    其他字段名
     * @return 是否通过检测
     */
    private boolean checkOperatorSum(List<Map<String, Object>> ticketList, Map<String, Object> billMap, String firstField, String secondField) {
        boolean checkResult = true;
        // Sums secondField over the tickets and compares it with firstField on the bill using
        // compareTo, so scale is ignored: 100.00 equals 60 plus 40.0. Empty ticket values add
        // nothing, an empty list sums to zero, and an empty bill value returns false.
        BigDecimal sumField = BigDecimal.ZERO;
        for (Map<String, Object> ticketMap : ticketList) {
            if (billMap.containsKey(firstField) && ticketMap.containsKey(secondField)) {
                if (ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(secondField)))) {
                    checkResult = false;
                    break;
                }
                if (ValidatorUtil.isNotEmpty(StringHelp.safeToString(ticketMap.get(secondField)))) {
                    sumField = sumField.add(new BigDecimal(String.valueOf(ticketMap.get(secondField))));
                }
            } else {
                checkResult = false;
                break;
            }
        }

        if (ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(firstField)))) {
            return false;
        }

        BigDecimal billField = new BigDecimal(String.valueOf(billMap.get(firstField)));
        if (billField.compareTo(sumField) != 0) {
            checkResult = false;
        }
        return checkResult;
    }

    @Override
    public void resetLevel(String batchNo, Long createUserId) {
        // Works on the user's batch images that have no bill relation. Nothing is changed until
        // each image has finished recognition; billCode null lets the first BILL image determine
        // the bill.
        List<ImageEntity> imageEntities = imageService.selectNoRelImageByBatchNoCreateUserId(createUserId, batchNo);
        if (imageEntities.stream().anyMatch(image -> (!RecStatusEnum.FINISH_REC.getCode().equals(image.getRecStatus())))) {
            logger.info("批次未完全识别，取消层级计算。批次：【{}】,用户id: 【{}】", batchNo, createUserId);
            return;
        }
        logger.info("重算层级数据：批次：【{}】,{}条", batchNo, imageEntities.size());
        resetLevel(imageEntities, null);
    }

    @Override
    public void resetLevel(Long tenantId, String billCode) {
        // Same gate over the bill's images; the given bill code receives any images met before the
        // first BILL image.
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        if (imageEntities.stream().anyMatch(image -> (!RecStatusEnum.FINISH_REC.getCode().equals(image.getRecStatus())))) {
            logger.info("单据未完全识别，取消层级计算。单据号：" + billCode);
            return;
        }
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条", tenantId, billCode, imageEntities.size());
        resetLevel(imageEntities, billCode);
    }

    @Override
    public void resetLevel(List<ImageEntity> imageEntities, String billCode) {
        // Walks the images in list order, each BILL image starting a group whose members get
        // billImageId and ticketImageId levels and are auto-hooked to that image's bill. Example:
        // B1, T1, A1, T2, B2, T3 stores (B1,0) (0,T1) (0,T1) (0,T2) (B2,0) (0,T3); at B2 the ids
        // B1 to T2 are hooked to B1's bill, and at the end B2 and T3 go to B2's bill.
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // 台账属性默认为公有
        Long billImageId = 0L;
        // Defaults before the first BILL image: no bill or ticket image, and isPublic 1 for
        // hooking.
        Long ticketImageId = 0L;
        Integer isPublic = 1;

        Long tenantId = imageEntities.get(0).getTenantId();
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL:
                    // 上一台账单号挂接影像
                    if (ValidatorUtil.isNotEmpty(billCode)) {
                        // Closes the previous group. Images before the first BILL image are hooked
                        // to the bill code passed in; with none passed they are dropped by the
                        // clear below.
                        if (!imageIds.isEmpty()) {
                            autoHookImages(tenantId, billCode, imageIds, isPublic);
                        }
                    }
                    imageIds.clear();
                    // 查询当前的单据号
                    BaseBillEntity billEntity = baseBillService.selectBillDataByImageId(entity.getId());
                    // A BILL image without a bill row sets billCode to null, so its group is not
                    // hooked.
                    billCode = billEntity != null ? billEntity.getBillCode() : null;
                    // 台账属性 默认公共
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                case TICKET:
                case MANY:
                    // 维护当前的 票据图片id
                    billImageId = 0L;
                    // TICKET and MANY both start a ticket sub-group; the following attachments
                    // point to this image.
                    ticketImageId = entity.getId();
                    break;
                case ATTACHMENT:
                    // Attachments keep the current levels, so one directly after a BILL image is
                    // stored as (bill image, 0). The attachment-to-ticket-image mapping feeds
                    // updateSalesListTicketImageId.
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            // Only changed levels are written; a null stored level counts as changed.
            boolean updateFlag = !billImageId.equals(entity.getBillImageId()) || !ticketImageId.equals(entity.getTicketImageId());
            if (updateFlag) {
                // 如果 台账Id或者 票据图片ID 与已经维护的层级数据不同，则更新层级数据
                imageService.updateImageLevel(entity.getId(),entity.getImageType(), billImageId,ticketImageId);
                // A relinked attachment takes the org id of its ticket image's ticket, or else of
                // the bill.
                if (ImageTypeEnum.ATTACHMENT.getCode().equals(entity.getImageType())) {
                    setAnnexOrgId(tenantId, billCode, ticketImageId, new JSONObject(), entity.getId());
                }
            }
            imageIds.add(entity.getId());
        }
        // 台账单号挂接影像
        if (ValidatorUtil.isNotEmpty(billCode)) {
            if (!imageIds.isEmpty()) {
                autoHookImages(tenantId, billCode, imageIds, isPublic);
            }
        }

        // 更新 销货清单 的层级数据 ： 更新票据图片ID
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }

    @Override
    public boolean backBillInfoAndLog(List<String> billCodes, Integer backType, Integer backReason, String backRemark, Long createUser, String userName, Long tenantId) {
        // Log rows are written only if backBillInfo updated at least one bill. Per bill: one
        // bill-level log with the given reason and remark when the bill exists, then one per image
        // already in BACK status carrying that image's own return reason and remark.
        if (baseBillService.backBillInfo(tenantId, billCodes, backType, backReason, backRemark, userName) > 0) {
            billCodes.stream().forEach(billCode -> {
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if (ValidatorUtil.isNotEmpty(baseBillEntity)) {
                    //添加退单日志表记录
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId, billCode, null,
                            backType, backReason, backRemark, createUser, userName, false));
                }
                List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
                if (!CollectionUtils.isEmpty(imageEntities)) {
                    List<ImageEntity> returnImageList = imageEntities.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(returnImageList)) {
                        returnImageList.forEach(r -> {
                            //添加退单日志表记录
                            imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId, "", r.getId(),
                                    backType, r.getReturnReason(), r.getReturnRemark(), createUser, userName, false));
                        });
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void updateManyExceWarnData(Long imageID) {
        // Summarizes the tickets of a multi-ticket image into its ticketMany record. Example:
        // ticketMany plus t1 (exception YES, text a;) and t2 (warning YES, text b;) give 1
        // exception ticket, 1 warning ticket, texts a; and b; and 2 tickets. Texts are collected
        // even from tickets whose status is NO.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if (CollectionUtils.isEmpty(entityList) || !(entityList.size() > 0)) {
            return;
        }
        Long manyId = 0L;
        Integer exceNum = 0;
        Integer warnNum = 0;
        Integer imageNum = 0;
        StringBuffer exceBuffer = new StringBuffer();
        StringBuffer warnBuffer = new StringBuffer();
        for (TicketEntity r : entityList) {
            if ("ticketMany".equals(r.getTicketCode())) {
                //1 查询得到多票连续识别ID
                Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(),r.getId());
                if (null != entityMap) {
                    manyId = Long.valueOf(entityMap.get("id").toString());
                }
                continue;
            }
            //2 统计异常票据数及异常信息
            if (YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())) {
                exceNum++;
            }
            if (!StringHelp.safeIsEmpty(r.getExceptionInfo())) {
                exceBuffer.append(r.getExceptionInfo());
            }
            //3 统计警告票据数及警告信息
            if (YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())) {
                warnNum++;
            }
            if (!StringHelp.safeIsEmpty(r.getWarningInfo())) {
                warnBuffer.append(r.getWarningInfo());
            }
            imageNum++;
        }
        // Nothing is written when no ticketMany child record was found.
        if (manyId > 0) {
            ticketService.updateTicketByParam(manyId, "ticketMany",
                    ticketService.setTicketManyEntity(exceNum,warnNum,exceBuffer,warnBuffer,imageNum));
        }
    }

    @Override
    public void updateImageExceWarnData(Long tenantId, Long imageID) {
        // Derives the image's exception status from its non-ticketMany tickets. Related texts (rel
        // fields) only influence the status; only the tickets' own texts are written to the image.
        // Example: only a related warning gives WARNING with empty texts; an exception plus any
        // warning gives ERROR_AND_WARNING.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        StringBuffer exceBuff = new StringBuffer();
        StringBuffer warnBuff = new StringBuffer();
        StringBuffer relExceBuff = new StringBuffer();
        StringBuffer relwarnBuff = new StringBuffer();
        //1 遍历业务票据更新影像的异常状态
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

        Integer status = ImageExceptionStatusEnum.NO.getCode();
        if (ValidatorUtil.isNotEmpty(exceBuff.toString() + relExceBuff.toString())) {
            status = ImageExceptionStatusEnum.ERROR.getCode();
        }
        if (ValidatorUtil.isNotEmpty(warnBuff.toString() + relwarnBuff.toString())) {
            if (ImageExceptionStatusEnum.ERROR.getCode().equals(status)) {
                status = ImageExceptionStatusEnum.ERROR_AND_WARNING.getCode();
            } else {
                status = ImageExceptionStatusEnum.WARNING.getCode();
            }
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
        // Order matters: UN_HOOK recomputation runs while the tickets still carry the old bill
        // code, so that bill is recalculated; only afterwards are the ticket bill codes cleared
        // and a bill recalculation queued.
        boolean flag = imageService.unhookImages(tenantId, billCode, imageIds);
        if (flag) {
            // 取消重复复用的票据
            this.checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.UN_HOOK, billCode);
            // 更新票据信息
            ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, null);

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "影像脱挂重算单据");
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap);
        }
        return flag;
    }

    @Override
    public void checkDeleteImage(Long tenantId, List<Long> imageIds) {
        // Deletes only images without tickets. Example: ids 1, 2 and 3 with a ticket on image 2
        // delete images 1 and 3; image 2 and its ticket stay.
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);

        if (CollectionUtils.isEmpty(entityList)) {
            imageService.deleteImages(tenantId, imageIds);
        } else {
            List<Long> tempIdList = imageIds.stream().filter(r -> !entityList.stream().anyMatch(i -> i.getImageId().equals(r))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(tempIdList)) {
                imageService.deleteImages(tenantId, tempIdList);
            }
        }
    }









    @Override
    public void checkTicketReuse(Long tenantId, List<Long> ticketIds) {
        //查看配置,是否支持复用
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_support_reuse", Boolean.class, Boolean.valueOf(false));
        // Does nothing unless the tenant enables ticket_is_support_reuse.
        if(!isSupport){
            return;
        }

        // paramMap is created once and reused for each ticket and both branches below, so keys set
        // for one group stay in it for later writes.
        Map<String, Object> paramMap = Maps.newHashMap();

        //查询发票子表，判断哪些发票需要进行处理
        List<TicketEntity> ticketList = ticketService.selectBaseTicket(tenantId, ticketIds);
        if (CollectionUtils.isEmpty(ticketList)) {
            return;
        }
        //查看重复字段配置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList
                .stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));

        ticketList.forEach(item -> {
            //根据origin_ticket_code获取主表数据
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());
            // Only ticket codes with a ticket_repeat_field item are checked; the item value lists
            // the fields that define a match.
            if (null != ticketMap && dictionaryMap.containsKey(item.getTicketCode())) {
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                //查询重复关联的发票信息
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(),
                        tenantId,
                        ticketMap,
                        configField,
                        false);
                if (CollectionUtils.isEmpty(itemList)) {
                    return;
                }
                List<Map<String, Object>> hookedList = Lists.newArrayList();
                List<Map<String, Object>> unReuseList = Lists.newArrayList();
                List<Map<String, Object>> reuseList = Lists.newArrayList();
                // Matches are split three ways: rows already tagged as reused, hooked rows and the
                // rest. A row that is both reused and hooked counts as reused.
                itemList.forEach(r -> {
                    //原本已经打了复用标签,必须保留
                    if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())){
                        reuseList.add(r);
                    }else if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_hooked").toString())){
                        //已关联的单证
                        hookedList.add(r);
                    }else{
                        unReuseList.add(r);
                    }
                });

                //已有复用标签时,至少两份才保留复用
                if(!CollectionUtils.isEmpty(reuseList)){
                    // A reuse group needs at least two members. Example: two reused rows plus one
                    // hooked row are all retagged under a fresh UUID; a single reused row loses
                    // its tag instead.
                    if(reuseList.size()>=2){
                        //已经复用的两份也是必须的
                        reuseList.addAll(hookedList);
                    }else {
                        //否则全部转到unReuse
                        unReuseList.addAll(reuseList);
                        reuseList.clear();
                    }
                }else{
                    //没有复用时,处理已关联且重复的单证
                    List<String> billCodes = hookedList.stream()
                            .filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()))
                            .map(r -> r.get("bill_code").toString())
                            .distinct()
                            .collect(Collectors.toList());
                    // Without existing reuse, hooked duplicates become reused only if one of their
                    // bills is locked or submitted; otherwise hooked rows are left as they are.
                    if(!CollectionUtils.isEmpty(billCodes)){
                        //如果存在锁定/已提交,那么全部为可复用
                        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId,
                                billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                        if (lookCount > 0) {
                            reuseList.addAll(hookedList);
                        }
                    }
                }
                if(!CollectionUtils.isEmpty(reuseList)){
                    //挂上标签
                    String uuId =  UUID.randomUUID().toString();
                    // Reuse clears the repeat flag and tag; each updated row gets a reuse row and
                    // loses its repeat relation row.
                    paramMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                    paramMap.put("reuse_tag", uuId);
                    paramMap.put("is_repeat", YesOrNoEnum.NO.getCode());
                    paramMap.put("repeat_tag", "");
                    reuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if(updateCount>0){
                            //发票发起复用，剪开关联关系,配置表关联关系
                            BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, ticketCode,
                                    uuId, tenantId,
                                    r.get("bill_code").toString(), r.get("create_user_name").toString());
                            billTicketReuseService.insertBillTicketReuse(entity);
                            billTicketRelationService.deleteBillTicketRelation(subId, ticketCode);
                        }
                    });
                }
                //去除标签
                if(!CollectionUtils.isEmpty(unReuseList)){
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", "");
                    // Only the rows in unReuseList are cleared here; rows tagged as reused just
                    // above keep their tag. paramMap still
                    // carries is_repeat and repeat_tag from the reuse branch when that branch ran,
                    // so those fields are written again.
                    unReuseList.forEach(r ->{
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if(updateCount>0){
                            //将复用关联关系剪开
                            billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        }
                    });
                }
                return;
            }
        });
    }

    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String billCode) {
        //根据imageIds查询发票
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId,
                imageIds);
        // With no tickets there is nothing to re-tag, but the bill, if given, is still
        // recalculated.
        if(CollectionUtils.isEmpty(ticketEntityList)){
            //为空时认为识别失败了
            if(ValidatorUtil.isNotEmpty(billCode)){
                updateRecogBillInfo(tenantId, billCode);
            }
            return;
        }
       handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum);
    }

    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String billCode) {
        //根据发票ticketId查询发票详情
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, Arrays.asList(ticketId));
        // Same as the image-id variant for one ticket id; an empty bill code skips the bill
        // recalculation.
        if(CollectionUtils.isEmpty(ticketEntityList)){
            //为空时认为识别失败了
            if(!StringHelp.safeIsEmpty(billCode)){
                updateRecogBillInfo(tenantId, billCode);
            }
            return;
        }
        handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum);
    }

    private void handleTicketRepeatAndReuse(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum){
        //根据发票获取主信息
        //获取需要去判定的字段配置(每个配置项，都代表一个发票类型中需要去验证重复的字段)
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        // ticket_repeat_field items decide which ticket codes take part in repeat checks;
        // duplicate item codes keep the first.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList
                .stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) ->k1));
        //是否开启复用
        configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class,
                Boolean.valueOf(false)).booleanValue();
        //根据发票类型获取子发票表信息
       ticketEntityList.stream().map(item -> {
           // map with collect serves as a loop and the returned start times are discarded. For
           // each ticket the child row is loaded by parent id; a ticket without one is skipped.
           long start = System.currentTimeMillis();
           Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());

           //原票据子表是空的,认为是异常单证
           if (null == ticketMap) {
               return start;
           }


           Long ticketId = Long.valueOf(ticketMap.get("id").toString());
           //不需要做重复/复用验证
           if (!dictionaryMap.containsKey(item.getTicketCode()) && operateEnum != OperateEnum.DELETE) {
               // Codes without repeat configuration are just recomputed: ticket fields, then the
               // image when the ticket row changed, then the bill. DELETE skips this so it reaches
               // the DELETE branch even for unconfigured codes.
               JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
               Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
               if(count>0){
                   //对业务单异常字段进行计算
                   updateImageExceWarnData(tenantId, item.getImageId());
               }
               //重新计算单据相关数据
               if(ValidatorUtil.isNotEmpty(item.getBillCode())){
                   updateRecogBillInfo(tenantId, item.getBillCode());
               }
               return start ;
           }
           //获取重复字段数据
           ConfigDictionaryItem configDictionaryItem = dictionaryMap.get(item.getTicketCode());
           String configField = "";
           if(configDictionaryItem != null){
               configField = configDictionaryItem.getItemValue();
           }

           //查询重复关联的发票信息
           List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(),
                   tenantId,
                   ticketMap,
                   configField,
                   false);

           // No matching tickets means no group to maintain, so the same recompute runs. DELETE
           // with no matches reaches unHookDeleteRepeatAndReuse, which finds no tag and returns.
           if (CollectionUtils.isEmpty(itemList) &&
           operateEnum != OperateEnum.DELETE) {
               JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
               Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
               if(count>0){
                   //对业务单异常字段进行计算
                   updateImageExceWarnData(tenantId, item.getImageId());
               }
               //重新计算单据相关数据
               if(ValidatorUtil.isNotEmpty(item.getBillCode())){
                   updateRecogBillInfo(tenantId, item.getBillCode());
               }
               return start ;
           }

           //执行打"重复"标签
           switch (operateEnum) {
               // INSERT joins or forms a repeat group; HOOK and UN_HOOK leave tags alone and only
               // recompute, since the repeat texts compare bill codes; DELETE shrinks or dissolves
               // the group.
               case INSERT:
                   try{
                       logger.info("新增算重复逻辑:{}", ticketEntityList.get(0).getId());
                   }catch (Exception ex){

                   }
                   insertOperateTicketRepeat(itemList, tenantId, ticketId, item.getTicketCode());
                   break;
               case HOOK:
               case UN_HOOK:
                   //关联和取关,重新计算发票字段
                   JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
                   Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
                   if(count>0){
                       //对业务单异常字段进行计算
                       updateImageExceWarnData(tenantId, item.getImageId());
                   }
                   //重新计算单据相关数据
                   if(ValidatorUtil.isNotEmpty(item.getBillCode())){
                       updateRecogBillInfo(tenantId, item.getBillCode());
                   }
                   break;
               case DELETE:
                   unHookDeleteRepeatAndReuse(itemList, ticketId, item.getTicketCode(), operateEnum);
                   break;
               default:
                   break;
           }
           return start;
       }).collect(Collectors.toList());
    }

    @Override
    public Tuple2<String, String> generateSerialNumber(Long tenantId, Long billId, Integer[] exceWarnNum) {
        // Returns a pair of serial and message; an empty serial means failure and the message says
        // why. A bill that already has a serial keeps it but is still locked and gets its
        // purchaser data and counts refreshed.
        StringBuilder number = new StringBuilder();

        BaseBillEntity baseBillEntity = baseBillService.selectBillDataByBillId(billId);
        if(null==baseBillEntity){
            return new Tuple2("", "未查询到该单据");
        }
        String companyNo = "";
        String purchaserName = "";
        Long orgId = 0L;
        String billCode = baseBillEntity.getBillCode();
        //主票据子表
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);

        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return new Tuple2("", "未查询到该单据下的单证");
        }
        //取第一张增票、形式发票或普通发票
        TicketEntity ticketEntity = new TicketEntity();
        // The first invoice, form invoice or other invoice ticket decides the prefix; if none
        // exists the default TicketEntity has no code and the check below fails.
        for(TicketEntity entity : ticketEntityList){
            if("ticketInvoice".equals(entity.getTicketCode())
                    ||"ticketForm".equals(entity.getTicketCode())
                    ||"ticketOther".equals(entity.getTicketCode())){
                ticketEntity = entity;
                break;
            }
        }
        if (!("ticketInvoice".equals(ticketEntity.getTicketCode())
                ||"ticketForm".equals(ticketEntity.getTicketCode())
                ||"ticketOther".equals(ticketEntity.getTicketCode()))) {
            return new Tuple2("", "单据下存在非增票、形式发票或普通发票无法生成流水号,不可提交");
        }
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketEntity.getId());

        //判断是否存在公司编码、公司名称，根据主票据子表信息查询关系表
        if (ValidatorUtil.isNotEmpty(baseBillEntity.getPurchaserNo())) {
            // Purchaser data on the bill is used as is; otherwise the company is looked up by the
            // chosen ticket's purchaser tax number and must yield a company number.
            companyNo = baseBillEntity.getPurchaserNo();
            purchaserName = baseBillEntity.getPurchaserName();
            orgId = baseBillEntity.getOrgId();
        }else {
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, String.valueOf(map.get("purchaser_tax_no0")));
            if (ValidatorUtil.isEmpty(companyInfo)) {
                return new Tuple2("", "购销方关系不存在，暂未生成流水号");
            }
            if (ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                companyNo = companyInfo.getString("companyNo");
            }
            if(ValidatorUtil.isNotEmpty(companyInfo.getString("companyName"))){
                purchaserName = companyInfo.getString("companyName");
            }
            if (ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))) {
                orgId = companyInfo.getLong("orgId");
            }
            if (ValidatorUtil.isEmpty(companyNo)) {
                return new Tuple2("", "购销方关系不存在，暂未生成流水号");
            }
        }

        //业务单类型：采购单、银行对账单生成流水号
        String prefix = "";
        String YMD = DateHelp.getYMD(new Date());
        // Prefixes: purchase bills use INA for the special invoice types, INB for the ordinary
        // ones, INC for form invoices and IND for other invoices; bank bills accept only
        // ticketInvoice with invoice_type s and use IBK; any other bill type gets no serial.
        if("purchaseBill".equals(baseBillEntity.getBillTypeCode())){
            //采购单规则
            //专票―INA,普票―INB
            if("ticketInvoice".equals(ticketEntity.getTicketCode())){
                if(InvoiceTypeEnum.S_INVOICE.getCode().equals(map.get("invoice_type"))
                        || InvoiceTypeEnum.SE_INVOICE.getCode().equals(map.get("invoice_type"))){
                    prefix = "INA";
                }else if(InvoiceTypeEnum.C_INVOICE.getCode().equals(map.get("invoice_type"))
                        || InvoiceTypeEnum.CE_INVOICE.getCode().equals(map.get("invoice_type"))
                        || InvoiceTypeEnum.CJ_INVOICE.getCode().equals(map.get("invoice_type"))){
                    prefix = "INB";
                }else{
                    return new Tuple2("", "单据下存在非专普票无法生成流水号,不可提交");
                }
            }else if("ticketForm".equals(ticketEntity.getTicketCode())){
                prefix = "INC";
            }else if("ticketOther".equals(ticketEntity.getTicketCode())){
                prefix = "IND";
            }else {
                return new Tuple2("", "单据下存在非增票、形式发票或普通发票,无法生成流水号,不可提交");
            }
        }else if("bankBill".equals(baseBillEntity.getBillTypeCode())){
            //银行对账单规则: 仅专票(s)―IBK
            if(!"ticketInvoice".equals(ticketEntity.getTicketCode())){
                return new Tuple2("", "单据下存在非增票无法生成流水号，不可提交");
            }
            if(!"s".equals(map.get("invoice_type"))){
                return new Tuple2("", "单据下存在非专票无法生成流水号，不可提交");
            }
            prefix = "IBK";
        }else {
            //其他单据无流水号
            return new Tuple2("", "非采购类、银行类单据不生成流水号");
        }
        // Layout: prefix, DateHelp.getYMD of today, six characters from getRandomCode, then the
        // company number, so two serials from the same day, prefix and company differ only in the
        // random part.
        number.append(prefix).append(YMD).append(StringHelp.getRandomCode(6));

        //公司编码，调用关系获取
        number.append(companyNo);

        //更新单据表-单据状态改为：已锁定、单据流水号、业务公司
        JSONObject updateJson = new JSONObject();
        // The bill is locked once; an already locked bill keeps its bill_data_time.
        if(ValidatorUtil.isNotEmpty(baseBillEntity.getBillDataStatus())){
            if (!BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus())) {
                updateJson.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
                updateJson.put("bill_data_time", System.currentTimeMillis());
            }
        }
        String serialNumber = baseBillEntity.getSerialNumber();
        // A stored serial is not replaced; the returned serial is the stored one, while the log
        // line below prints the freshly built number.
        if(ValidatorUtil.isEmpty(serialNumber)){
            updateJson.put("serial_number", number.toString());
            serialNumber = number.toString();
        }
        updateJson.put("purchaser_no", companyNo);
        updateJson.put("purchaser_name", ValidatorUtil.isEmpty(purchaserName)?"":purchaserName);
        updateJson.put("org_id", orgId);

        //重新赋值预警与异常警告信息
        recheckBillExceWarnNum(baseBillEntity, updateJson);

        // recheckBillExceWarnNum has added the bill-level check fields and counts to the same
        // update. An update count of 0 reports failure even though a serial was built.
        Integer updateCount = baseBillService.updateByBillIdSelective(billId, updateJson);

        logger.info("业务单:{},生成流水号:{}", billCode, number.toString());
        if(Integer.valueOf(0).equals(updateCount)) {
            return new Tuple2("", "生成流水号失败!!!");
        }
        return new Tuple2(serialNumber, "生成流水号成功!!!");
    }


    /**
     * 新增发票时算重复
     * @param itemList
     * @param tenantId
     */
    private void insertOperateTicketRepeat(List<Map<String, Object>> itemList,
                                           Long tenantId,
                                           Long ticketId,
                                           String ticketCode){

        // More than one row means other tickets match: the new ticket joins the group by taking
        // the repeat_tag of the first tagged row, or a fresh UUID starts a group, and
        // setTicketInfo tags each row and rewrites its relation row. A single row is handled by
        // onlyItemhookRepeatAndReuse, which clears tags and shrinks former groups. The final
        // filter picks the current ticket out by id, so only it is recomputed here.
        JSONObject update = new JSONObject();
        String tempTag = UUID.randomUUID().toString();
        if (itemList.size() > 1) {
            //重新设置标签
            List<String> repeatList = itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(
                            r.get("is_repeat").toString()) && null!=r.get("repeat_tag"))
                    .map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(repeatList)){
                tempTag = repeatList.get(0);
            }
            setTicketInfo(false, itemList, tenantId, tempTag);
        }else{
            onlyItemhookRepeatAndReuse(update, itemList.get(0), ticketId, ticketCode);
        }

        //发送当前发票的异常预警
        sendTicketExceptionAndWarn(itemList.stream().filter(map ->
                        ticketId.toString().equals(String.valueOf(map.get("id"))))
                .collect(Collectors.toList()), null);

    }

    private void hookRepeatAndReuse(List<Map<String, Object>> itemList,
                                    boolean isSupportReuse,
                                    Long tenantId,
                                    Long ticketId,
                                    String ticketCode,
                                    String billCode,
                                    String userName){
    }








    /**
     * 发送单证异常和清理警告信息
     * @param itemList
     * @param nowScanCreateTime
     */
    private void sendTicketExceptionAndWarn(List<Map<String, Object>> itemList, Date nowScanCreateTime) {
        // Recomputes each listed ticket from a freshly loaded row, then its image when the ticket
        // row changed, then its bill. With nowScanCreateTime set, tickets created before it are
        // skipped, so only those at or after that time are recomputed.
        itemList.stream().map(ticketMap -> {
            long start = System.currentTimeMillis();
            Long tenantId = Long.valueOf(ticketMap.get("tenant_id").toString());
            Map<String, Object> objectMap = ticketService.selectByTicketCode(StringHelp.safeToString(ticketMap.get("ticket_code")), Long.valueOf(ticketMap.get("id").toString()));
            if (ValidatorUtil.isEmpty(objectMap)) {
                return start;
            }
            if(ValidatorUtil.isNotEmpty(nowScanCreateTime)){
                Date date = new Date(Long.valueOf(StringHelp.safeToString((String) objectMap.get("create_time"))));
                if (date.before(nowScanCreateTime)){
                    return start;
                }
            }
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(objectMap));
            Integer count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
            if (count > 0 && ValidatorUtil.isNotEmpty(ticketMap.get("image_id"))) {
                updateImageExceWarnData(tenantId, Long.valueOf(ticketMap.get("image_id").toString()));
            }
            if (ValidatorUtil.isNotEmpty(ticketMap.get("bill_code"))) {
                updateRecogBillInfo(tenantId, StringHelp.safeToString(ticketMap.get("bill_code")));
            }
            return start;
        }).collect(Collectors.toList());
    }

    /**
     * 处理更新ticket表信息逻辑
     *
     * @param isReuse
     * @param itemList
     * @param tenantId
     * @param uuId
     */
    private void setTicketInfo(boolean isReuse, List<Map<String, Object>> itemList, Long tenantId, String uuId) {
        // Marks each row as repeat, or reuse, under uuId and clears the other flag. Per row the
        // ticket update happens first, then a redis lock keyed checkTicketRepeat:<id> guards the
        // rewrite of its relation and reuse rows. If the lock call throws, the row instead gets
        // is_exception and a repeat-calculation error note, appended only when not already
        // present.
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
            String lockKey ="checkTicketRepeat:"+subId;
            String  subtTicketCode = r.get("ticket_code").toString();
            Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
            boolean getLock = true;
            try{
                getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30000, 3, 2000L);
            }catch (Exception e)
            {
                logger.error("redis获取锁失败:"+lockKey,e);
                update.put("is_exception",1);
                String exceptionInfo = StringHelp.safeToString(r.get("exception_info"));
                if(!exceptionInfo.contains("计算重复异常;"))
                {
                    exceptionInfo = exceptionInfo+"计算重复异常;";
                }
                update.put("exception_info",exceptionInfo);
                ticketService.updateTicketByParam(subId, subtTicketCode, update);
                return;
            }
            try {
                // Relation rows are rewritten only when the ticket update hit a row and the lock
                // was obtained. Existing reuse and relation rows are deleted before inserting, so
                // re-tagging does not leave a ticket in two groups.
                if (updateCount > 0 && getLock) {//真正启用重复、复用标志保存关联关系
                    if (isReuse) {
                        //先删除,防止重复插入
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, subtTicketCode, uuId, tenantId, r.get("bill_code").toString(), r.get("create_user_name").toString());
                        billTicketReuseService.insertBillTicketReuse(entity);
                    } else {
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        Date scanCreateTime = null;
                        try {
                            // create_time becomes the relation's scan time; an unparsable value
                            // falls back to Date(0), which sorts before any real scan.
                            scanCreateTime = new Date(Long.parseLong(String.valueOf(r.get("create_time"))));
                        } catch (NumberFormatException e) {
                            scanCreateTime = new Date(0);
                        }
                        BillTicketRelationEntity entity = billTicketRelationService.setBillTicketRelationEntity(subId, subtTicketCode, uuId, tenantId,  StringHelp.safeToString(r.get("bill_code")), StringHelp.safeToString(r.get("create_user_name")), scanCreateTime, StringHelp.safeToString(r.get("batch_no")));
                        billTicketRelationService.insertBillTicketRelation(entity);
                    }
                }
            }finally {
                try {
                    // The lock is released even when the rewrite fails; release errors are only
                    // logged.
                    redisUtils.releaseDistributedLock(lockKey, lockKey);
                }catch (Exception e)
                {
                    logger.error("redis释放锁失败:"+lockKey,e);
                }
            }
        });
    }
    /**
     * 单证仅保存勾挂后，处理重复、复用信息
     *
     * @param update
     * @param itemMap
     * @param ticketId
     * @param ticketCode
     */
    private void onlyItemhookRepeatAndReuse(Map<String, Object> update, Map<String, Object> itemMap, Long ticketId, String ticketCode) {
        // Clears all tags on the given ticket and shrinks its former groups. A repeat group with
        // more than two relation rows loses only this ticket; with two or fewer each member is
        // cleared, since one remaining ticket cannot repeat anything. Former members are then
        // queued for recalculation. Example: a three-ticket group keeps two tagged tickets; a
        // two-ticket group is dissolved.
        update.put("is_repeat", YesOrNoEnum.NO.getCode());
        update.put("repeat_tag", "");
        update.put("is_reuse", YesOrNoEnum.NO.getCode());
        update.put("reuse_tag", "");
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_repeat")) && itemMap.get("repeat_tag") != null) {
            String repeatTag = itemMap.get("repeat_tag").toString();
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                String source = "编辑单证保存后重算单证重复";
                if (relationEntityList.size() > 2) {
                    Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
                    if (updateCount > 0) {
                        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                        relationEntityList.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
                    }
                } else {
                    relationEntityList.forEach(r -> {
                        Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), update);
                        if (updateCount > 0) {
                            billTicketRelationService.deleteBillTicketRelation(r.getTicketId(), r.getTicketCode());
                        }
                    });
                    relationEntityList.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
                }
            }
        }
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_reuse")) && itemMap.get("reuse_tag") != null) {
            String reuseTag = itemMap.get("reuse_tag").toString();
            String source = "编辑单证保存后重算单证复用";
            deleteReuseData(ticketId, update, ticketCode, reuseTag, source);
        }
    }
    /**
     * 删除复用表数据
     *
     * @param ticketId   单证ID
     * @param paramMap   更新的条件
     * @param ticketCode 单证号码
     * @param reuseTag   复用标识UUID
     * @param source     来源
     */
    @Override
    public void deleteReuseData(Long ticketId, Map<String, Object> paramMap, String ticketCode, String reuseTag, String source) {
        // Same shrink rule for reuse groups: more than two rows remove just this ticket, otherwise
        // each member is cleared. In the shrink case the members are queued only if this ticket's
        // update hit a row; in the dissolve case they are queued regardless.
        List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
        if (!CollectionUtils.isEmpty(reuseEntities)) {
            if (reuseEntities.size() > 2) {
                Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, paramMap);
                if (updateCount > 0) {
                    billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                    reuseEntities.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
                }
            } else {
                reuseEntities.forEach(r -> {
                    Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), paramMap);
                    if (updateCount > 0) {
                        billTicketReuseService.deleteBillTicketReuse(r.getTicketId(), r.getTicketCode());
                    }
                });
                reuseEntities.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
            }
        }
    }
    /**
     * 单证未勾挂或者单证删除后，处理重复、复用信息
     *
     * @param itemList
     * @param ticketId
     * @param ticketCode
     * @param operateEnum
     */
    private void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode, OperateEnum operateEnum) {
        // The group tag comes from the first matching row that has one; without a tag nothing
        // changes and nothing is recomputed. More than two rows: only this ticket leaves, and if
        // it was the earliest scan the next earliest loses is_repeat, because getRepeatBillCode
        // only reports against earlier scans. Two or fewer: each member is cleared with its
        // relation and reuse rows.
        JSONObject update = new JSONObject();
        String repeatTag = (String) itemList.stream().filter(item -> {
            return ValidatorUtil.isNotEmpty(item.get("repeat_tag"));
        }).map(item -> {
            return item.get("repeat_tag");
        }).findFirst().orElse(null);
        if (ValidatorUtil.isEmpty(repeatTag)) {
            return;
        }
        Date nowScanCreateTime = null;
        if (itemList.size() > 2) {
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            //更新成功时候,需要更新最早得单证重复状态为NO，重复标识清空，然后单证解绑成功后，清理单证的异常信息及单证警告信息
            BillTicketRelationEntity nowBillTicketRelationEntity = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
            nowScanCreateTime = nowBillTicketRelationEntity.getScanCreateTime();
            if (updateCount > 0) {
                // The earliest relation is read before this ticket's relation row is deleted, so
                // it can be compared with the ticket being removed; the second read after the
                // delete yields the new earliest.
                BillTicketRelationEntity billTicketRelationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                Long updateTicketId = billTicketRelationEntity.getTicketId();
                //删除成功的话，再更新重复关系
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                if (ticketId.equals(updateTicketId)) {//最早的单被解绑，则接下来最早的设置为重复状态为no
                    //更新 is_repeat 和 repeat_tag 重复关系
                    BillTicketRelationEntity relationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("is_repeat", YesOrNoEnum.NO.getCode());
                    updateJson.put("repeat_tag", "");
                    //再更新单证的重复状态
                    ticketService.updateTicketByParam(relationEntity.getTicketId(), ticketCode, updateJson);
                }
            }
        } else {
            //清理所有重复记录,先更新单证表数据,然后在删除关系数据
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
                    //把跟该单证有关联的也清理掉
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        // In the shrink case only tickets created at or after the removed scan are recomputed,
        // since earlier scans' texts never name later ones; after dissolving, nowScanCreateTime is
        // null and the rows are recomputed without a time filter.
        sendTicketExceptionAndWarn(itemList, nowScanCreateTime);
    }

    @Override
    public void sendTicketMq(Long ticketId, String ticketCode, String source) {
        // Queues one ticket on checkTicketExceWarnQueue with a source label instead of recomputing
        // it in this thread.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", source);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
    }
    /**
     * 退单校验数据
     * key  参数
     * handleType 0推送 1修改
     * sapImageIds List<Long>  SAP的影像ID集合
     * purchaserIds List<Long>  EMP推送的影像ID集合
     * isCover true 全量推送  false 部分推送
     * @param isSendSap 是否发送SAP
     * @return 参数Map
     */
    @Override
    public Map<String, Object> checkBackBill(BaseBillEntity billEntity, boolean isSendSap,String pageCode) {
        // Builds the push parameters for a returned bill, with BILL images excluded. isCover
        // false, a partial push, applies to purchase bills whose code starts with AP and to bank
        // bills; every other bill is a full push.
        Map<String, Object> paramMap = Maps.newHashMap();
        boolean isCover = false;
        //影像是否全量推送 true 全量推送  false 部分推送
        if (("purchaseBill".equals(billEntity.getBillTypeCode()) && billEntity.getBillCode().startsWith("AP"))
                || "bankBill".equals(billEntity.getBillTypeCode())) {
            isCover = false;
        } else {
            isCover = true;
        }
        int handleType = Constants.NUMBER_ZERO; //0表示推送
        List<Long> sapImageIds = Lists.newArrayList();
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(), billEntity.getBillCode());
        imageEntityList = imageEntityList.stream().filter(r -> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())).collect(Collectors.toList());
        // With isSendSap, back type DEFAULT pushes each non-BILL image with handleType 0; other
        // back types push only uncommitted images with handleType 1.
        if (isSendSap) {
            if (BackTypeEnum.DEFAULT.getCode().equals(billEntity.getBackType())) {//退原始影像推送全部影像
                //获取全部的影像的ID
                sapImageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
            } else {//修改需要推送未提交的影像文件
                List<ImageEntity> modifyList = imageEntityList.stream().filter(r -> null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())).collect(Collectors.toList());
                handleType = Constants.NUMBER_ONE; //1表示修改
                sapImageIds = modifyList.stream().map(r -> r.getId()).collect(Collectors.toList());
            }
            paramMap.put("handleType", handleType);
            paramMap.put("sapImageIds", sapImageIds);
            paramMap.put("isCover", isCover);
        }
        if (!isCover) {
            List<Long> purchaserIds = Lists.newArrayList();
            // On the scan page, attachments of exceptional ticket images are looked up so
            // attachments holding sales lists can be left out. Membership is tested in the same
            // pass, so a ticket image must come before its attachments in the list to count as
            // exceptional.
            if (PageCodeEnum.SCAN.getCode().equals(pageCode)) {//扫描界面
                //判断此时附件影像对应的单证影像是否有异常
                List<Long> tempList = Lists.newArrayList();
                List<Long> errorTicketList = Lists.newArrayList();
                imageEntityList.forEach(r -> {
                    if (ImageTypeEnum.TICKET.getCode().equals(r.getImageType()) && !ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus())) {
                        errorTicketList.add(r.getId());
                    }
                    if (ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType()) && null != r.getTicketImageId() && r.getTicketImageId() > 0L && errorTicketList.contains(r.getTicketImageId())) {
                        tempList.add(r.getId());
                    }
                });
                List<TicketEntity> ticketList = Lists.newArrayList();
                if (ValidatorUtil.isNotEmpty(tempList)) {
                    ticketList = ticketService.selectBaseTicketByImageIds(billEntity.getTenantId(), tempList);
                }
                Map<Long, String> ticketMap = ticketList.stream().collect(Collectors.toMap(TicketEntity::getImageId, TicketEntity::getTicketCode));
                // Pushed from the scan page: images without exception that are uncommitted, minus
                // attachments whose own ticket is ticketSalesList and whose ticket image is
                // exceptional.
                purchaserIds = imageEntityList.stream().filter(r -> ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus())).map(r -> {
                    //当附件影像的单证为销项单证需要排除
                    if (null != ticketMap && ticketMap.get(r.getId()) != null && "ticketSalesList".equals(ticketMap.get(r.getId()))) {
                        return null;
                    }
                    if (null != r.getIsCommit() && !YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                        return null;
                    }
                    return r.getId();
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } else if (PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode)) {
                // On the scan management page warnings are tolerated: images in ERROR or
                // ERROR_AND_WARNING are held back and uncommitted others are pushed. Other page
                // codes add nothing here.
                purchaserIds = imageEntityList.stream().filter(r -> !ImageExceptionStatusEnum.ERROR.getCode().equals(r.getExceptionStatus())
                        && !ImageExceptionStatusEnum.ERROR_AND_WARNING.getCode().equals(r.getExceptionStatus())
                        && (null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit()))).map(r -> r.getId()).collect(Collectors.toList());
            }
            // purchaserIds is only set when something is to be pushed, and isCover is then set to
            // false.
            if (!CollectionUtils.isEmpty(purchaserIds)) {
                paramMap.put("purchaserIds", purchaserIds);
                paramMap.put("isCover", false);
            }
        }
        return paramMap;
    }

    @Override
    public Map<String, Object> setImageDeletePushData(Long tenantId, BaseBillEntity billEntity, List<Long> imageIds) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList();
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId,imageIds);
        // Images in MODIFY return status are excluded before any payload is built; if none remain
        // the map is empty.
        imageIds = imageEntityList.stream().filter(r->!ImageReturnStatusEnum.MODIFY.getCode().equals(r.getReturnStatus())).map(r->r.getId()).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(imageIds))
        {
            return resultMap;
        }
        // AUDIT_REJECT prepares deletion payloads for all four targets; PURCHASE_BACK prepares
        // only the purchaser list; other back types return an empty map.
        if (BackTypeEnum.AUDIT_REJECT.getCode().equals(billEntity.getBackType())) {
            List<String> sharepointList = openapiService.packageSharePointDeleteInfo(tenantId, imageIds);
            Map<String, Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billEntity.getBillCode(), imageIds, "03");
            List<Map<String, Object>> epmList = openapiService.pushBillImageStructInfoEMP(tenantId, imageIds, YesOrNoEnum.NO.getCode());
            purchaserList = openapiService.setTicketBackResultEntity(tenantId, imageIds, BackResultEnum.DELETE.getCode());
            resultMap.put("sharepointList", sharepointList);
            resultMap.put("sapMap", sapMap);
            resultMap.put("epmList", epmList);
             resultMap.put("purchaserList", purchaserList);
        } else if(BackTypeEnum.PURCHASE_BACK.getCode().equals(billEntity.getBackType())){
            purchaserList = openapiService.setTicketBackResultEntity(tenantId, imageIds, BackResultEnum.DELETE.getCode());
            resultMap.put("purchaserList", purchaserList);
        }
        return resultMap;
    }








    /**
     * 检验销货清单
     * @param tenantId
     * @param ticketCode
     * @param ticketJson
     * @param exceBuffer
     * @param warnBuffer
     */
    private void checkTicketSalesList(Long tenantId, String ticketCode, JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        // sales_list_config selects the outcome: DISABLE skips the check, EXCEPTION and WARNING
        // route the text; any other value computes the text but records nothing.
        Integer salesListConfig = configSettingsService.select(tenantId, "sales_list_config", Integer.class, SalesListConfigEnum.DISABLE.getCode());
        if (SalesListConfigEnum.DISABLE.getCode().equals(salesListConfig)) {
            return;
        }
        String error = checkTicketSalesListErr(tenantId, ticketCode, ticketJson);
        if (StringHelp.safeIsEmpty(error)) {
            return;
        }
        if (SalesListConfigEnum.EXCEPTION.getCode().equals(salesListConfig)) {
            exceBuffer.append(error);
        } else if (SalesListConfigEnum.WARNING.getCode().equals(salesListConfig)) {
            warnBuffer.append(error);
        }
    }

    /**
     * 销货清单校验
     * @param tenantId
     * @param ticketCode
     * @param entityJson
     * @return
     */
    private String checkTicketSalesListErr(Long tenantId, String ticketCode, JSONObject entityJson) {
        // Only invoices and sales lists are checked. A sales list already linked to a ticket
        // image, or lacking code or number, passes; otherwise an invoice with the same code and
        // number must exist. Invoices are handed to checkInvoiceSalesList.
        if (!"ticketInvoice".equals(ticketCode) && !"ticketSalesList".equals(ticketCode)) {
            return "";
        }
        String invoiceNo = "", invoiceCode = "";
        if (entityJson.get("invoice_no0") != null) {
            invoiceNo = entityJson.getString("invoice_no0");
        }
        if (entityJson.get("invoice_code0") != null) {
            invoiceCode = entityJson.getString("invoice_code0");
        }
        if ("ticketSalesList".equals(ticketCode)) {
            Long ticketImageId = 0L;
            if (entityJson.get("ticket_image_id") != null) {
                ticketImageId = entityJson.getLong("ticket_image_id");
            }
            if (ticketImageId > 0) {
                return "";
            }
            if (StringHelp.safeIsEmpty(invoiceNo) || StringHelp.safeIsEmpty(invoiceCode)) {
                return "";
            }
            List<Map<String, Object>> list = ticketService.selectTicketByInvoiceNoCode(tenantId, invoiceCode, invoiceNo,
                    "ticketInvoice");
            if (CollectionUtils.isEmpty(list)) {
                return "销货清单[代码：" + invoiceCode + "号码：" + invoiceNo + "]未找到对应发票;";
            }
        } else if ("ticketInvoice".equals(ticketCode)) {
            Long imageId = 0L;
            if (entityJson.get("image_id") != null) {
                imageId = entityJson.getLong("image_id");
            }
            return checkInvoiceSalesList(tenantId, imageId, invoiceNo, invoiceCode, entityJson);
        }
        return "";
    }

    /**
     * 校验发票挂接销货清单错误信息
     * @param tenantId
     * @param imageId
     * @param invoiceNo
     * @param invoiceCode
     * @param entityJson
     * @return
     */
    private String checkInvoiceSalesList(Long tenantId, Long imageId, String invoiceNo, String invoiceCode, JSONObject entityJson) {
        // Without is_sales_list the invoice is not checked. NO: any linked sales list is an error.
        // YES with linked lists: a list with a different code or number is an error, compared only
        // when both sides have values. YES without linked lists: sales lists with the same code
        // and number are searched. Example: three found with one at ticket_image_id 0 gives the
        // incomplete-linking text, all three at 0 gives not-linked, none found gives not-found.
        if (entityJson.get("is_sales_list") == null) {
            return "";
        }
        Integer isSalesList = entityJson.getInteger("is_sales_list");//是否挂接销货清单
        List<Map<String, Object>> list = ticketService.selectTicketSaleListByTicketImageID(tenantId, imageId);//发票对应的所有挂接的销货清单信息列表
        if (YesOrNoEnum.NO.getCode().equals(isSalesList)) {//无销货清单
            if (!CollectionUtils.isEmpty(list)) {
                return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]下不应存在销货清单 ，请核实;";
            }
        } else if (YesOrNoEnum.YES.getCode().equals(isSalesList)) {//有销货清单
            BigDecimal amountWithoutTax = BigDecimal.ZERO;
            if (entityJson.get("amount_without_tax") != null) {
                amountWithoutTax = entityJson.getBigDecimal("amount_without_tax");
            }
            if (!CollectionUtils.isEmpty(list)) {//如果发票挂接的有销货清单
                BigDecimal hookAmount = BigDecimal.ZERO;
                String info = "";
                for (Map<String, Object> map : list) {
                    if (ValidatorUtil.isNotEmpty(invoiceNo) && ValidatorUtil.isNotEmpty(map.get("invoice_no0"))) {
                        if (ValidatorUtil.isNotEmpty(invoiceCode) && ValidatorUtil.isNotEmpty(map.get("invoice_code0"))) {
                            if (!invoiceNo.equals(StringHelp.safeToString(map.get("invoice_no0")))
                                    || !invoiceCode.equals(StringHelp.safeToString(map.get("invoice_code0")))) {
                                info = "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]下销货清单挂接错误;";
                                break;
                            }
                        }
                    }
                    BigDecimal subAmountWithoutTax = BigDecimal.ZERO;
                    if (map.get("sub_amount_without_tax") != null) {
                    }
                    hookAmount = hookAmount.add(subAmountWithoutTax);
                }
                if (!StringHelp.safeIsEmpty(info)) {
                    return info;
                }
            } else {//无销货清单
                if (StringHelp.safeIsEmpty(invoiceNo) || StringHelp.safeIsEmpty(invoiceCode)) {
                    return "";
                }
                list = ticketService.selectTicketByInvoiceNoCode(tenantId, invoiceCode, invoiceNo, "ticketSalesList");
                if (CollectionUtils.isEmpty(list)) {
                    return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]未找到销货清单;";
                } else {
                    // Rows with a null ticket_image_id are not counted as unlinked.
                    Long noHookNum = list.stream().filter(r -> r.get("ticket_image_id") != null
                            && Long.valueOf(r.get("ticket_image_id").toString()).equals(0L)
                    ).count();
                    if (noHookNum == list.size()) {
                        return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]未挂接销货清单;";
                    } else if (noHookNum > 0 && noHookNum < list.size()) {
                        return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]下销货清单挂接不全;";
                    }
                }
            }
        }
        return "";
    }

    @Override
    public boolean checkCommitStatus(Long tenantId, String billCode) {
        // Checks run in order (image recognition, then ticket calculation, then the bill's own
        // status), and the first failure returns false. The bill is looked up last; a missing one fails.
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);//有未完成识别的影像
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return false;
        }

        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);//有未完成计算的单证
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return false;
        }

        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == baseBillEntity || !CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {//单据未完成计算
            logger.info("billCode:{}未完成计算", billCode);
            return false;
        }

        return true;
    }

    @Override
    public JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long imageId) {
        // Collects the attachment and sales-list images associated with the given image, then
        // returns their tickets split into attachmentList and salesList; with no such images the
        // object is empty.
        JSONObject jsonObject = new JSONObject();
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new JSONObject();
        }
        List<Long> imageIds = imageEntityList.stream().map(ImageEntity::getId).collect(Collectors.toList());
        jsonObject.put("attachmentList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketAttachment"));
        jsonObject.put("salesList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketSalesList"));
        return jsonObject;
    }

    /**
     * 验证单证号码
     *
     * @param tenantId
     * @param parentTicketId
     */
    @Override
    public void checkTicketNumber(Long tenantId, Long parentTicketId, String ticketCode) {
        // Looks for consecutive invoice numbers. The Drools service returns query conditions: eq
        // compares one value, in splits a comma list (a,b becomes [a, b]), other operators are
        // ignored, and tenant_id is always added. Each hit with a bill code is named in an
        // exception text written to the parent ticket row; without such hits nothing is written.
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketCode, parentTicketId);
        if (ValidatorUtil.isNotEmpty(map)) {
            JSONArray jsonArray = droolsService.checkTicketConsecutiveNumbers(tenantId, map);
            RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if ("eq".equals(jsonObject.getString("operate"))) {
                    requestBuilder.field(jsonObject.getString("field"), ConditionOp.eq, jsonObject.getString("value"));
                } else if ("in".equals(jsonObject.get("operate"))) {
                    String fieldValue = jsonObject.getString("value");
                    requestBuilder.field(jsonObject.getString("field"), ConditionOp.in, Arrays.asList(StringUtils.split(fieldValue, ",")));
                }
            }
            ConditionQueryRequest queryRequest = requestBuilder.build();
            List<Map<String, Object>> list = ticketService.selectByCondition(ticketCode, queryRequest);
            if (ValidatorUtil.isNotEmpty(list)) {
                StringBuilder stringBuilder = new StringBuilder();
                list.forEach(map1 -> {
                    if (map1.containsKey("bill_code") && ValidatorUtil.isNotEmpty(map1.get("bill_code"))) {
                        String billCode = map1.get("bill_code").toString();
                        String scanUserName = map1.get("scan_user_name").toString();
                        stringBuilder.append("发票连号:与").append("【单据号:" + billCode + ",扫描人:" + scanUserName + "】连号");
                    }
                });
                if (ValidatorUtil.isNotEmpty(stringBuilder)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
                    jsonObject.put("exception_info", stringBuilder.toString());
                    ticketService.updateTicketByParam(parentTicketId, "ticket", jsonObject);
                }
            }
        }
    }

    /**
     * 提交更新影像信息
     * @param sendMq
     * @param billImageId
     */
    @Override
    public void updateImageCommit(Map<String, Object> sendMq, Long billImageId, Long commitUserId, String commitUserName, Date commitTime) {
        // Marks images committed and clears their exception and return state. Ids come from
        // sapImageIds, purchaserIds and the bill image; an id in both lists is updated twice with
        // the same values. The list values must be Long, since the unchecked cast is not verified,
        // and commit user id and name stay unset on the entity when not given.
        if (null == sendMq || sendMq.size() == 0) {
            return;
        }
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
        imageIds.stream().forEach(r -> {
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r);
            imageEntity.setWarningInfo("");
            imageEntity.setExceptionInfo("");
            imageEntity.setExceptionStatus(YesOrNoEnum.NO.getCode());
            imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
            if (null != commitUserId) {
                imageEntity.setCommitUserId(commitUserId);
            }
            if (ValidatorUtil.isNotEmpty(commitUserName)) {
                imageEntity.setCommitUserName(commitUserName);
            }
            imageEntity.setCommitTime(commitTime);
            imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            imageEntity.setReturnType(BackTypeEnum.DEFAULT.getCode());
            imageEntity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
            imageEntity.setReturnRemark("");
            imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
            imageService.updateImageSelective(imageEntity);
        });
    }

    /**
     * 保存影像到本地
     *
     * @param entity
     * @return
     */
    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        // Downloads the handled file and stores it through FileManager under
        // image_local_<id>_<millis> followed by fileTypeHandle, which carries its own dot. The
        // stream is closed even if the upload throws, and that exception propagates; a null stream
        // returns false.
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        if (is == null) {
            return false;
        }
        String fileName = new StringBuilder("image_local_").append(entity.getId()).append("_").append(System.currentTimeMillis()).append(entity.getFileTypeHandle()).toString();
        String fileUrlLocal;
        try {
            fileUrlLocal = fileManager.uploadFile(fileName, is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.error("关闭输入流失败");
            }
        }
        return imageService.updateImageFileUrlLocal(entity.getId(), fileUrlLocal);
    }

    @Override
    public List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> imageIds) {
        // Returns the tickets of the sales-list and attachment images associated with the given
        // images, or an empty list.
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

    /**
     * 重新校验当前的单证异常预警
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public Integer[] recheckTicketExceWarn(Long tenantId, String billCode, Long imageId) {
        // Bill code wins over image id. Only tickets whose reserved2 is 1 are rechecked, each
        // saved and its image refreshed. Returns recheck hits, exception delta and warning delta,
        // or null when nothing qualifies. Example: one ticket turning exception NO to YES and
        // another YES to NO give an exception delta of 0.
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        } else if (ValidatorUtil.isNotEmpty(imageId)) {
            ticketEntityList = ticketService.selectBaseTicketByImageID(imageId);
        }
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return null;
        }
        //排除没触发了规则的票
        ticketEntityList = ticketEntityList.stream().filter(r ->
                ValidatorUtil.isNotEmpty(r.getReserved2()) && "1".equals(r.getReserved2()))
                .collect(Collectors.toList());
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

            //更新单证数据
            int count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), updateJson);
            if (count > 0) {//有更新数才需要去更新影像表
                updateImageExceWarnData(tenantId, r.getImageId());
            }
            if (ValidatorUtil.isNotEmpty(updateJson.getInteger("reserved2"))
                    && YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("reserved2"))) {
                // The first counter grows only when the computed update itself contains reserved2
                // YES.
                num[0]++;
            }//在规则校验了一遍

            if (ValidatorUtil.isNotEmpty(updateJson.getInteger("exception_status"))) {
                Integer newExceStatus = updateJson.getInteger("exception_status");
                // Deltas count changes only: NO to YES adds one, YES to NO subtracts one, an
                // unchanged or null original status adds nothing.
                if (YesOrNoEnum.NO.getCode().equals(origExceStatus) && !origExceStatus.equals(newExceStatus)) {
                    num[1]++;
                } else if (YesOrNoEnum.YES.getCode().equals(origExceStatus) && !origExceStatus.equals(newExceStatus)) {
                    num[1]--;
                }
            }

            if (ValidatorUtil.isNotEmpty(updateJson.getInteger("warning_status"))) {
                Integer newWarnStatus = updateJson.getInteger("warning_status");
                if (YesOrNoEnum.NO.getCode().equals(origWarnStatus) && !origWarnStatus.equals(newWarnStatus)) {
                    num[2]++;
                } else if (YesOrNoEnum.YES.getCode().equals(origWarnStatus) && !origWarnStatus.equals(newWarnStatus)) {
                    num[2]--;
                }
            }
        });
        return num;
    }

    @Override
    public void recheckBillExceWarnNum(Integer[] exceWarnNum, JSONObject jsonMap, Integer exceptionCount, Integer warningCount) {
        // Applies the deltas from recheckTicketExceWarn to stored counts. Example: exceptionCount
        // 3 with delta -1 gives exception_count 2 and is_exception YES; warningCount 1 with delta
        // -1 gives 0 and is_warning NO. A null delta array leaves jsonMap untouched.
        if (null == exceWarnNum) {
            return;
        }
        int exceNum = exceptionCount + exceWarnNum[1];
        if (exceNum > 0) {
            jsonMap.put("is_exception", YesOrNoEnum.YES.getCode());
        } else {
            jsonMap.put("is_exception", YesOrNoEnum.NO.getCode());
        }
        jsonMap.put("exception_count", exceNum);

        int warnNum = warningCount + exceWarnNum[2];
        if (warnNum > 0) {
            jsonMap.put("is_warning", YesOrNoEnum.YES.getCode());
        } else {
            jsonMap.put("is_warning", YesOrNoEnum.NO.getCode());
        }
        jsonMap.put("warning_count", warnNum);
    }


    //重新计算单证异常预警
    @Override
    public void recheckBillExceWarnNum(BaseBillEntity baseBillEntity, JSONObject updateJson){
        //单据下预警单证数
        int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());

        // Recomputes bill flags and counts into updateJson without the finish gates and without
        // writing; the bill-level check result counts as one extra warning or exception, as in
        // updateRecogBillInfo.
        int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());

        JSONObject bill = beanDispatcher.dispatch(baseBillEntity.getTenantId(),DefaultBillExeptionWarnService.class).check(baseBillEntity);

        //单据是否预警、是否异常
        Integer isWarning = YesOrNoEnum.NO.getCode();
        Integer isException = YesOrNoEnum.NO.getCode();

        updateJson.putAll(bill);
        if(ValidatorUtil.isNotEmpty(updateJson.getString("warning_info"))){
            warningCount ++;
        }

        if(ValidatorUtil.isNotEmpty(updateJson.getString("exception_info"))){
            exceptionCount ++;
        }

        if (warningCount > 0) {
            isWarning = YesOrNoEnum.YES.getCode();
        }

        if (exceptionCount > 0) {
            isException = YesOrNoEnum.YES.getCode();
        }


        updateJson.put("is_warning", isWarning);
        updateJson.put("is_exception", isException);
        updateJson.put("warning_count", warningCount);
        updateJson.put("exception_count", exceptionCount);
    }



    //验证并保存影像信息提交
    @Override
    public List<Long> updateImageCommit(Long imageId, Long tenantId, Long userId,String userName, Date commitTime, Integer ticketCheckStatus,
                          String billCode, String billEntityCode){

        // Commits one image together with the sales-list and attachment images associated with it.
        // Their tickets get the commit fields from setTicketCommit, and a failed ticket update is
        // only logged. Returns the committed image ids, starting with imageId.
        List<Long> updateIds = Lists.newArrayList();
        updateIds.add(imageId);

        //查询此影像关联的销货清单及附件
        List<TicketEntity> salesList = selectIsExistSalesListAndAttch(tenantId, Arrays.asList(imageId));
        if(ValidatorUtil.isNotEmpty(salesList)){
            Map<String, Object> updateTicket = Maps.newHashMap();
            ticketService.setTicketCommit(updateTicket, ticketCheckStatus, userId, userName, commitTime, billCode,billEntityCode);
            salesList.forEach(r -> {
                int count = ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
                if (count == 0) {
                    logger.info("校验岗修改保存提交更新销货清单附件信息失败,单证父ID:{},参数:{}",r.getId(), JSONObject.toJSONString(updateTicket));
                }
            });
            updateIds.addAll(salesList.stream().map(r -> r.getImageId()).collect(Collectors.toList()));
        }

        if (ValidatorUtil.isEmpty(updateIds)){
            return new ArrayList<>();
        }

        updateIds.forEach(r ->{
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r);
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
    //根据发票封面获取单证列表
    @Override
    public List<Map<String, Object>> selectTicketListByInvoiceCover(Long tenantId, String billCode){
        //查询单据关联的影像
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        // Collects the tickets of all images of the bill and hands them to setTicketListCover.
        List<Long> imageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if(ValidatorUtil.isNotEmpty(imageIds)){
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        }
        return setTicketListCover(imageEntityList, ticketEntityList);
    }

    @Override
    public List<Map<String, Object>> setTicketListCover(List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList) {
        List<Map<String, Object>> mapList = Lists.newArrayList();
        // file_order per image id, copied onto each ticket row so the rows can be sorted by scan
        // order.
        Map<Long, String> imageOrderMap = imageEntityList.stream().collect(Collectors.toMap(BaseEntity::getId, ImageEntity::getFileOrder));
        ticketEntityList.stream().forEach(ticketEntity -> {
            // Attachments are skipped; invoices are kept only for the five listed invoice types
            // and described through InvoiceTypeEnum, form and other invoices get fixed
            // descriptions, and all other codes are left out.
            if ("ticketAttachment".equals(ticketEntity.getTicketCode())) {
                return;
            }
            //先查询出原始单证
            Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketEntity.getId());
            if (ValidatorUtil.isNotEmpty(imageOrderMap) && imageOrderMap.get(ticketEntity.getImageId()) != null) {
                map.put("file_order", imageOrderMap.get(ticketEntity.getImageId()));
            }
            //发票只取指定的发票类型
            if ("ticketInvoice".equals(ticketEntity.getTicketCode())) {
                String invoiceType = String.valueOf(map.get("invoice_type"));
                if (InvoiceTypeEnum.S_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.C_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.CE_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.CJ_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.SE_INVOICE.getCode().equals(invoiceType)) {
                    StringBuilder ticketCode = new StringBuilder();
                    //ticket_code大类ticketInvoice，子类invoice_type
                    if ("ticketInvoice".equals(map.get("ticket_code"))) {
                        ticketCode.append("ticketInvoice").append("_").append(map.get("invoice_type"));
                    } else {
                        ticketCode.append(map.get("ticket_code"));
                    }
                    InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode.toString());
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
        // file_order is compared as text, so 10 sorts before 9, and rows without an order compare
        // as the text null. index numbers the sorted rows from 1.
        mapList.sort(Comparator.comparing(m -> String.valueOf(m.get("file_order"))));
        Integer[] index = {1};
        mapList.forEach(r -> {
            r.put("index", index[0]++);
        });
        return mapList;
    }

    //原发票号码代码验证
    @Override
    public void checkOrigInvoiceNoCode(TicketEntity origEntity,JSONObject sourceEntity, String ticketCode, Long preTicketId){
        //未提交的单证，不需要验证
        if (!ValidatorUtil.isEmpty(origEntity.getIsCommit()) && !YesOrNoEnum.NO.getCode().equals(origEntity.getIsCommit())) {
            // Only committed tickets record their original identity. A changed number or code
            // stores the original number and code and sets reserved1 to 1. Form and other invoices
            // also store the original seller number from the child row of preTicketId, even when
            // number and code are unchanged.
            if(!StringHelp.safeToString(origEntity.getInvoiceNo0()).equals(StringHelp.safeToString(sourceEntity.getString("invoice_no0")))){
                sourceEntity.put("origin_invoice_no", origEntity.getInvoiceNo0());
                sourceEntity.put("origin_invoice_code", origEntity.getInvoiceCode0());
                sourceEntity.put("reserved1", "1");//设置单证流转为变化
            }else if(!StringHelp.safeToString(origEntity.getInvoiceCode0()).equals(StringHelp.safeToString(sourceEntity.getString("invoice_code0")))){
                sourceEntity.put("origin_invoice_no", origEntity.getInvoiceNo0());
                sourceEntity.put("origin_invoice_code", origEntity.getInvoiceCode0());
                sourceEntity.put("reserved1", "1");//设置单证流转为变化
            }
            //形式发票、普通发票还要记录原销方纳税人识别号
            if("ticketForm".equals(ticketCode) || "ticketOther".equals(ticketCode)){
                //根据父单证ID查询单证数据
                Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket",ticketCode, preTicketId);
                if(null==ticketMap){
                    return;
                }
                sourceEntity.put("origin_seller_no",ticketMap.get("seller_no0"));
            }
        }
    }

    /**
     * 验证单证子类是否重复
     */
    @Override
    public String checkTicketRepeat(String ticketCode, TicketEntity ticketEntity, JSONObject jsonObject, Long tenantId,
                                    boolean isUpdateType, boolean isUpdateInvoiceSheet) {
        // Returns duplicate texts for an edited ticket. Attachments and sales lists are exempt,
        // and the search runs only when invoice number or code changed or isUpdateInvoiceSheet is
        // set. Unlike getRepeatBillCode, each match is reported regardless of scan time, using its
        // batch_no and create_user_name.
        if("ticketAttachment".equals(ticketCode) || "ticketSalesList".equals(ticketCode)){
            return "";
        }
        if ((!StringHelp.safeToString(ticketEntity.getInvoiceNo0()).equals(StringHelp.safeToString(jsonObject.getString("invoice_no0")))) ||
                !StringHelp.safeToString(ticketEntity.getInvoiceCode0()).equals(StringHelp.safeToString(jsonObject.getString("invoice_code0")))
                || isUpdateInvoiceSheet) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
            Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
            if (dictionaryMap.containsKey(ticketCode)) {
                String configField = dictionaryMap.get(ticketCode).getItemValue();
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, jsonObject, configField, false);
                if (ValidatorUtil.isNotEmpty(itemList)) {

                    String invoiceSheet = StringHelp.safeToString(jsonObject.getString("invoice_sheet"));
                    String billEntityCode = jsonObject.getString("bill_entity_code");
                    jsonObject.getString("invoice_type");
                    String selfBillCode = StringHelp.safeToString(ticketEntity.getBillCode());
                    StringBuffer buffer = new StringBuffer();
                    itemList.forEach(r -> {
                        Map<String, Object> ticketMap = ticketService.selectByTicketCode(String.valueOf(r.get("ticket_code")),Long.valueOf(String.valueOf(r.get("id"))));
                        if (ValidatorUtil.isEmpty(ticketMap)){
                            return;
                        }
                        String ticketSheet = ValidatorUtil.isEmpty(ticketMap) ? "" : String.valueOf(ticketMap.get("invoice_sheet"));
                        // Purchase and bank bills report any match, worded as another sheet when
                        // the sheets differ; other bills report a same-sheet match, and a
                        // different sheet only when the match is on another bill.
                        if (ValidatorUtil.isNotEmpty(billEntityCode) && ("purchaseBill".equals(billEntityCode) || "bankBill".equals(billEntityCode)) ) {
                            //采购清单、银行流水单重复时都拦截，存在其他联次的单独提示
                            if (ValidatorUtil.isNotEmpty(ticketSheet) && (!invoiceSheet.equals(ticketSheet))) {
                                buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                        .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                        .append("在扫描批次：").append(r.get("batch_no"))
                                        .append("下已存在其他联次，扫描人：").append(r.get("create_user_name"))
                                        .append("，请核实;");
                            } else {
                                buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                        .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                        .append("在扫描批次：").append(r.get("batch_no"))
                                        .append("下已存在，扫描人：").append(r.get("create_user_name"))
                                        .append("，请核实;");
                            }
                        } else {
                            if (ValidatorUtil.isNotEmpty(ticketSheet) && (invoiceSheet.equals(ticketSheet))) {
                                buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                        .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                        .append("在扫描批次：").append(r.get("batch_no"))
                                        .append("下已存在，扫描人：").append(r.get("create_user_name"))
                                        .append("，请核实;");
                            }
                            //如果是不同单证，非采购清单或银行流水还要验证是否为同一批单证重复带的联次
                            if (ValidatorUtil.isNotEmpty(ticketSheet) && (!invoiceSheet.equals(ticketSheet))) {
                                String targetBillCode = StringHelp.safeToString(r.get("bill_code"));
                                // selfBillCode comes from the stored ticket; a null bill code
                                // there compares as an empty string.
                                if (!selfBillCode.equals(targetBillCode)) {
                                    buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                            .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                            .append("在扫描批次：").append(r.get("batch_no"))
                                            .append("下已存在其他联次，扫描人：").append(r.get("create_user_name"))
                                            .append("，请核实;");
                                }
                            }
                        }
                    });
                    return buffer.toString();
                }
            }
        }
        return "";
    }

    //单证方法校验和持久化
    @Override
    public void checkTicketAndSave(Map<String, Object> ticket){
        // Recomputes one ticket from a raw row map: saves the flags, refreshes the image when a
        // row changed, then recalculates the bill. tenant_id, id and image_id must be present as
        // numbers.
        long tenantId  = Long.valueOf(String.valueOf(ticket.get("tenant_id")));
        long ticketId = Long.valueOf(String.valueOf(ticket.get("id")));
        long imageId = Long.valueOf(String.valueOf(ticket.get("image_id")));
        String ticketCode = String.valueOf(ticket.get("ticket_code"));
        String billCode = String.valueOf(ticket.get("bill_code"));

        JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticket));

        Integer count = ticketService.updateTicketByParam(ticketId, ticketCode, updateJson);
        if(count>0){
            //更新影像异常预警信息
            updateImageExceWarnData(tenantId, imageId);
        }

        if(ValidatorUtil.isNotEmpty(billCode)){
            //自动更新单据明细 -- 识别清单
            updateRecogBillInfo(tenantId,billCode);
        }
    }

    /**
     * 扫描岗推送提交数据更新数据
     * 封面覆盖，原单据下的单证更新为锁定状态，未提交的影像改为已提交
     * 非封面覆盖，取无异常且未提交或退回状态是退回的影像
     */
    @Override
    public void scanCheckSendData(Long tenantId, String billCode, Long userId,String userName, String pageCode){
        // Cover mode depends on the bill having a cover image id above zero. Both modes send
        // sapImageIds for each non-BILL image with handleType 0 to syncImageUploadInfoQueue.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if(null == billEntity){
            return;
        }
        boolean isCover= false;

        if(ValidatorUtil.isNotEmpty(billEntity.getImageId()) && billEntity.getImageId()>0){
            isCover = true;
        }
        Map<String,Object> paramMap = Maps.newHashMap();

        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(),billEntity.getBillCode());

        List<Long> sapImageIds = imageEntityList.stream().filter(r -> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())).
                map(r -> r.getId()).collect(Collectors.toList());

        paramMap.put("handleType", Constants.NUMBER_ZERO);
        paramMap.put("sapImageIds", sapImageIds);
        paramMap.put("isCover", isCover);
        Date commitTime = DateHelp.getNowDate();
        // Without a cover, the ids to push are images without exception that are uncommitted or
        // returned, stored under shareponitIds.
        if(!isCover){
            //非封面覆盖，发票未提交或被驳回的要提交
            List<Long> purchaserIds = imageEntityList.stream()
                    .filter(r -> ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus()) && (null == r.getIsCommit()
                            || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())
                            || ValidatorUtil.isNotEmpty(r.getReturnStatus()) && ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())))
                    .map(r -> r.getId()).collect(Collectors.toList());
            Map<String, Object> sendMap = Maps.newHashMap();
            if(!CollectionUtils.isEmpty(purchaserIds)){
                sendMap.put("purchaserIds", purchaserIds);
                paramMap.put("shareponitIds", purchaserIds);
            }

        }else {
            //封面覆盖，原单据下的单证状态“锁定”
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(billEntity.getTenantId(), billCode);
            // With a cover, each ticket of the bill is locked and the uncommitted images are
            // committed before the message is sent.
            ticketEntityList.forEach(r -> {
                Map<String, Object> updateTicket = Maps.newHashMap();
                updateTicket.put("ticket_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
                ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
            });

            List<Long> notCommit = imageEntityList.stream().filter(r -> null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())).map(r -> r.getId()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(notCommit)){
                Map<String, Object> sendMap = Maps.newHashMap();
                sendMap.put("purchaserIds", notCommit);
                updateImageCommit(sendMap,null, userId, userName, commitTime);
            }
        }
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("pageCode", pageCode);
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", paramMap);
    }


    @Override
    public void updateTicketSerialNumber(Long tenantId, String billCode, String serialNumber, String remark) {
        // Fills the serial number only on tickets that have none, so earlier numbers survive; an
        // empty ticket list is logged and the loop then has nothing to do.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            logger.info(remark + "更新单证流水号失败，业务单号：{}", billCode);
        }
        ticketEntityList.stream().filter(r -> ValidatorUtil.isEmpty(r.getSerialNumber())).forEach(r -> {
            TicketEntity update = new TicketEntity();
            update.setId(r.getId());
            update.setSerialNumber(serialNumber);
            int count = ticketService.updateBaseTicket(update);
            if (count == 0) {
                logger.info(remark + "更新单证流水号失败，单证父ID：{},流水号：{}", r.getId(), serialNumber);
            }
        });
    }

    @Override
    public void setAnnexOrgId(Long tenantId, String billCode, Long ticketImageId, JSONObject annexJson, Long updateImageId) {
        // Sets org_id in annexJson and, when updateImageId has tickets, writes it to that image's
        // first ticket. The ticket image's first ticket provides the org; the bill's org applies
        // only when there is no ticket image or it has no tickets. Example: a ticket image whose
        // ticket has org 0 returns without falling back to the bill.
        if (ValidatorUtil.isNotEmpty(ticketImageId) && ticketImageId > 0) {
            List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageID(ticketImageId);
            if (ValidatorUtil.isNotEmpty(ticketEntities)) {
                if (ticketEntities.get(0) != null && ticketEntities.get(0).getOrgId() != null && ticketEntities.get(0).getOrgId() != 0L) {
                    annexJson.put("org_id", ticketEntities.get(0).getOrgId());
                    if (ValidatorUtil.isEmpty(updateImageId)) {
                        return;
                    }
                    List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
                    if (ValidatorUtil.isEmpty(updateList)) {
                        return;
                    }
                    ticketService.updateTicketByParam(updateList.get(0).getId(), "ticket", annexJson);
                }
                return;
            }
        }
        if (ValidatorUtil.isNotEmpty(billCode)) {
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            if (ValidatorUtil.isNotEmpty(billEntity)) {
                if (billEntity.getOrgId() != null && billEntity.getOrgId() != 0L) {
                    annexJson.put("org_id", billEntity.getOrgId());
                    if (ValidatorUtil.isEmpty(updateImageId)) {
                        return;
                    }
                    List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
                    if (ValidatorUtil.isEmpty(updateList)) {
                        return;
                    }
                    ticketService.updateTicketByParam(updateList.get(0).getId(), "ticket", annexJson);
                    return;
                }
            }
        }
    }

    @Override
    public String getInvoiceCoverImageBase64(Map<String, Object> billMap, List<Map<String, Object>> ticketList) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("bill", billMap);
        map.put("ticket", ticketList);
        // Template invoiceCover.ftl receives bill and ticket; the HTML becomes a PDF, each page is
        // rendered at 150 DPI, pdfUtil.yPic writes the page list to an output stream, and
        // Thumbnailator re-encodes it at quality 0.3 before Base64 encoding. Any failure is logged
        // and yields an empty string.
        long a = System.currentTimeMillis();
        String htmlFile = freemarkerUtil.printString("invoiceCover.ftl", map);
        long b = System.currentTimeMillis();
        logger.info("获取发票清单ftl模板文件耗时：{}", b - a);
        try {
            ByteArrayOutputStream pdfStream = pdfUtil.createPdf(htmlFile);
            long c = System.currentTimeMillis();
            logger.info("获取发票清单pdf输出流耗时：{}", c - b);
            ByteArrayInputStream input = new ByteArrayInputStream(pdfStream.toByteArray());
            List<BufferedImage> piclist = new ArrayList<>();
            PDDocument doc = PDDocument.load(input);
            PDFRenderer renderer = new PDFRenderer(doc);
            int pageCount = doc.getNumberOfPages();
            for (int i = 0; i < pageCount; i++) {
                BufferedImage image = renderer.renderImageWithDPI(i, 150);
                piclist.add(image);
            }
            if (doc != null) {
                doc.close();
            }
            ByteArrayOutputStream imageOutStream = new ByteArrayOutputStream();
            pdfUtil.yPic(piclist, imageOutStream);
            long d = System.currentTimeMillis();
            logger.info("发票清单pdf转图片耗时：{}", d - c);
            logger.info("生成发票清单图片总耗时：{}", d - a);
            byte[] imageBytes = imageOutStream.toByteArray();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Thumbnails.of(new ByteArrayInputStream(imageBytes))
                    .scale(1.0).outputQuality(0.3)
                    .toOutputStream(baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray()).trim();
        } catch (Exception e) {
            logger.error("生成发票清单图片异常：{}", e.getMessage());
        }
        return "";
    }

    @Override
    public CommonResponse<String> reSharepointUrl(ImageEntity entity, String fileExt, Long tenantId, String billCode, String imageContent) {
        // Uploads Base64 content named <id>.<ext> through syncImageUploadInfo and returns the
        // resulting URL. The response must be JSON with code 1 and a result array; the last entry
        // whose imgNo has text before its first dot supplies imgUrl, prefixed with the configured
        // image URL prefix. An imgNo without a dot throws inside substring and ends in the failure
        // response.
        String imageUrl = "";
        try {
            Map<String, Object> sharepointMap = Maps.newHashMap();
            sharepointMap.put("fileName", entity.getId() + "." + fileExt);
            sharepointMap.put("imageType", entity.getImageType());
            sharepointMap.put("imageBase64", imageContent);
            String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, StringHelp.safeToString(billCode), "", "", sharepointMap);
            if (ValidatorUtil.isEmpty(response)) {
                return CommonResponse.failed("发票清单生成异常：调用sharepoint失败【" + response + "】");
            }
            JSONObject json = JSONObject.parseObject(response);
            if (null == json || json.get("code") == null || !json.getInteger("code").equals(1) || json.get("result") == null) {
                return CommonResponse.failed("发票清单生成异常：调用sharepoint失败【" + response + "】");
            }
            JSONArray imageArray = json.getJSONArray("result");
            if (null != imageArray && imageArray.size() > 0) {
                List<Map<String, String>> imageList = JSONArray.parseObject(imageArray.toString(), List.class);
                for (int i = 0; i < imageList.size(); i++) {
                    Map<String, String> imageInfo = imageList.get(i);
                    String imageIdStr = "";
                    if (imageInfo.containsKey("imgNo") && ValidatorUtil.isNotEmpty(imageInfo.get("imgNo"))) {
                        imageIdStr = imageInfo.get("imgNo").substring(0, imageInfo.get("imgNo").indexOf("."));
                    }
                    if (ValidatorUtil.isNotEmpty(imageIdStr)) {
                        imageUrl = openapiWilmarSettings.getImageUrlPrefix() + imageInfo.get("imgUrl");
                    }
                }
            }
        } catch (Exception e) {
            return CommonResponse.failed("发票清单生成异常：" + e.getMessage());
        }
        if (ValidatorUtil.isEmpty(imageUrl)) {
            return CommonResponse.failed("发票清单生成失败");
        }
        return CommonResponse.ok("成功", imageUrl);
    }

    @Override
    public String saveInvoiceCover(Long tenantId, String billCode, String serialNumber, BaseBillEntity billEntity,
                                   List<Map<String, Object>> mapList, String remark) {
        // Returns an empty string on success or a message for operators. The cover carries the
        // serial number as a barcode and the ticket list for the template. An existing reserved
        // cover image (RESERVED2 YES) is updated in place; otherwise a new attachment image is
        // created.
        Map<String, Object> billMap = Maps.newHashMap();
        billMap.put("billCode", billCode);
        billMap.put("serialNumber", serialNumber);
        billMap.put("purchaserName", billEntity.getPurchaserName());
        billMap.put("purchaserNo", billEntity.getPurchaserNo());
        billMap.put("scanUserName", billEntity.getScanUserName());
        billMap.put("scanTime", DateHelp.getTimeNormalStr(billEntity.getScanCreateTime()));
        billMap.put("imageBase64", BarCodeUtil.getCode(serialNumber));
        billMap.put("count", mapList.size());
        String imageBase64 = getInvoiceCoverImageBase64(billMap, mapList);
        if (ValidatorUtil.isEmpty(imageBase64)) {
            return "发票验真成功，单据【" + billCode + "】，流水号【" + serialNumber + "】自动提交生成发票清单图片失败，请联系运维！";
        }
        byte[] imgBytes = Base64.getDecoder().decode(imageBase64);
        String fileExt = "jpg";
        String fileName = new StringBuilder("image_").append(0).append("_")
                .append(System.currentTimeMillis()).append(".").append(fileExt).toString();
        ImageEntity entity = null;
        List<ImageEntity> sellerList = imageService.selectBillReservedImages(tenantId, billCode, ImageReservedEnum.RESERVED2, YesOrNoEnum.YES.getCode().toString());
        if (sellerList.size() > 0) {
            entity = sellerList.get(0);
        }
        boolean hasCover = false;
        // hasCover refers to the bill's own cover image; a new invoice list image is ordered right
        // after it.
        if (billEntity.getImageId() != null && billEntity.getImageId() > 0) {
            hasCover = true;
        }
        String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(imgBytes));
        if (entity != null) {
            ImageEntity update = new ImageEntity();
            update.setId(entity.getId());
            update.setFileUrl(fileKey);
            update.setFileUrlHandle(fileKey);
            update.setFileType("." + fileExt);
            update.setFileTypeHandle("." + fileExt);
            CommonResponse<String> response = reSharepointUrl(entity, fileExt, tenantId, billCode, imageBase64);
            // The new file is recorded only when the remote upload succeeded; on failure the
            // existing image keeps its old file and the message is returned.
            if (CommonResponse.OK.equals(response.getCode())) {
                update.setFileUrlLocal(response.getResult());
                imageService.updateImageSelective(update);
                return "";
            }
            return "发票验真成功，单据【" + billCode + "】，流水号【" + serialNumber + "】自动提交生成发票清单影像保存失败【" + response.getMessage() + "】，请联系运维！";
        }
        ImageEntity cover = new ImageEntity();
        cover.setTenantId(tenantId);
        cover.setBatchNo(Long.toString(System.currentTimeMillis()));
        cover.setBillCode(billCode);
        cover.setFileUrl(fileKey);
        cover.setFileUrlHandle(fileKey);
        cover.setFileType("." + fileExt);
        cover.setFileTypeHandle("." + fileExt);
        cover.setImageSource(ImageSourceEnum.UPLOAD.getCode());
        cover.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
        // With no cover the new image gets file order 0. Example with a cover image of order 3:
        // the cover becomes 30 and the new image 31, which sort next to each other as text.
        cover.setFileOrder("0");
        if (hasCover) {
            ImageEntity firstImage = imageService.selectOne(tenantId, billEntity.getImageId());
            if (firstImage != null) {
                ImageEntity update = new ImageEntity();
                update.setId(firstImage.getId());
                update.setFileOrder(firstImage.getFileOrder() + "0");
                imageService.updateImageSelective(update);
                cover.setFileOrder(firstImage.getFileOrder() + "1");
            }
        }
        cover.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
        cover.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
        cover.setStatus(ImageStatusEnum.NORMAL.getCode());
        cover.setIsManualUnhook(YesOrNoEnum.NO.getCode());
        cover.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        cover.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
        cover.setIsPublic(IsPublicEnum.SCAN_COLLECT.getCode());
        cover.setFileUrlLocal("-");
        cover.setCreateUserCode(billEntity.getCreateUserCode());
        cover.setBillEntityCode(billEntity.getBillTypeCode());
        cover.setReserved2(YesOrNoEnum.YES.getCode().toString());
        cover.setReserved3(YesOrNoEnum.NO.getCode().toString());
        List<Long> ids = imageService.saveImages(Arrays.asList(cover));
        // For a new image a failed remote upload still returns success; the local URL then stays
        // -.
        if (ids.size() == 0) {
            return "发票验真成功，单据【" + billCode + "】，流水号【" + serialNumber + "】自动提交生成发票清单影像保存失败，请联系运维！";
        }
        cover.setId(ids.get(0));
        CommonResponse<String> response = reSharepointUrl(cover, fileExt, tenantId, billCode, imageBase64);
        if (CommonResponse.OK.equals(response.getCode())) {
            ImageEntity updateCover = new ImageEntity();
            updateCover.setId(ids.get(0));
            updateCover.setFileUrlLocal(response.getResult());
            imageService.updateImageSelective(updateCover);
        }
        return "";
    }

    @Override
    public void backHandleSendData(Long tenantId, String billCode) {
        // Commits each image of the bill with no user and queues the push; shareponitIds lists the
        // images that were uncommitted before this call, since the list is built before the
        // commit.
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return;
        }
        List<Long> sapImageIds = Lists.newArrayList();
        List<Long> sharepointIds = Lists.newArrayList();
        imageEntityList.forEach(r -> {
            sapImageIds.add(r.getId());
            if (ValidatorUtil.isEmpty(r.getIsCommit()) || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                sharepointIds.add(r.getId());
            }
        });
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("sapImageIds", sapImageIds);
        updateImageCommit(paramMap, null, null, null, DateHelp.getNowDate());
        Map<String, Object> sendMap = Maps.newHashMap();
        sendMap.put("handleType", Constants.NUMBER_ZERO);
        sendMap.put("sapImageIds", sapImageIds);
        sendMap.put("shareponitIds", sharepointIds);
        sendMap.put("isCover", false);
        sendMap.put("tenantId", tenantId);
        sendMap.put("billCode", billCode);
        sendMap.put("pageCode", "backCommit");
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMap);
    }










    @Override
    public JSONObject getUserInfoandSalesbillInfo(long tenantId, Map<String, String> params, String billCode, String type, String sellerCode) {
        JSONObject ticket = new JSONObject();
        try {
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if (ValidatorUtil.isNotEmpty(orgs) && ValidatorUtil.isNotEmpty(orgs.getJSONObject(0))) {
                String companyName = orgs.getJSONObject(0).getString("companyName");
                String taxNum = orgs.getJSONObject(0).getString("taxNum");
                ticket.put("purchaser_name0", companyName);
                ticket.put("purchaser_tax_no0", taxNum);
                ticket.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
            }

            // Supplier data is fetched even for an empty sellerCode but only applied when it is
            // set.
            JSONObject sellerInfo = getSellerName(sellerCode);
            if (ValidatorUtil.isNotEmpty(sellerCode)) {
                ticket.put("seller_name0", sellerInfo.getString("enterpriseName"));
                ticket.put("seller_tax_no0", sellerInfo.getString("taxNo"));
            }

        } catch (Exception e) {
            logger.error("查询公司信息失败", e);
        }
        try {
            // Codes embedding a sales bill start with J, then two or four capital letters and ten
            // digits. Example: JABCD1234567890-X yields JABCD1234567890 after the two-letter
            // alternative fails and the four-letter one is tried. A code without this prefix
            // returns the object built so far.
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}");
            Matcher matcher = pattern.matcher(billCode);
            if (!(matcher.find())) {
                return ticket;
            }
            String salesbillNo = matcher.group(0);
            ticket.put("remark", salesbillNo);
            JSONObject salesbill = openapiWilmarUtils.checkSalesbill(tenantId, salesbillNo);
            if (ValidatorUtil.isNotEmpty(salesbill)) {
                if (ValidatorUtil.isNotEmpty(salesbill.getString("currencyKey"))) {
                    ticket.put("currency_type", salesbill.getString("currencyKey"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("orderNo"))) {
                    ticket.put("order_no", salesbill.getString("orderNo"));
                }
            }
        } catch (Exception e) {
            logger.error("业务单信息获取异常", e);
        }
        return ticket;
    }

    private JSONObject getSellerName(String identifierNo) {
        // An empty supplier result is replaced by an empty object, so callers can read fields from
        // it directly.
        JSONObject jsonObject = openapiWilmarUtils.getSupplierData(identifierNo, null);
        if (ValidatorUtil.isEmpty(jsonObject)) {
            return new JSONObject();
        }
        return jsonObject;
    }


    @Override
    public void insertCooperateTicket(JSONObject invoiceMain, JSONArray invoiceDetails, String ticketCode) {
        // Details go to ticketInvoiceDetail whatever ticketCode is, only when the ticket was saved
        // and has no detail rows yet; each row is stamped with a fixed creator name.
        Long ticketId = ticketService.saveOrUpdateTicket(invoiceMain, ticketCode);
        if (null != ticketId && ticketId > 0) {
            if (null != invoiceDetails && invoiceDetails.size() > 0) {
                String detailCode = "ticketInvoiceDetail";
                IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
                if (null != entityClass) {
                    Integer countDetail = ticketDetailService.countTicketDetail(entityClass, ticketId);
                    if (countDetail <= 0) {
                        for (int i = 0; i < invoiceDetails.size(); i++) {
                            JSONObject jsonObject = invoiceDetails.getJSONObject(i);
                            if (null != jsonObject && jsonObject.size() > 0) {
                                jsonObject.put("ticket_id", ticketId);
                                jsonObject.put("create_time", System.currentTimeMillis());
                                jsonObject.put("create_user_name", "协同");
                                ticketDetailService.insertTicketDetail(entityClass, jsonObject);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public JSONObject getSalesInfo(Long tenantId, String billCode) {
        // Same sales bill extraction as getUserInfoandSalesbillInfo plus purchaser and seller
        // numbers; the purchaser name and org come from the org service by company number, the
        // seller name from supplier data.
        JSONObject salesBillInfo = new JSONObject();

        try {
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}");
            Matcher matcher = pattern.matcher(billCode);
            if (!(matcher.find())) {
                return salesBillInfo;
            }
            String salesbillNo = matcher.group(0);
            salesBillInfo.put("remark", salesbillNo);
            JSONObject salesbill = openapiWilmarUtils.checkSalesbill(tenantId, salesbillNo);
            if (ValidatorUtil.isNotEmpty(salesbill)) {
                if (ValidatorUtil.isNotEmpty(salesbill.getString("currencyKey"))) {
                    salesBillInfo.put("currency_type", salesbill.getString("currencyKey"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("orderNo"))) {
                    salesBillInfo.put("order_no", salesbill.getString("orderNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("purchaserTaxNo"))) {
                    salesBillInfo.put("purchaser_tax_no0", salesbill.getString("purchaserTaxNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("purchaserNo"))) {
                    salesBillInfo.put("purchaser_no0", salesbill.getString("purchaserNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("sellerTaxNo"))) {
                    salesBillInfo.put("seller_tax_no0", salesbill.getString("sellerTaxNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("sellerNo"))) {
                    salesBillInfo.put("seller_no0", salesbill.getString("sellerNo"));
                }

                if (ValidatorUtil.isNotEmpty(salesbill.getString("purchaserNo"))) {
                    Map<String, String> params = new HashMap<>();
                    params.put("tenantId", String.valueOf(tenantId));
                    params.put("companyNo", salesbill.getString("purchaserNo"));
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if (ValidatorUtil.isNotEmpty(orgs) && ValidatorUtil.isNotEmpty(orgs.getJSONObject(0))) {
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        salesBillInfo.put("purchaser_name0", companyName);
                        salesBillInfo.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("sellerNo"))) {
                    JSONObject sellerInfo = getSellerName(salesbill.getString("sellerNo"));
                    if (ValidatorUtil.isNotEmpty(sellerInfo)) {
                        salesBillInfo.put("seller_name0", sellerInfo.getString("enterpriseName"));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("业务单信息获取异常", e);
        }
        return salesBillInfo;
    }

    /**
     * 处理发票税号编号关系
     *
     * @param ticketJson
     * @param jsonObject
     */
    public void handleTicketSellerNo(JSONObject ticketJson, JSONObject jsonObject) {
        // 发票税号与编号关系

        if (ValidatorUtil.isEmpty(ticketJson) || jsonObject == null) {
            return;
        }
        // Within this class it is called from the checkModel 2 path. seller_no0 is added to the
        // update when the ticket has a seller tax number but no seller number and the supplier
        // lookup by tax number returns an identifierNo.
        String sellerTaxNo = ticketJson.getString("seller_tax_no0");
        if (ValidatorUtil.isEmpty(sellerTaxNo)) {
            // seller_tax_no 为空无需操作
            return;
        }
        String sellNo = ticketJson.getString("seller_no0");
        if (ValidatorUtil.isNotEmpty(sellNo)) {
            // seller_no0字段非空
            return;
        }

        JSONObject result = openapiWilmarUtils.getSupplierData(null, sellerTaxNo);
        if (result != null && ValidatorUtil.isNotEmpty(result.getString("identifierNo"))) {
            jsonObject.put("seller_no0", result.getString("identifierNo"));
        }
    }

    @Override
    public void onlyRestlevel(Long tenantId, String billCode) {
        // Same level walk as resetLevel and the same finished-recognition gate, but nothing is
        // hooked: only billImageId and ticketImageId, attachment org ids and the sales-list
        // mapping are updated. An empty image list returns at once.
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        if (imageEntities.stream().anyMatch(
                image -> !RecStatusEnum.FINISH_REC.getCode().equals(image.getRecStatus())
        )) {
            logger.info("单据未完全识别，取消层级计算。单据号：" + billCode);
            return;
        }
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条", tenantId, billCode, imageEntities.size());

        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Integer isPublic = 1;
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL: {
                    if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
                    }
                    imageIds.clear();
                    BaseBillEntity billEntity = baseBillService.selectBillDataByImageId(entity.getId());
                    billCode = (billEntity != null ? billEntity.getBillCode() : null);
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                }
                case TICKET:
                case MANY: {
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                }
                case ATTACHMENT:
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            if (!billImageId.equals(entity.getBillImageId()) || !ticketImageId.equals(entity.getTicketImageId())) {
                imageService.updateImageLevel(entity.getId(), entity.getImageType(), billImageId, ticketImageId);
                // 修改层级后更新一下附件影像中的相关字段
                if (ImageTypeEnum.ATTACHMENT.getCode().equals(entity.getImageType())) {
                    setAnnexOrgId(tenantId, billCode, ticketImageId, new JSONObject(), entity.getId());
                }
            }
            imageIds.add(entity.getId());
        }
        if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
        }
        //修复因为层级计算丢失相关的附件影像
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }

    @Override
    public void sendVerifyAndCalc(Long tenantId, String ticketCode, Long ticketId, Long userId, String userName) {
        // Sends verification and recomputes in one write. A missing ticket makes checkedVerify
        // return only check_task_id, so check_status is null and nothing is saved. The check
        // fields are computed from the stored row before the new status is written, and computed
        // fields win where keys overlap.
        Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket", ticketCode, ticketId);
        Map<String, Object> updateMap = checkedVerify(tenantId, ticketCode, entityMap, userId, userName);
        if (updateMap.size() > 0) {
            if (updateMap.get("check_status") == null) {
                return;
            }
            Long imageId = Long.valueOf(entityMap.get("image_id").toString());
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(entityMap));
            if (null != updateJson && updateJson.size() > 0) {
                updateJson.entrySet().forEach(r -> updateMap.put(r.getKey(), r.getValue()));
            }
            Integer count = ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
            if (count > 0) {
                updateImageExceWarnData(tenantId, imageId);
            }
        }
    }

    @Override
    public void afterVerify(Long ticketID) {
        // 处理生成税局流水号
        handleAssociatedTicketSerialNumber(ticketID);
    }

    public void handleAssociatedTicketSerialNumber(Long ticketID) {

        logger.info("-----handleAssociatedTicketSerialNumber:{}", ticketID);
        // Gives a verified ticket from one of the three listed is_public sources a serial number
        // once. Tickets sharing batch and purchaser tax number share one number: the first
        // existing one is copied; otherwise a new one is generated from bill type, ticket code,
        // ticket type and purchaser number.
        TicketEntity ticketEntity = ticketService.selectBaseTicketById(ticketID);
        List<Integer> isPublicList = new ArrayList<>(Arrays.asList(new Integer[]{IsPublicEnum.SAP.getCode(), IsPublicEnum.WGO.getCode(),
                IsPublicEnum.BMS.getCode()}));
        if (ticketEntity == null
                || !CheckStatusEnum.SUCCESS.getCode().equals(ticketEntity.getCheckStatus())
                // 仅处理SAP、WGO、BMS来源的发票
                || !isPublicList.contains(ticketEntity.getIsPublic())
                // 已有流水号则不更新
                || ValidatorUtil.isNotEmpty(ticketEntity.getSerialNumber())) {
            return;
        }
        String serialNumber = "";
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(ticketEntity.getBatchNo(), ticketEntity.getPurchaserTaxNo0());
        TicketEntity existTicketEntity = ticketEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getSerialNumber())).findFirst().orElse(null);
        if (existTicketEntity != null) {
            serialNumber = existTicketEntity.getSerialNumber();
        } else {
            String billTypeCode = StringHelp.safeToString(ticketEntity.getBillEntityCode());
            String ticketCode = StringHelp.safeToString(ticketEntity.getTicketCode());
            String invoiceType = StringHelp.safeToString(ticketEntity.getTicketType());
            String purchaserNo = StringHelp.safeToString(ticketEntity.getPurchaserNo0());
            //生成流水号
            serialNumber = ticketSerialNumberService.generateSerialNumber(billTypeCode, ticketCode, invoiceType, purchaserNo, null);
        }

        TicketEntity update = new TicketEntity();
        update.setId(ticketEntity.getId());
        update.setSerialNumber(serialNumber);
        ticketService.updateBaseTicket(update);
    }
}
