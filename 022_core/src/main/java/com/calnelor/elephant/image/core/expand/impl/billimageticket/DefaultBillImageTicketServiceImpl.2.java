package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.business.util.TextRateUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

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
    protected VerifyUtils verifyUtils;
    @Autowired
    protected ConfigSettingsService configSettingsService;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    protected TicketDetailService ticketDetailService;
    @Autowired
    protected RedisUtils redisUtils;
    @Autowired
    private TaskQueueService taskQueueService;
    @Autowired
    protected TicketFacade ticketFacade;
    @Autowired
    private TicketSupport ticketSupport;
    @Autowired
    protected MultiOQSUtil multiOQSUtil;
    @Autowired
    private UserCenterFacade userCenterFacade;
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void insertOrUpdateRecogInfo(final TicketRecogBean recogBean) {
        // Multi-ticket recognitions get their many-data insert first, then each entry is still
        // saved one by one below.
        if (YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore())) {
            ticketService.insertTicketManyData(recogBean);
        }
        // An empty recognition list is replaced by a single bare "ticketAttachment" entry, so each
        // scan still produces one ticket row and one exception-warning message.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            final Map<String, Object> map = Maps.newHashMap();
            map.put("entityCode", "ticketAttachment");
            recogBean.setRecogList(Arrays.asList(map));
        }
        recogBean.getRecogList().forEach(r -> {
            final String entityCode = r.get("entityCode") != null ? r.get("entityCode").toString() : "ticketAttachment";
            final Long ticketId = this.saveTicketData(r, entityCode, recogBean);
            // A null id means nothing was saved, so detail, verification and the warning message
            // are skipped for that entry only.
            if (null == ticketId) {
                return;
            }
            // The ticket is reloaded after saving so detail, pdf verification and the verify task
            // see the stored row, including its id and ticket_code.
            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);
            this.saveTicketDetail(r, entityMap, recogBean);
            // pdf类型的单证验真处理
            ticketFacade.pdfVerify(entityMap);
            // 如果需要自动发送验真 则发起验真
            boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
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
                // A failure to start auto-verification is only logged, so the warning message
                // below is still sent and the rest of the list is processed.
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
            paramMap.put("sourceType", "1");
            final Map<String, Object> headers = new HashMap<>();
            // The tenant code goes in the message headers rather than the body; the consumer of
            // checkTicketExceWarnQueue reads it from there.
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(recogBean.getTenantId()));
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
        });
    }

    private Long saveTicketData(final Map<String, Object> ticketInfo, final String ticketCode, final TicketRecogBean recogBean) {
        // The recognition JSON is modified in place: scan_time and a derived invoice type are
        // added to the caller's object.
        JSONObject recogJson = (ticketInfo.get("recogJson") != null) ? (JSONObject) ticketInfo.get("recogJson")
                : new JSONObject();
        recogJson.put("scan_time", System.currentTimeMillis());
        // 增加票种判定
        if (ValidatorUtil.isEmpty(recogJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
            if (null != invoiceTypeEnum) {
                recogJson.put(EntityMeta.Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
            }
        }
        Long ticketId = null;
        boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());
        // The per-tenant "ticket_repeat_field" setting decides which fields count as a duplicate.
        // A match reuses the first hit's id, turning the save into an update of that ticket.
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
        // Recognized values overwrite the stored row's values for the same keys; stored keys
        // absent from recognition are kept.
        if (recogJson.size() > 0) {
            entityMap.putAll(recogJson);
        }
        handleTicketAddFlag(entityMap, ticketCode, ticketId, recogBean);
        ticketId = ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);

        final String invoiceNo = MapUtils.getString(entityMap, EntityMeta.Ticket.INVOICE_NO.code());
        logger.info("保存特殊票种 invoiceNo={} {}",invoiceNo, JSON.toJSONString(recogBean.getDiscernObjs()));
        // Special-invoice data is saved only when a discern object has the same invoiceNo as the
        // saved ticket. getDiscernObjs() is dereferenced without a null check, so it must not be
        // null here.
        if (ValidatorUtil.isNotEmpty(invoiceNo)) {
            final Optional<JSONObject> disOptional = recogBean.getDiscernObjs().stream().filter(p -> org.apache.commons.lang3.StringUtils.equals(invoiceNo, p.getString("invoiceNo"))).findAny();
            if(disOptional.isPresent()) {
                ticketSupport.saveSpecialInvoiceToUltraman(ticketId, recogBean.getTenantId(), disOptional.get());
            }
        }
        return ticketId;
    }

    protected void saveTicketDetail(final Map<String, Object> ticketInfo, final Map<String, Object> entityMap, final TicketRecogBean recogBean) {
        if (ticketInfo.get("items") == null ) {
            return;
        }
        final JSONArray jsonArray = (JSONArray) ticketInfo.get("items");
        // 保存detail
        if (null == entityMap) {
            return;
        }
        // The detail entity is named by appending "Detail" to the stored ticket_code. If no such
        // entity class exists, details are silently not saved.
        final String detailCode = entityMap.get("ticket_code").toString() + "Detail";
        final IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null == entityClass) {
            return;
        }
        final Long subTicketId = Long.valueOf(entityMap.get("id").toString());
        final Integer countDetail = ticketDetailService.countTicketDetail(entityClass, subTicketId);
        // Details are written only once per ticket. When any already exist, a re-recognition
        // leaves them untouched, even if its items differ.
        if (countDetail > 0) {
            // 详情已经存在
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Null or empty item objects are skipped rather than stored as blank rows.
            if (null == jsonObject || jsonObject.size() <= 0) {
                continue;
            }
            jsonObject.put("ticket_id", subTicketId);
            jsonObject.put("items.id", subTicketId);
            jsonObject.put("create_time", System.currentTimeMillis());
            jsonObject.put("create_user_id", recogBean.getScanUserId());
            jsonObject.put("create_user_name", recogBean.getScanUserName());
            // A missing tax_rate is formatted from an empty string instead of failing.
            jsonObject.put(EntityMeta.TicketInvoiceDetail.TAX_RATE_FORMAT.code(),
                    TextRateUtil.format(Optional.ofNullable(jsonObject.get("tax_rate")).map(Object::toString).orElse("")));
            ticketDetailService.insertTicketDetail(entityClass, jsonObject);
        }
    }

    @Override
    public Map<String, Object> checkedVerify(final Long tenantId, final String ticketCode, Map<String, Object> entityMap,
                                             final Long userId, final String userName) {
        final Map<String, Object> updateMap = Maps.newHashMap();
        // check_task_id is always reset, so early returns clear any earlier task id.
        updateMap.put("check_task_id", "");
        if (null == entityMap) {
            return updateMap;
        }
        // 1、读取验真字段的配置
        final List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId,
                "ticket_check_content");
        // If the dictionary lists an item code twice, the first entry wins instead of throwing on
        // the duplicate key.
        final Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        // 验真取单证表的票种
        if (ValidatorUtil.isEmpty(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
            updateMap.put("check_remark", "当前单证类型不支持验真.");
            return updateMap;
        }
        // The dictionary lookup uses the stored invoice type, not the ticketCode argument.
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
        // An empty set of verify fields gives DEFAULT status, not NOT_CHECK, which marks a
        // configuration gap rather than an unsupported type.
        if (null == verifyJson || verifyJson.size() == 0) {
            updateMap.put("check_status", CheckStatusEnum.DEFAULT.getCode());
            updateMap.put("check_remark", "当前单证类型验真字段未配置.");
            return updateMap;
        }
        final String response = verifyUtils.sendVerifyRequest(tenantId,
                JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        // An empty response and a response with no "code" both count as FAILED, so the status can
        // be retried later.
        if (StringHelp.safeIsEmpty(response)) {
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
            return updateMap;
        }
        JSONObject jsonObject = JSONObject.parseObject(response);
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
        // When present, result and message overwrite the reset task id and remark.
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
        String billCode = null;
        // 1、识别信息或单据号为空则抛出异常
        if (null == billRecogBean || ValidatorUtil.isEmpty(billRecogBean.getRecogInfo())
                || ValidatorUtil.isEmpty(billCode = billRecogBean.getRecogInfo().getString("bill_code"))) {
            throw new ElephantException("单据号不能为空");
        }
        String billTypeCode = billRecogBean.getBillTypeCode();
        if (ValidatorUtil.isEmpty(billTypeCode)) {
            billTypeCode = configDictionaryService.select(billRecogBean.getTenantId(), "default_bill_type");
        }
        if (ValidatorUtil.isEmpty(billTypeCode) || "baseBill".equals(billTypeCode)) {
            billTypeCode = "salesBill";
        }

        // 2、加分布式锁，判断业务单是否已存在
        final String lockKey = String.format("image:bill_recog_%s_%s", billRecogBean.getTenantId(), billCode);
        boolean getLock = false;
        try {
            // Waits up to 2000 ms for a Redis lock keyed by tenant and bill code, so two
            // recognition results for one bill cannot both see "not found" and insert twice. The
            // lock value equals the key, and release passes the same pair, so only the matching
            // holder frees it.
            getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 10000, 5, 2000L);
            if ( !getLock ){
               // When the lock is not acquired, this recursive call's return value is discarded
               // and execution falls through to the lookup and insert without holding the lock.
               // Repeated lock failures nest one stack frame per attempt.
               this.insertOrUpdateBillRecogInfo(billRecogBean);
            }
            final BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(billRecogBean.getTenantId(),
                    billCode);
            if (ValidatorUtil.isEmpty(baseBillEntity)) {
                // 3.1、为空则添加
                final JSONObject createJson = new JSONObject();
                createJson.putAll(billRecogBean.getRecogInfo());
                createJson.put("tenant_id", billRecogBean.getTenantId());
                createJson.put("image_id", billRecogBean.getImageId());
                // This stores the bean's raw type code, which may be empty, while the insert below
                // uses the resolved billTypeCode. An empty code or "baseBill" falls back to
                // "salesBill".
                createJson.put("bill_type_code", billRecogBean.getBillTypeCode());
                createJson.put("batch_no", billRecogBean.getBatchNo());
                createJson.put("scan_create_time", System.currentTimeMillis());
                createJson.put("scan_user_id", billRecogBean.getScanUserId());
                createJson.put("scan_user_name", billRecogBean.getScanUserName()); // 单据识别时候的扫描用户名称
                createJson.put("is_public", billRecogBean.getIsPublic());
                createJson.put("bill_data_status", BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                createJson.put("exception_count", 0);
                createJson.put("ticket_count", 0);
                // An image_count that came with the recognition info is kept; only a missing one
                // defaults to 0.
                if ( !createJson.containsKey("image_count")) {
                    createJson.put("image_count", 0);
                }
                createJson.put("warning_count", 0); // 单据设置0
                createJson.put("logistics_status", 0); // 物流状态
                createJson.put("sign_status", 0); // 签收状态
                createJson.put("back_type", 0); // 退单 默认未退单
                createJson.put("verify_status", 0); // 验单状态 默认未验单
                createJson.put("verify_hang_type", 0); // 验单挂起状态 默认未挂起
                createJson.put("unquality_type", 0); // 不合格状态 默认未不合格
                createJson.put("package_code", "");
                createJson.put("hang_type", 0);
                createJson.put("create_time", System.currentTimeMillis());
                createJson.put("create_user_id", billRecogBean.getScanUserId());
                createJson.put("create_user_name", billRecogBean.getScanUserName());
                final Optional<UserDto> userOptional = userCenterFacade.getUserById(billRecogBean.getScanUserId(), billRecogBean.getTenantId() );
                userOptional.ifPresent( u -> createJson.put("bill_create_email",u.getEmail()));
                return baseBillService.insertBillData(billTypeCode, createJson);
            } else { // 3.2更新
                billTypeCode = baseBillEntity.getBillTypeCode();
                // On update, the image previously linked to the bill is deleted before the new
                // image id is written. An id of null or 0 means no earlier image, so nothing is
                // deleted.
                if (baseBillEntity.getImageId() != null && baseBillEntity.getImageId() > 0) {
                    imageService.deleteImages(Arrays.asList(baseBillEntity.getImageId()));
                }
                final JSONObject update = new JSONObject();
                // The new recognition fields overwrite the stored ones, and the bill keeps the
                // type code it already has, not the one resolved above.
                update.putAll(billRecogBean.getRecogInfo()); // 以新的编辑保存为主
                update.put("image_id", billRecogBean.getImageId());
                update.put("scan_user_id", billRecogBean.getScanUserId());
                update.put("scan_user_name", billRecogBean.getScanUserName()); // 单据识别时候的扫描用户名称
                update.put("update_time", System.currentTimeMillis());
                update.put("scan_create_time", System.currentTimeMillis());
                update.put("prepayment_time", System.currentTimeMillis());
                update.put("batch_no", billRecogBean.getBatchNo());
                baseBillService.updateBillData(billTypeCode, baseBillEntity.getId(), update);
                return baseBillEntity.getId();
            }
        } catch (Exception e) {
            logger.error("单据处理异常", e);
            return null;
        } finally {
            // 释放锁
            if( getLock ) {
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
        // imageIds must not be null: its size is logged before any check.
        logger.info("自动挂接：租户【{}】业务单【{}】影像数【{}】id【{}】", tenantId, billCode, imageIds.size(), imageIds);
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        // This may return no bill; that result is passed on unchanged to image and ticket
        // handling.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // 1、图片重签处理
        List<Long> ids = imageService.autoHookImages(tenantId, baseBillEntity, imageIds, isPublic);
        // 2、更新票
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, billCode, baseBillEntity);
        // 3、图片数据删除 由重签产生，需删除原图片主数据以及票数据
        if (ValidatorUtil.isNotEmpty(ids)) {
            // Re-signing returns ids of superseded images, whose image and ticket data are removed
            // before the repeat check runs.
            deleteImageAndTicketByImageIds(tenantId, ids);
        }
        // 4、校验重号 根据不同操作判断是否为退单或重复
        this.checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        logger.info("===================autoHook: " + imageIds.toString());
        // 5、更新单据识别信息
        updateRecogBillInfo(tenantId, billCode);
        return true;
    }

}
