package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketDetailService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.ReceiveStatus;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RegExUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Desc: 单据-图片-单证关系公共方法
 **/
@Service
@Dispatch(isDefault = true)
@Primary
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    /**
     * 单据服务
     */
    @Autowired
    protected CompareBaseBillService baseBillService;
    /***
     * 图片服务
     */
    @Autowired
    protected CompareImageService imageService;

    /**
     * 单证服务
     */
    @Autowired
    protected CompareTicketService ticketService;

    /**
     * 队列工具
     */
    @Autowired
    protected MQUtils rabbitmqUtils;

    /**
     * paas验真服务
     */
    @Autowired
    protected VerifyUtils verifyUtils;

    /**
     * 配置服务
     */
    @Autowired
    protected ConfigSettingsService configSettingsService;

    /**
     * 单证字典
     */
    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    /**
     * 单证明细
     */
    @Autowired
    protected CompareTicketDetailService ticketDetailService;

    /**
     * 分布式锁
     */
    @Autowired
    protected RedisUtils redisUtils;

    @Autowired
    private TaskQueueService taskQueueService;

    /**
     * 单证
     */
    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private ConfigService configService;

    @Autowired
    private CompareTicketService compareTicketService;

    /**
     * 多OQS工具
     */
    @Autowired
    private MultiOQSUtil multiOQSUtil;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());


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
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._3.getCode());
            return;
        }

        // 单证对比配置
        Map<String, TicketCompareConfig> ticketCompareConfigMap = compareTicketService.queryTicketCompareConfig(billEntity.getTenantId());
        // With no compare config for the tenant, no status is written, and the bill keeps its
        // current value.
        if (MapUtils.isEmpty(ticketCompareConfigMap)){
            return;
        }

        // The same request, filtered by tenant, bill code and configured invoice types, is counted
        // against both the main ticket entity and the compare ticket entity. Equal counts, for
        // example 3 and 3, give status 3. Unequal counts, for example 3 and 2, give status 2. Zero
        // and zero also gives status 3.
        ConditionQueryRequest countRequest = new RequestBuilder()
                .field(EntityMeta.CompareTicket.TENANT_ID.code(), ConditionOp.eq, billEntity.getTenantId())
                .field(EntityMeta.CompareTicket.BILL_CODE.code(), ConditionOp.eq, billEntity.getBillCode())
                .field(EntityMeta.CompareTicket.INVOICE_TYPE.code(), ConditionOp.in, ticketCompareConfigMap.keySet())
                .build();
        int mainCount = ticketService.countByCondition(EntityMeta.Ticket.code(), countRequest);
        int compareCount = ticketService.countByCondition(EntityMeta.CompareTicket.code(), countRequest);
        if (mainCount == compareCount){
            jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._3.getCode());
            return;
        }

        jsonObject.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._2.getCode());
    }

    @Override
    public void insertOrUpdateRecogInfo(TicketRecogBean recogBean) {
        boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());
        if (isMore) {
            ticketService.insertTicketManyData(recogBean);
        }
        // An empty recognition list is replaced by one entry holding only the entity code. This
        // way a compare ticket attachment record is still created or updated for the image.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            Map<String,Object> map = Maps.newHashMap();
            map.put("entityCode",EntityMeta.CompareTicketAttachment.code());
            recogBean.setRecogList(Arrays.asList(map));
        }
        recogBean.getRecogList().stream().forEach(r -> {
            String entityCode = EntityMeta.CompareTicketAttachment.code();
            if (r.get("entityCode") != null) {
                entityCode = r.get("entityCode").toString();
            }
            // 识别的单证保存
            Long ticketId = saveTicketData(r, entityCode, recogBean);
            // When no ticket was saved, this entry is skipped. Detail, verification, messaging and
            // post-handling all depend on the saved id.
            if (null == ticketId) {
                return;
            }

            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);

            //保存单证明细
            saveTicketDetail(r, entityMap, recogBean);

            ticketFacade.pdfVerify(entityMap);

            //配置开启时自动发起验真
            boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
            if (isSupport) {
                final ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder().tenantId(recogBean.getTenantId())
                        .ticketMap(entityMap)
                        .userId(recogBean.getScanUserId())
                        .userName(recogBean.getScanUserName())
                        .build());
                // A failure to start auto verification is only logged, so the queue message and
                // post-handling below still run.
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
            // The tenant code header lets the consumer resolve the tenant-specific storage for
            // this ticket.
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
        JSONObject recogJson = ticketInfo.get("recogJson") != null ? (JSONObject) ticketInfo.get("recogJson") : new JSONObject();
        // The scan time is written into the recognised JSON itself, so it is saved with the ticket
        // as a field.
        recogJson.put("scan_time", System.currentTimeMillis());
        // 置入发票类型
        if (ValidatorUtil.isEmpty(recogJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            // The compare prefix is stripped and the first letter lowercased to get the main
            // ticket code. For example, a code compareXyz becomes xyz, and that code is looked up
            // in InvoiceTypeEnum. Codes with no match leave the invoice type unset.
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
        List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode, recogBean.getImageId(), recogBean.getTenantId(),
                recogJson, configField,isMore);
        if (!CollectionUtils.isEmpty(itemList)) {
            // Only the first duplicate match is reused, and its fields are overlaid by the new
            // recognition result.
            ticketId = Long.valueOf(itemList.get(0).get("id").toString());
        }

        Map<String, Object> entityMap = Maps.newHashMap();
        if (null != ticketId && ticketId > 0) {
            // 查询已有单证
            entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        }
        if (null != recogJson && recogJson.size() > 0) {
            entityMap.putAll(recogJson);
        }

        // This runs before saving, with ticketId still null for a new ticket, so the flag can tell
        // insert from update.
        handleTicketAddFlag(entityMap, ticketCode, ticketId, recogBean);
        // 新建或更新单证
        ticketId = ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);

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
        if (ticketInfo.get("items") == null) {
            return;
        }
        JSONArray jsonArray = (JSONArray) ticketInfo.get("items");
        if (null == entityMap) {
            return;
        }
        // The detail entity is named by appending Detail to the stored ticket code. Ticket types
        // with no such entity have no details saved.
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
        // Details are written only once per ticket. A later recognition of the same ticket never
        // replaces existing detail rows.
        if (countDetail > 0) {
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Null or empty item objects are skipped, not inserted as blank rows.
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

    @Override
    public Map<String, Object> checkedVerify(Long tenantId, String ticketCode, Map<String, Object> entityMap, Long userId, String userName) {
        Map<String, Object> updateMap = Maps.newHashMap();
        // Every result clears check_task_id unless a task id comes back from the verification
        // service.
        updateMap.put("check_task_id", "");
        if (null == entityMap) {
            return updateMap;
        }
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        // If there are duplicate item codes, the first item is kept.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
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
        JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
        // An empty verification field set gives DEFAULT rather than NOT_CHECK. This marks a
        // configuration gap rather than an unsupported type.
        if (null == verifyJson || verifyJson.size() == 0) {
            updateMap.put("check_status", CheckStatusEnum.DEFAULT.getCode());
            updateMap.put("check_remark", "当前单证类型验真字段未配置.");
            return updateMap;
        }

        String response = verifyUtils.sendCompareVerifyRequest(tenantId, JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        if (StringHelp.safeIsEmpty(response)) {
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
            return updateMap;
        }
        JSONObject jsonObject = JSONObject.parseObject(response);
        if (null != jsonObject && jsonObject.getString("code") != null) {
            // Only this response code means the request was accepted, giving CHECKING. Any other
            // code gives FAILED but still records the task id, message and requester.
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
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败：" + response);
        }
        return updateMap;
    }


    @Override
    public Long insertOrUpdateBillRecogInfo(BillRecogBean billRecogBean) {
        String billCode = null;
        // The bill code is assigned inside the condition, so it is set only when the bean and the
        // recognition info are both present.
        if (null == billRecogBean || ValidatorUtil.isEmpty(billRecogBean.getRecogInfo())
                || ValidatorUtil.isEmpty(billCode = billRecogBean.getRecogInfo().getString("bill_code"))) {
            throw new ElephantException("单据号不能为空");
        }
        String billTypeCode = billRecogBean.getBillTypeCode();
        if (ValidatorUtil.isEmpty(billTypeCode)) {
            // 默认使用配置
            billTypeCode = configDictionaryService.select(
                    billRecogBean.getTenantId(),
                    "default_bill_type");
        }
        // 比对单据
        if (ValidatorUtil.isEmpty(billTypeCode) || EntityMeta.CompareBaseBill.code().equals(billTypeCode)) {
            // If there is no type, or the type is the compare base bill entity itself, the compare
            // sales bill entity is used instead, so inserts never target the base entity.
            billTypeCode = EntityMeta.CompareSalesBill.code();
        }

        String lockKey = String.format("image:bill_recog_%s_%s",
                billRecogBean.getTenantId(), billCode);
        boolean getLock = false;

        try {
            // The lock key and the lock value are the same string, and release passes both again.
            // The lock is per tenant and bill code, so two recognitions of the same bill cannot
            // interleave the lookup and the insert.
            getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 10000, 5, 2000L);
            if (!getLock) {
                // 未拿到锁时重试，并以重试结果为准
                return insertOrUpdateBillRecogInfo(billRecogBean);
            }

            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(billRecogBean.getTenantId(), billCode);
            if (ValidatorUtil.isEmpty(baseBillEntity)) {
                JSONObject createJson = new JSONObject();
                createJson.putAll(billRecogBean.getRecogInfo());
                createJson.put("tenant_id", billRecogBean.getTenantId());
                createJson.put("image_id", billRecogBean.getImageId());
                // This stores the bill type from the request, not the resolved billTypeCode. When
                // the request had none, this field can be empty even though the insert uses the
                // defaulted type.
                createJson.put("bill_type_code", billRecogBean.getBillTypeCode());
                createJson.put("batch_no", billRecogBean.getBatchNo());
                createJson.put("scan_create_time", System.currentTimeMillis());
                createJson.put("scan_user_id", billRecogBean.getScanUserId());
                createJson.put("scan_user_name", billRecogBean.getScanUserName());
                createJson.put("is_public", billRecogBean.getIsPublic());
                createJson.put("bill_data_status", BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                createJson.put("exception_count", 0);
                createJson.put("ticket_count", 0);
                // A recognised image_count is kept, and 0 is used only when recognition did not
                // supply one. The other counters always start at 0.
                createJson.put("image_count", createJson.containsKey("image_count") ? createJson.get("image_count") : 0);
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

                return baseBillService.insertBillData(billTypeCode, createJson);
            }
            // For an existing bill, the stored bill type overrides the requested or default type,
            // so the update goes to the entity the bill already lives in.
            billTypeCode = baseBillEntity.getBillTypeCode();
            if(baseBillEntity.getImageId() != null && baseBillEntity.getImageId() > 0){
                // The bill's previous image is deleted before the new image id is written. A
                // non-positive or null id means no image is attached.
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
            baseBillService.updateBillData(billTypeCode, baseBillEntity.getId(), update);

            return baseBillEntity.getId();
        } catch (Exception e) {
            logger.error("单据处理异常", e);
        } finally {
            // The lock is released only when this call acquired it. A recursive call that took the
            // lock releases its own.
            if (getLock) {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            }
        }
        return null;
    }

}
