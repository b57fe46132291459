/*
 * Resolves per-tenant settings into typed config objects, field maps and yes/no decisions. The
 * settings are stored as JSON dictionaries and fetched through ConfigService, by tenant id and
 * either a DictEnum code or a code the caller passes in. Most lookups pick the first entry
 * matching a page code, status or entity. When nothing matches they fall back to an empty object,
 * an empty list or false. Field mapping, deletion rules and resource selection evaluate Spring
 * SpEL expressions held in the config, exposing the record as #obj (and, for mappings, the mapped
 * field as #value). The class keeps no state besides the injected ConfigService.
 */
package com.calnelor.elephant.image.core.business.application.config.common.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillConditionConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillFieldGroup;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillResourceConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillResourceGroup;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillStatusUpdateConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.ExtFieldsMapping;
import com.calnelor.elephant.image.core.business.application.config.common.domain.ExtFieldsReceiveConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.GroupCondition;
import com.calnelor.elephant.image.core.business.application.config.common.domain.PageOrgQueryConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketDeleteConfig;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Repository;

/**
 * 数据字典指向接口实现
 */
@Slf4j
@Repository
@AllArgsConstructor
public class DictionaryServiceImpl implements DictionaryService {

    /**
     * Every dictionary read here goes through this service; nothing is cached in this class.
     */
    private final ConfigService configService;

    /**
     * Builds the extension fields for one entity kind. It takes the mappings of the first
     * EXT_FIELDS_RECEIVE_CONFIG entry whose entity equals the enum's code; if none matches, the
     * mapping list and so the result are empty. It runs those mappings through getDictionaryJson
     * against orgExtFields, then drops every entry whose value is empty. Example: mappings a→x and
     * b→y with orgExtFields {a:"1"} yield {x:"1"}, since y gets "" and is removed unless a default
     * fills it.
     */
    @Override
    public JSONObject getExtFields(Long tenantId, ReceiveFilterEnums receiveFilterEnums, JSONObject orgExtFields) {
        if (ValidatorUtil.isEmpty(orgExtFields)) {
            return new JSONObject();
        }
        List<ExtFieldsReceiveConfig> configList = configService.selectDict(tenantId, DictEnum.EXT_FIELDS_RECEIVE_CONFIG.getCode(), ExtFieldsReceiveConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return new JSONObject();
        }
        List<ExtFieldsMapping> extFieldsMappings = configList.stream()
                .filter(config -> config.getEntity().equals(receiveFilterEnums.getCode()))
                .map(config -> config.getMappings()).findFirst().orElse(new ArrayList<>());
        // The mappings are serialized back to a JSON string because getDictionaryJson takes the
        // field list as text and parses it itself.
        JSONObject json = this.getDictionaryJson(DictEnum.EXT_FIELDS_RECEIVE_CONFIG.getCode(), JSONObject.toJSONString(extFieldsMappings), orgExtFields);
        JSONObject result = new JSONObject();
        json.entrySet().forEach(r -> {
            if (ValidatorUtil.isNotEmpty(r.getValue())) {
                result.put(r.getKey(), r.getValue());
            }
        });
        return result;
    }

    /**
     * 获取转换字典的参数JSON
     *
     * @param dict      字典
     * @param fieldList 映射字段
     * @param ticketMap 发票信息map
     * @return JSONObject
     */
    @Override
    public JSONObject getDictionaryJson(String dict, String fieldList, Map<String, Object> ticketMap) {
        // Each array element maps one input key (orgField) to one output key (sourField); a later
        // element with the same sourField overwrites an earlier one. A missing or empty input
        // value starts as "".
        JSONObject pushJson = new JSONObject();
        // 进行推送信息的字段组装
        JSONArray jsonArray = JSONArray.parseArray(fieldList);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String orgField = object.getString("orgField");
            String sourField = object.getString("sourField");
            String value = "";
            if (ValidatorUtil.isNotEmpty(ticketMap.get(orgField))) {
                value = ticketMap.get(orgField).toString();
            }
            // 表达式处理
            try {
                // The expression sees #value (the current string) and #obj (the whole input map),
                // and its result replaces value; a new parser and context are built for each
                // element.
                if (ValidatorUtil.isNotEmpty(object.getString("expression"))) {
                    ExpressionParser parser = new SpelExpressionParser();
                    EvaluationContext context = new StandardEvaluationContext();
                    context.setVariable("value", value);
                    context.setVariable("obj", new JSONObject(ticketMap));
                    value = parser.parseExpression(object.getString("expression")).getValue(context, String.class);
                }
            } catch (Exception e) {
                // On a failing expression the error is logged and value keeps what it held before,
                // so one bad expression does not stop the rest of the mapping.
                String errInfo = String.format("转换表达式异常.数据字典code:%s，key:%s，value:%s，expression:%s", dict, orgField, value, object.getString("expression"));
                log.error(errInfo, e);
            }
            // 默认值处理
            if (ValidatorUtil.isEmpty(value) && ValidatorUtil.isNotEmpty(object.getString("defaultValue"))) {
                value = object.getString("defaultValue");
            }
            // 设置值
            pushJson.put(sourField, value);
        }
        // The result holds one key per distinct sourField, including keys whose value ended empty;
        // getExtFields is where those are stripped.
        return pushJson;
    }

    /**
     * Returns the tenant's TICKET_COMMIT_CONFIG parsed from JSON. A missing or blank string, or
     * JSON that parses to nothing, yields a new default object, so the result is never null.
     */
    @Override
    public TicketCommitConfig getTicketCommitConfig(Long tenantId) {
        String configStr = configService.selectDict(tenantId, DictEnum.TICKET_COMMIT_CONFIG.getCode());
        if (ValidatorUtil.isEmpty(configStr)) {
            return new TicketCommitConfig();
        }
        TicketCommitConfig typeConfig = JSONObject.parseObject(configStr, TicketCommitConfig.class);
        if (ValidatorUtil.isEmpty(typeConfig)) {
            return new TicketCommitConfig();
        }
        return typeConfig;
    }

    /**
     * Same as getTicketCommitConfig but for BILL_COMMIT_CONFIG, with the same non-null fallback.
     */
    @Override
    public BillCommitConfig getBillCommitConfig(Long tenantId) {
        String configStr = configService.selectDict(tenantId, DictEnum.BILL_COMMIT_CONFIG.getCode());
        if (ValidatorUtil.isEmpty(configStr)) {
            return new BillCommitConfig();
        }
        BillCommitConfig typeConfig = JSONObject.parseObject(configStr, BillCommitConfig.class);
        if (ValidatorUtil.isEmpty(typeConfig)) {
            return new BillCommitConfig();
        }
        return typeConfig;
    }

    /**
     * Loads TICKET_COMMIT_CONFIG for all tenants at once, keyed by tenant id. Tenants whose stored
     * value is empty are left out rather than mapped to a default.
     */
    @Override
    public Map<Long, TicketCommitConfig> getTicketCommitConfigMap() {
        Map<Long, TicketCommitConfig> resultMap = new HashMap<>();
        Map<Long, String> dictCodeMap = configService.selectDictByDictCode(DictEnum.TICKET_COMMIT_CONFIG.getCode());
        if (ValidatorUtil.isEmpty(dictCodeMap)) {
            return resultMap;
        }
        dictCodeMap.entrySet().forEach(r -> {
            if (ValidatorUtil.isEmpty(r.getValue())) {
                return;
            }
            resultMap.put(r.getKey(), JSONObject.parseObject(r.getValue(), TicketCommitConfig.class));
        });
        return resultMap;
    }

    /**
     * True only when the first PAGE_ORG_QUERY_CONFIG entry whose pageCode equals the given one
     * lists tenantCode. A blank page code, no config or no matching page all give false, and later
     * entries for the same page are ignored.
     */
    @Override
    public boolean isOpenOrgQuery(String pageCode, Long tenantId, String tenantCode) {
        if (ValidatorUtil.isEmpty(pageCode)) {
            return false;
        }
        List<PageOrgQueryConfig> configList = configService.selectDict(tenantId, DictEnum.PAGE_ORG_QUERY_CONFIG.getCode(), PageOrgQueryConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return false;
        }
        Optional<PageOrgQueryConfig> configItem = configList.stream().filter(r -> r.getPageCode().equals(pageCode)).findFirst();
        if (!configItem.isPresent()) {
            return false;
        }
        if (configItem.get().getTenantCodes().contains(tenantCode)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isOpenOrgQuery, but read from PAGE_AREA_QUERY_CONFIG, whose entries share the
     * PageOrgQueryConfig shape.
     */
    @Override
    public boolean isOpenAreaQuery(String pageCode, Long tenantId, String tenantCode) {
        if (ValidatorUtil.isEmpty(pageCode)) {
            return false;
        }
        List<PageOrgQueryConfig> configList = configService.selectDict(tenantId, DictEnum.PAGE_AREA_QUERY_CONFIG.getCode(), PageOrgQueryConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return false;
        }
        Optional<PageOrgQueryConfig> configItem = configList.stream().filter(r -> r.getPageCode().equals(pageCode)).findFirst();
        if (!configItem.isPresent()) {
            return false;
        }
        if (configItem.get().getTenantCodes().contains(tenantCode)) {
            return true;
        }
        return false;
    }

    /**
     * Splits tickets into those that may be deleted. Each TICKET_DELETE_CONFIG rule's
     * notDeleteExpression is evaluated with #obj set to the ticket, and any true result keeps that
     * ticket. The remaining tickets' image ids and ids go into "imageIds" and "ticketIds", in the
     * same order. If no ticket remains, the call throws with the message of the last rule that
     * blocked one. Example: with three tickets where only the second matches a rule, each list
     * holds two ids; if all three match, it throws.
     */
    @Override
    public Map<String, List<Long>> getDeleteTicketMap(Long tenantId, List<TicketEntity> entities) {
        Map<String, List<Long>> resultMap = new HashMap<>();
        if (ValidatorUtil.isEmpty(entities)) {
            return resultMap;
        }
        List<Long> imageIds = new ArrayList<>();
        List<Long> ticketIds = new ArrayList<>();
        List<TicketDeleteConfig> configList = configService.selectDict(tenantId, DictEnum.TICKET_DELETE_CONFIG.getCode(), TicketDeleteConfig.class);
        // One parser and context serve all tickets, and #obj is overwritten for each ticket before
        // its rules run. Expression errors here are not caught and reach the caller.
        ExpressionParser parser = new SpelExpressionParser();
        EvaluationContext context = new StandardEvaluationContext();
        // Single-element arrays let the lambdas update values declared outside them. message
        // persists across tickets, so the thrown text comes from the last blocking rule seen in
        // the whole list.
        String[] message = {null};
        entities.forEach(item -> {
            Integer[] count = {0};
            if (ValidatorUtil.isNotEmpty(configList)) {
                context.setVariable("obj", item);
                configList.forEach(config -> {
                    boolean notDeleteExpression = (boolean) parser.parseExpression(config.getNotDeleteExpression()).getValue(context, Boolean.class);
                    if (notDeleteExpression) {
                        count[0]++;
                        message[0] = config.getMessage();
                    }
                });
            }
            if (count[0] > 0) {
                return;
            }
            imageIds.add(item.getImageId());
            ticketIds.add(item.getId());
        });
        if (ValidatorUtil.isEmpty(ticketIds)) {
            throw new ElephantException(message[0]);
        }
        resultMap.put("imageIds", imageIds);
        resultMap.put("ticketIds", ticketIds);
        return resultMap;
    }

    /**
     * Returns the conditions of the first field group whose statusCode equals field and
     * statusValue equals value, within the first BILL_CONFITION_CONFIG entry for pageCode. A
     * missing dictionary gives an empty list, but no matching page, no field groups or no matching
     * group give null, so callers must handle both.
     */
    @Override
    public List<GroupCondition> getBillConditionConfig(Long tenantId, String pageCode, String field, String value) {
        List<BillConditionConfig> configList = configService.selectDict(tenantId, DictEnum.BILL_CONFITION_CONFIG.getCode(), BillConditionConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return new ArrayList<>();
        }
        Optional<BillConditionConfig> configOp = configList.stream().filter(r -> pageCode.equals(r.getPageCode())).findFirst();
        if (!configOp.isPresent()) {
            return null;
        }
        BillConditionConfig config = configOp.get();
        if (ValidatorUtil.isEmpty(config.getFieldGroups())) {
            return null;
        }
        Optional<BillFieldGroup> groupOptional = config.getFieldGroups().stream().filter(
                r -> field.equals(r.getStatusCode()) && value.equals(r.getStatusValue())).findFirst();
        if (!groupOptional.isPresent()) {
            return null;
        }
        return groupOptional.get().getConditions();
    }

    /**
     * Reads the dictionary named by dictCode and returns true only if the first entry whose
     * extStatus equals extStatus lists billDataStatus among its allowed values. Example: an entry
     * {extStatus 3, billDataStatus [1,2]} gives true for (3,2) and false for (3,4) or (5,2).
     */
    @Override
    public boolean checkBillStatus(Long tenantId, Integer extStatus, Integer billDataStatus, String dictCode) {
        List<BillStatusUpdateConfig> configList = configService.selectDict(tenantId, dictCode, BillStatusUpdateConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return false;
        }
        Optional<BillStatusUpdateConfig> configOp = configList.stream().filter(r -> extStatus.equals(r.getExtStatus())).findFirst();
        if (!configOp.isPresent()) {
            return false;
        }
        BillStatusUpdateConfig config = configOp.get();
        if (ValidatorUtil.isNotEmpty(config.getBillDataStatus()) && config.getBillDataStatus().contains(billDataStatus)) {
            return true;
        }
        return false;
    }

    /**
     * Same lookup as checkBillStatus, but tests auditStatus against the entry's audit status list.
     */
    @Override
    public boolean checkCompareBillAuditStatus(Long tenantId, Integer extStatus, Integer auditStatus, String dictCode) {
        List<BillStatusUpdateConfig> configList = configService.selectDict(tenantId, dictCode, BillStatusUpdateConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return false;
        }
        Optional<BillStatusUpdateConfig> configOp = configList.stream().filter(r -> extStatus.equals(r.getExtStatus())).findFirst();
        if (!configOp.isPresent()) {
            return false;
        }
        BillStatusUpdateConfig config = configOp.get();
        if (ValidatorUtil.isNotEmpty(config.getAuditStatus()) && config.getAuditStatus().contains(auditStatus)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the resource codes for a bill. The config used is the first entry for pageCode whose
     * scene equals the given scene, or whose scene is null when none is given. Groups are then
     * tried in a fixed order: those matching the bill's data status, then its audit status, then
     * its receive status. The first step that yields a non-empty code list wins. If none does, the
     * codes of the first group with no status set are returned.
     */
    @Override
    public List<String> getBillResourceList(Long tenantId, String pageCode, String scene, BaseBill billEntity, String dictCode) {
        if (ValidatorUtil.isEmpty(billEntity)) {
            return new ArrayList<>();
        }
        List<BillResourceConfig> configList = configService.selectDict(tenantId, dictCode, BillResourceConfig.class);
        if (ValidatorUtil.isEmpty(configList)) {
            return new ArrayList<>();
        }
        Optional<BillResourceConfig> configOp = null;
        if (ValidatorUtil.isEmpty(scene)) {
            configOp = configList.stream().filter(r -> pageCode.equals(r.getPageCode()) && null == r.getScene()).findFirst();
        } else {
            configOp = configList.stream().filter(r -> pageCode.equals(r.getPageCode()) && scene.equals(r.getScene())).findFirst();
        }
        if (null != configOp && configOp.isPresent()) {
            BillResourceConfig config = configOp.get();
            if (ValidatorUtil.isEmpty(config.getResourceGroups())) {
                return new ArrayList<>();
            }
            List<String> onlyList = new ArrayList<>();
            // This status-free group is only the last fallback; it is never returned ahead of a
            // status match, even though it needs no expression check.
            Optional<BillResourceGroup> onlyGroupOptional = config.getResourceGroups().stream().filter(r -> ValidatorUtil.isEmpty(r.getBillDataStatus())
                    && ValidatorUtil.isEmpty(r.getAuditStatus()) && ValidatorUtil.isEmpty(r.getReceiveStatus())).findFirst();
            if (onlyGroupOptional.isPresent()) {
                onlyList = onlyGroupOptional.get().getResourceCodes();
            }

            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", billEntity);
            // A matching group with an empty code list counts as no match, so the search falls
            // through to the next status kind. Example: data status 2 matches a group whose
            // expression is false; audit status 1 then matches a group with codes ["A"], and ["A"]
            // is returned.
            List<BillResourceGroup> statusList = config.getResourceGroups().stream().filter(r -> billEntity.getBillDataStatus().equals(r.getBillDataStatus())).collect(Collectors.toList());
            List<String> tempList = checkResourceCodeExpress(parser, context, statusList, dictCode);
            if (ValidatorUtil.isNotEmpty(tempList)) {
                return tempList;
            }
            statusList = config.getResourceGroups().stream().filter(r -> billEntity.getAuditStatus().equals(r.getAuditStatus())).collect(Collectors.toList());
            tempList = checkResourceCodeExpress(parser, context, statusList, dictCode);
            if (ValidatorUtil.isNotEmpty(tempList)) {
                return tempList;
            }
            statusList = config.getResourceGroups().stream().filter(r -> StringUtils.equals(billEntity.getReceiveStatus(), r.getReceiveStatus())).collect(Collectors.toList());
            tempList = checkResourceCodeExpress(parser, context, statusList, dictCode);
            if (ValidatorUtil.isNotEmpty(tempList)) {
                return tempList;
            }
            return onlyList;
        }
        return new ArrayList<>();
    }

    /**
     * Keeps the groups whose expression is blank or evaluates to true against #obj, then returns
     * the resource codes of the first kept group in list order, or an empty list. An expression
     * that throws is logged and its group counts as failing.
     */
    private List<String> checkResourceCodeExpress(ExpressionParser parser, EvaluationContext context,
                                                  List<BillResourceGroup> billResourceGroupList, String dictCode) {
        List<BillResourceGroup> resultList = billResourceGroupList.stream().map(r -> {
            if (ValidatorUtil.isNotEmpty(r.getExpression())) {
                try {
                    boolean expression = (boolean) parser.parseExpression(r.getExpression()).getValue(context, Boolean.class);
                    if (!expression) {
                        return null;
                    }
                    return r;
                } catch (Exception e) {
                    String errInfo = String.format("转换表达式异常.数据字典code:%s，expression:%s", dictCode, r.getExpression());
                    log.error(errInfo, e);
                    return null;
                }
            }
            return r;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        if (ValidatorUtil.isNotEmpty(resultList)) {
            return resultList.get(0).getResourceCodes();
        }
        return new ArrayList<>();
    }

    /**
     * Generic form of getTicketCommitConfigMap: parses each tenant's dictCode value into tClass,
     * skipping tenants with an empty value.
     */
    @Override
    public <T> Map<Long, T> getAllTenantConfigMap(String dictCode, Class<T> tClass) {
        Map<Long, T> resultMap = new HashMap<>();
        Map<Long, String> dictCodeMap = configService.selectDictByDictCode(dictCode);
        if (ValidatorUtil.isEmpty(dictCodeMap)) {
            return resultMap;
        }
        dictCodeMap.entrySet().forEach(r -> {
            if (ValidatorUtil.isEmpty(r.getValue())) {
                return;
            }
            resultMap.put(r.getKey(), JSONObject.parseObject(r.getValue(), tClass));
        });
        return resultMap;
    }

}
