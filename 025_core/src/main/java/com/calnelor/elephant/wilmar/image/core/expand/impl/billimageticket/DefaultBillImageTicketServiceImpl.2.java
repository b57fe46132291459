package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.wilmar.image.core.expand.excewarn.DefaultTicketExceWarnService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceExWrapper;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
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
@Dispatch(isDefault = true)
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected EntityServiceExWrapper entityServiceEx;

    @Autowired
    protected DroolsService droolsService;

    @Autowired
    protected VerifyUtils verifyUtils;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    private BeanDispatcher beanDispatcher;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${checkModel:1}")
    private Integer checkModel;

    @Value("${billAutoCommitEnable:0}")
    private Integer billAutoCommitEnable;

    /**
     * 单证验真，返回需要更新的验真字段
     */
    @Override
    public Map<String, Object> checkedVerify(Long tenantId, String ticketCode, Map<String, Object> entityMap,
            Long userId, String userName) {
        Map<String, Object> updateMap = Maps.newHashMap();
        // The task id is always cleared first. Every path below returns this map, so a stale id
        // from an earlier check never survives a re-check.
        updateMap.put("check_task_id", "");
        // With no entity data there is nothing to verify, and only the cleared task id is
        // returned.
        if (null == entityMap) {
            return updateMap;
        }
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        // If several items share an item code, the first one wins, so a duplicate configuration
        // entry never throws.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        //发票按发票类型区分配置
        String newTicketCode = ticketCode;
        // Invoices look up their verify config under the ticket code plus the invoice type, so
        // "ticketInvoice" with invoice_type 4 reads the "ticketInvoice_4" item. Other ticket
        // codes, or an invoice without a type, use the plain code.
        if ("ticketInvoice".equals(ticketCode) && entityMap.containsKey("invoice_type")
                && entityMap.get("invoice_type") != null) {
            newTicketCode = ticketCode + "_" + entityMap.get("invoice_type").toString();
        }
        if (null != dictionaryMap && dictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckVerify()) {
                updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
                updateMap.put("check_remark", "当前单证类型不支持验真.");
                return updateMap;
            }
            JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
            // An empty verify payload means no verify fields are configured. It falls through to
            // the DEFAULT status rather than sending a request.
            if (null != verifyJson && verifyJson.size() != 0) {
                String response = verifyUtils.sendVerifyRequest(tenantId,
                        JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
                if (StringHelp.safeIsEmpty(response)) {
                    updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    updateMap.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
                    return updateMap;
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (null != jsonObject && jsonObject.getString("code") != null) {
                    // Only this response code marks the ticket as CHECKING. Any other non-null
                    // code is treated as a failed send, though the task id, message and requester
                    // are still recorded.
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
                    updateMap.put("check_remark", "发送验真失败," + response);
                }
                return updateMap;
            }
            updateMap.put("check_status", CheckStatusEnum.DEFAULT.getCode());
            updateMap.put("check_remark", "当前单证类型验真字段未配置.");
            return updateMap;
        }
        // A ticket type with no dictionary item is handled the same way as one that is configured
        // with verification disabled.
        updateMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
        updateMap.put("check_remark", "当前单证类型不支持验真.");
        return updateMap;
    }

    /**
     * 根据识别信息新增或更新单据，返回单据id
     */
    @Override
    public Long insertOrUpdateBillRecogInfo(BillRecogBean billRecogBean) {
        String billCode = null;
        if (billRecogBean != null && !ValidatorUtil.isEmpty(billRecogBean.getRecogInfo())
                && !ValidatorUtil.isEmpty(billCode = billRecogBean.getRecogInfo().getString("bill_code"))) {
            String billTypeCode = billRecogBean.getBillTypeCode();
            if (ValidatorUtil.isEmpty(billTypeCode)) {
                billTypeCode = configDictionaryService.select(billRecogBean.getTenantId(), "default_bill_type");
            }
            // A blank type, or the generic "baseBill" type, falls back to "salesBill". Both the
            // tenant default and the bean's own value go through this check.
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
                // An image count already supplied by recognition is kept. Every other counter
                // starts at zero.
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
                    createJson.put("bill_data_status", BillDataStatusEnum.TO_BE_AUTO_SUBMIT.getCode());
                }
                return baseBillService.insertBillData(billTypeCode, createJson);
            }
            //单据已存在则更新
            billTypeCode = baseBillEntity.getBillTypeCode();
            List<Map<String, Object>> entities = baseBillService.selectBillByBillCode(billRecogBean.getTenantId(), billCode, billTypeCode);
            // The base bill was found by code, so at least one typed row is expected. When several
            // match, only the first is updated.
            Map<String, Object> entity = entities.get(0);
            Long billId = Long.parseLong(String.valueOf(entity.get("id")));
            JSONObject update = new JSONObject();
            // Recognition fields overwrite stored ones. The scan and prepayment times are reset on
            // every re-recognition.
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
        // imageIds is dereferenced here, before the bill code check, so a null list throws rather
        // than returning false.
        logger.info("自动挂接：租户【{}】业务单【{}】影像数【{}】id【{}】", tenantId, billCode, imageIds.size(), imageIds);
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        List<Long> ids = imageService.autoHookImages(tenantId, billCode, imageIds, isPublic);
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // Ticket bill codes are updated for all the given images, while only the ids returned by
        // the hook step are deleted afterwards.
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, baseBillEntity);
        if (ValidatorUtil.isNotEmpty(ids)) {
            deleteImageAndTicketByImageIds(tenantId, ids);
        }
        // Duplicate and reuse checks run over the full input list after the deletions.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        return true;
    }

    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, imageIds);
        // This returns the hook result unchanged. No ticket updates or repeat checks follow a
        // manual hook.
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
        Long imageTotalCount = 0L;
        Map<String, Long> returnMap = new HashMap<>();
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        // This counts tickets per ticket code. The counts are then re-keyed by the display name of
        // the business object.
        Map<String, Long> typeListMap = ticketEntityList.stream()
                .collect(Collectors.groupingBy(TicketEntity::getTicketCode, Collectors.counting()));
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos("allTicket", tenantCode);
        for (UltPageBoItem ultPageBoItem : ultPageBoItems) {
            // When two codes share a display name, the first object listed keeps that name and the
            // later one is skipped. "ticketMany" is never counted. For example, codes A=2 and B=3
            // with distinct names give a totalCount of 5.
            if (typeListMap.containsKey(ultPageBoItem.getBoCode())
                    && ValidatorUtil.isEmpty(returnMap.get(ultPageBoItem.getBoName()))
                    && !ultPageBoItem.getBoCode().equals("ticketMany")) {
                returnMap.put(ultPageBoItem.getBoName(), typeListMap.get(ultPageBoItem.getBoCode()));
                imageTotalCount = imageTotalCount + typeListMap.get(ultPageBoItem.getBoCode());
            }
        }
        // The name "totalCount" shares the key space with the object names, so an object named
        // "totalCount" would be overwritten here.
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
        String isPublic = ticketJson.getString("is_public");
        // Cooperative e-tickets skip all exception and warning rules and get only the fixed field
        // set.
        if (IsPublicEnum.COOPERATE_ETICKET.getCode().toString().equals(isPublic)) {
            JSONObject updateJson = ticketService.setupTicketWithoutCalcuateField();
            return updateJson;
        }
        // Check model 2 routes to the alternate rule path and also handles the seller number. The
        // default model 1 continues below.
        if (Constants.NUMBER_TWO.equals(checkModel)) {
            JSONObject updateJson = newCheckTicketExceAndWarn(tenantId, ticketJson);
            handleTicketSellerNo(ticketJson, updateJson);
            return updateJson;
        }
        StringBuffer exceBuffer = new StringBuffer();
        StringBuffer warnBuffer = new StringBuffer();
        long aa = System.currentTimeMillis();
        new ArrayList<>();
        //异常
        JSONArray exceResults = droolsService.checkTicketException(tenantId, ticketJson);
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
        // This map stays null when the tenant has no check-content items. The checks below receive
        // that null as it is.
        Map<String, ConfigDictionaryItem> dictionaryMap = null;
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        if (!CollectionUtils.isEmpty(dictionaryItemList)) {
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String ticketCode = ticketJson.getString("ticket_code");
        checkBlack(tenantId, ticketCode, ticketJson, dictionaryMap, exceBuffer, warnBuffer);
        checkLegalPerson(tenantId, ticketCode, ticketJson, dictionaryMap, exceBuffer, warnBuffer);
        checkSensitive(tenantId, ticketCode, ticketJson, dictionaryMap, exceBuffer, warnBuffer);
        checkTicketSalesList(tenantId, ticketCode, ticketJson, exceBuffer, warnBuffer);

        //自定义校验规则
        JSONObject updateJson = new JSONObject();
        // The tenant-specific implementation may append to both buffers and write into updateJson.
        // That is why the statuses are derived only afterwards.
        beanDispatcher.dispatch(tenantId, DefaultTicketExceWarnService.class)
                .customHandle(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
        System.out.println("单证异常预警总计：" + (System.currentTimeMillis() - aa));
        // The status flags follow the buffers: any text at all means YES, and an empty buffer
        // means NO.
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
        // With a sourceType present, the calculation is marked complete only for "1" with no bill
        // code. Without a sourceType, it is marked complete once the check status is neither
        // DEFAULT nor CHECKING. Otherwise calculate_status is left out of the update.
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

}
