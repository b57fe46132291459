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

    @Autowired
    private BeanDispatcher beanDispatcher;

    @Autowired
    protected OpenapiWilmarUtils openapiWilmarUtils;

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

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${checkModel:1}")
    private Integer checkModel;

    @Value("${billAutoCommitEnable:0}")
    private Integer billAutoCommitEnable;

    @Autowired
    private TicketSerialNumberService ticketSerialNumberService;

    @Autowired
    protected BizRuleService bizRuleService;


    @Override
    public boolean deleteBillData(Long tenantId, List<String> billCodes, boolean isPrePayment) {
        // Each step is ANDed into result, so the method reports false if either the image/ticket
        // deletion or the bill deletion failed, but all steps still run.
        boolean result = true;
        // 根据单据编号获取影像ID
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);

        // Images and tickets are removed before the bill rows, while the bill codes can still be
        // resolved to image IDs.
        result = deleteImageAndTicketByImageIds(tenantId, imageIds) && result;

        // 删除单据
        result = (baseBillService.deleteListBillData(tenantId, billCodes) > 0) && result;

        return result;
    }

    @Override
    public boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds) {
        logger.info("删除影像单证:{}", imageIds);
        // An empty or null ID list is treated as nothing to delete and reported as success.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return true;
        }
        // 影像对应单据编号
        List<String> billCodes = imageService.selectImages(tenantId, imageIds).stream().map(ImageEntity::getBillCode).collect(Collectors.toList());

        // Repeat and reuse checks run before the images are deleted, while the tickets they
        // inspect still exist.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.DELETE, null);
        boolean isSuccess = imageService.deleteImages(tenantId, imageIds);

        // The ticket delete reports success only when at least one row is removed, so images with
        // no tickets log a failure here.
        isSuccess = (ticketService.deleteBaseTicketByImageIds(imageIds) > 0) && isSuccess;
        if (!isSuccess) {
            logger.info("删除单证失败:{}", imageIds);
        }

        // 消息队列重新计算单据
        billCodes.stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).forEach(billCode -> {
            // Each affected bill is reset and then queued for recalculation, because removing its
            // images changes its counts and exception state.
            resetLevel(tenantId, billCode);

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "影像删除重算单据");
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap);
        });

        // Always returns true; partial failures are only logged above.
        return true;
    }

    @Override
    public Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketDataIds, String ticketCode) {
        List<TicketEntity> entities = ticketService.selectTicketList(ticketDataIds, ticketCode);
        if (ValidatorUtil.isEmpty(entities)) {
            logger.warn("没有找到可操作的数据ticketIds:【{}】", ticketDataIds);
            return new HashMap<>();
        }
        JSONArray results = bizRuleService.ticketDataDelete(tenantId, entities);
        if (ValidatorUtil.isEmpty(results)) {
            throw new ElephantException("网络异常，请稍后重试");
        }
        List<Long> imageIds = new ArrayList<>();
        List<Long> ticketIds = new ArrayList<>();
        String message = null;
        // Results are matched to entities by index, so the rule service must answer in the same
        // order and with no fewer entries than entities was given.
        for (int i = 0; i < results.size(); i++) {
            JSONObject obj = results.getJSONObject(i);
            TicketEntity entity = entities.get(i);
            if (obj.getBooleanValue("flag")) {
                imageIds.add(entity.getImageId());
                ticketIds.add(entity.getId());
            } else {
                // Only the message of the last rejected ticket is kept, and it becomes the error
                // text if none succeeded.
                message = obj.getString("message");
            }
        }
        // Fails as a whole only when every ticket was rejected; a partial success returns just the
        // accepted IDs.
        if (ValidatorUtil.isEmpty(ticketIds)) {
            throw new ElephantException(message);
        }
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
        // Returns false without changing the bill while any image is still being recognized, so a
        // later call must redo the calculation.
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
        if (ValidatorUtil.isNotEmpty(baseBillEntity)) {
            JSONObject update = new JSONObject();

            long imageCount = imageService.countImageByBillCode(tenantId, billCode);
            // These counts are read before the bill-level check, and that check's own warning or
            // error adds one to each count below.
            int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
            int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
            int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "");

            // The bill-level exception and warning check is dispatched per tenant, and its result
            // fields are merged into the update.
            JSONObject bill = beanDispatcher.dispatch(tenantId, DefaultBillExeptionWarnService.class).check(baseBillEntity);
            Integer isWarning = YesOrNoEnum.NO.getCode();
            Integer isException = YesOrNoEnum.NO.getCode();

            update.putAll(bill);

            Integer imageException = ImageExceptionStatusEnum.NO.getCode();

            if (ValidatorUtil.isNotEmpty(update.getString("warning_info"))) {
                warningCount++;
            }
            if (ValidatorUtil.isNotEmpty(update.getString("exception_info"))) {
                exceptionCount++;
            }

            // An error takes precedence: when both counts are positive, imageException ends as
            // ERROR because this block runs second.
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
            // The bill is marked complete only here, after both image and ticket calculations have
            // finished.
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            // 修改单据状态
            baseBillService.updateByBillIdSelective(baseBillEntity.getId(), update);

            // websocket
            JSONObject mqMessage = new JSONObject();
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
        // Multi-ticket recognition results are first written through insertTicketManyData before
        // the per-entry loop.
        if (YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore())) {
            ticketService.insertTicketManyData(recogBean);
        }
        // With no recognition entries, a single placeholder entry is added so a ticketAttachment
        // ticket is still created for the image.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("entityCode", "ticketAttachment");
            recogBean.setRecogList(Arrays.asList(map));
        }

        recogBean.getRecogList().stream().forEach(r -> {
            String entityCode = "ticketAttachment";
            if (r.get("entityCode") != null) {
                entityCode = r.get("entityCode").toString();
            }
            // A null ID means nothing was saved, so the detail and checks for this entry are
            // skipped; return only leaves this lambda.
            Long ticketId = saveTicketData(r, entityCode, recogBean);
            if (null == ticketId) {
                return;
            }
            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);
            saveTicketDetail(r, entityMap, recogBean);

            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(recogBean.getTenantId(), Arrays.asList(recogBean.getImageId()));
            if (ValidatorUtil.isNotEmpty(ticketEntityList)) {
                // When the image already has tickets, the repeat and reuse handling covers them;
                // otherwise the new ticket is queued for exception and warning checks on its own.
                handleTicketRepeatAndReuse(ticketEntityList.get(0).getTenantId(), ticketEntityList, OperateEnum.INSERT);
            } else {
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", ticketId);
                paramMap.put("ticketCode", entityCode);
                paramMap.put("source", "识别结果保存计算单证");
                paramMap.put("sourceType", "1");
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
            }
        });
    }

    /**
     * Saves one recognition entry as a ticket. When the tenant's configured repeat fields match an
     * existing ticket on the image, that ticket is updated in place instead of inserted, and its
     * ID is returned.
     */
    private Long saveTicketData(Map<String, Object> ticketInfo, String ticketCode, TicketRecogBean recogBean) {
        // 识别结果写进单证表
        JSONObject recogJson = new JSONObject();
        if (ticketInfo.get("recogJson") != null) {
            recogJson = (JSONObject) ticketInfo.get("recogJson");
        }

        Long ticketId = null;
        String configField = configDictionaryService.selectItem(recogBean.getTenantId(), "ticket_repeat_field", ticketCode);
        List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode, recogBean.getImageId(), recogBean.getTenantId(), recogJson, configField);
        if (!CollectionUtils.isEmpty(itemList)) {
            // Only the first matching ticket is reused when several match.
            ticketId = Long.valueOf(itemList.get(0).get("id").toString());
        }

        Map<String, Object> entityMap = Maps.newHashMap();
        if (null != ticketId && ticketId > 0L) {
            entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        }
        if (ValidatorUtil.isEmpty(entityMap)) {
            entityMap = Maps.newHashMap();
        }
        // Recognized values overwrite the stored fields of a matched ticket, so re-recognition
        // refreshes it.
        if (null != recogJson && recogJson.size() > 0) {
            entityMap.putAll(BeanUtils.convertJSON(recogJson));
        }

        // The verify step runs only when the tenant enables ticket_auto_send_verify; it defaults
        // to false.
        boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
        if (isSupport) {
            Map<String, Object> updateMap = checkedVerify(recogBean.getTenantId(), ticketCode, entityMap, recogBean.getScanUserId(), recogBean.getScanUserName());
            if (updateMap.size() > 0) {
                entityMap.putAll(updateMap);
            }
        }
        return ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);

    }

    /**
     * Detail rows are written only once per ticket: if any rows already exist for it, the new
     * items are ignored.
     */
    private void saveTicketDetail(Map<String, Object> ticketInfo, Map<String, Object> entityMap, TicketRecogBean recogBean) {
        if (ticketInfo.get("items") == null) {
            return;
        }
        JSONArray jsonArray = (JSONArray) ticketInfo.get("items");
        if (null == entityMap) {
            return;
        }

        // The detail entity code is the ticket code with "Detail" appended, so "invoice" becomes
        // "invoiceDetail"; ticket types without such an entity class have no detail rows.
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

            // Null or empty item objects are skipped; each kept item is linked to the ticket and
            // stamped with the scan user and the current time.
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

}
