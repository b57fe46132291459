package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.check.CheckExecutor;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
    protected TicketService ticketService;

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
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    private CheckExecutor checkExecutor;

    @Autowired
    private CheckService checkService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 校验发票异常以及警告信息
     */
    private JSONObject newCheckTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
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
        // Picks up the ids of existing exception and warning records from the ticket, if present.
        // They are passed to saveCheck so results go against those records. Keys whose value reads
        // as null are dropped, so the map may be empty.
        Map<String, Long> relIds = ticketJson.entrySet().stream()
                .filter(entry -> Arrays.asList(new String[]{"ticketException.id", "ticketWarning.id"}).contains(entry.getKey()))
                .filter(entry -> ticketJson.getLong(entry.getKey()) != null)
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> Long.parseLong(String.valueOf(entry.getValue()))));
        // Check groups are named ticketException and ticketWarning. Their keys must match the
        // getOrDefault lookups below, or the info text silently comes out empty.
        Map<String, Map<String, Object>> checks = checkService.selectEmptyCheck(new String[]{"ticketException", "ticketWarning"});
        CheckParams checkParams = new CheckParams(ticketJson);
        checkParams.putCheck(checks);
        // The bill is loaded only when bill_code is non-empty, so checks must handle a missing
        // "bill" parameter. The lookup uses tenant_id from the JSON, not the tenantId argument.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("bill_code"))) {
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(ticketJson.getLong("tenant_id"),
                    ticketJson.getString("bill_code"));
            checkParams.put("bill", baseBillEntity);
        }
        Map<String, Map<String, Object>> checkResult = null;
        // Each bill entity code picks a named check rule set. otherBill runs no checks, so it
        // always ends with empty info and both statuses NO. Any other code returns at once as an
        // unknown ticket type, with nothing saved.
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
        // All non-empty values of each check group are joined with no separator into one string
        // per group. Example: {"a":"X;","b":null,"c":"Y;"} gives "X;Y;".
        Map<String, String> checkResultStr = checkResult.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().values().stream()
                        .map(value -> StringHelp.safeToString(value))
                        .filter(value -> ValidatorUtil.isNotEmpty(value))
                        .collect(Collectors.joining())));
        String exceptionInfo = checkResultStr.getOrDefault("ticketException", "");
        String warningInfo = checkResultStr.getOrDefault("ticketWarning", "");
        jsonObject.put("exception_info", exceptionInfo);
        jsonObject.put("warning_info", warningInfo);
        Boolean saveFlag = ticketJson.getBoolean("saveFlag");
        // 未显式关闭保存时总是保存；关闭保存时仅在无异常和警告信息时保存
        if (!Boolean.FALSE.equals(saveFlag)
                || !ValidatorUtil.isNotEmpty(exceptionInfo) && !ValidatorUtil.isNotEmpty(warningInfo)) {
            Map<String, Long> saveResult = checkService.saveCheck(relIds, checkResult);
            jsonObject.putAll(saveResult);
        }
        // Statuses are reset here from the final info text. This overrides the NO defaults set at
        // the top.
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
        // With sourceType present, calculation is marked complete only for sourceType "1" with no
        // bill_code. With sourceType absent, it is marked complete unless check_status maps to
        // DEFAULT or CHECKING. Otherwise calculate_status is left out of the result.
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
     * Joins info text from the first result object. Repeat and reuse keys are replaced by freshly
     * built messages, and null pieces are dropped. With no results, or an empty first object, this
     * returns "".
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
            // Any other key adds its value as-is. A null value here would throw.
            return r.getValue().toString();
        }).filter(Objects::nonNull).collect(Collectors.joining());
    }

    /**
     * 获取重复单据
     */
    @Override
    public String getRepeatBillCode(Integer isRepeat, String repeatTag, Long ticketId, String invoiceNo,
                                    String invoiceCode, String billEntityCode, String invoiceType, String invoiceSheet) {
        // Runs only when isRepeat is set and not NO and repeatTag is non-empty. Otherwise it
        // returns null, which callers filter out.
        if (null != isRepeat && !YesOrNoEnum.NO.getCode().equals(isRepeat) && !StringHelp.safeIsEmpty(repeatTag)) {
            //获取本身关联数据
            BillTicketRelationEntity self = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
            //获取其他关联数据
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag, ticketId);
            // No other ticket shares the tag, so this returns null and not an empty string.
            if (CollectionUtils.isEmpty(relationEntityList)) {
                return null;
            }
            final String selfBillCode = StringHelp.safeToString(self.getBillCode());
            StringBuffer buffer = new StringBuffer();
            // Only relations scanned strictly before this ticket are reported. So the earliest
            // scan of a repeat group yields "", and later scans point back to the earlier ones.
            relationEntityList.stream().filter(
                    billTicketRelationEntity -> self.getScanCreateTime().after(
                            billTicketRelationEntity.getScanCreateTime())).forEach(r -> {
                final Map<String, Object> ticketMap = ticketService.selectByTicketCode(r.getTicketCode(), r.getTicketId());
                if (ValidatorUtil.isEmpty(ticketMap)) {
                    return;
                }
                // A missing invoice_sheet becomes the string "null" through String.valueOf. The
                // equals calls on ticketSheet therefore never throw.
                String ticketSheet = String.valueOf(ticketMap.get("invoice_sheet"));
                // For purchase and bank bills, every earlier duplicate is reported, worded by
                // whether the sheet matches.
                if (ValidatorUtil.isNotEmpty(billEntityCode) && ("purchaseBill".equals(billEntityCode) || "bankBill".equals(billEntityCode))) {
                    if (ValidatorUtil.isNotEmpty(invoiceSheet) && !invoiceSheet.equals(ticketSheet)) {
                        buffer.append("发票代码：").append(invoiceCode).append("发票号码：").append(invoiceNo).
                                append("在扫描批次：").append(r.getBatchNo()).append("下已存在其他联次，扫描人：").append(r.getRepeatUserName()).append("，请核实").append(";");
                    } else {
                        buffer.append("发票代码：").append(invoiceCode).append("发票号码：").append(invoiceNo).
                                append("在扫描批次：").append(r.getBatchNo()).append("下已存在，扫描人：").append(r.getRepeatUserName()).append("，请核实").append(";");
                    }
                } else {
                    // For other bill types, a different sheet is reported only when it belongs to
                    // another bill. With an empty invoiceSheet, nothing is reported.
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
        // Returns null unless reuse is flagged with a tag. It lists every bill sharing the tag,
        // this ticket's own entry included if the service returns it.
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
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_check_black",
                Boolean.class,
                Boolean.FALSE);
        if (!isSupport) {
            return;
        }
        // A null dictionaryMap is loaded here, keeping the first item for duplicate item codes.
        // The reassignment stays local, so callers that pass null reload it on every call.
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        // The dictionary key is the ticket code plus "_" plus invoice_type when one is present.
        // Example: ticket code plus "_" plus "s" gives "<code>_s". Otherwise the bare ticket code
        // is used.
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
        // A failed blacklist call still adds a message at the configured level. An empty result
        // means the seller is not listed, and nothing is added.
        try {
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
        // Words are split by their own level: YES goes to exceptions, NO to warnings. Entries with
        // no level or any other level are ignored.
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
        // Output format is remark:word1,word2; and it is only added when the list is non-empty.
        if (!CollectionUtils.isEmpty(exceList)) {
            exceBuffer.append(dictionaryItem.getSensitiveRemark()).append(":")
                    .append(exceList.stream().collect(Collectors.joining(","))).append(";");
        }
        if (!CollectionUtils.isEmpty(warnList)) {
            warnBuffer.append(dictionaryItem.getSensitiveRemark()).append(":")
                    .append(warnList.stream().collect(Collectors.joining(","))).append(";");
        }
    }
}
