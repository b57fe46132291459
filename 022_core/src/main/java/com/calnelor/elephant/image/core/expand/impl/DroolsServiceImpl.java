/*
 * Adapts tenant-scoped requests to DroolsUtils.fire: each method builds a list of input objects
 * and passes it with a scene code, the tenant use-type code and the tenant id as a string, then
 * reads the returned JSONArray. Most methods look only at its first element, testing a boolean
 * flag, pulling a named field or returning it whole. The only state is the injected DroolsUtils,
 * so calls are independent and need no order. Empty results become false, an empty list, zero,
 * null or an exception, depending on the method.
 */
package com.calnelor.elephant.image.core.expand.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.rules.UseTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.system.paas.DroolsUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.enums.DroolsConstantsEnum;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DroolsServiceImpl implements DroolsService {

    private static Logger logger = LoggerFactory.getLogger(DroolsServiceImpl.class);

    @Autowired
    private DroolsUtils droolsUtils;

    /**
     * True only when the first result exists, has at least one key and its flag is true;
     * fastjson's getBooleanValue reads a missing flag as false. Example: [{flag:true}] gives true,
     * while [{}] or [] gives false.
     */
    @Override
    public boolean checkIsSupportVerify(Long tenantID, String ticketCode) {
        JSONObject object = new JSONObject();
        object.put("ticket_code", ticketCode);
        JSONArray results =droolsUtils.fire("check_ticket_is_support_verify"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantID)
                , Arrays.asList(object));
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);

            if (null != result && result.size()>0) {
                if(result.getBooleanValue("flag")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same scene code as checkIsSupportVerify but sends the whole ticket map and returns
     * the first result object unchanged. Callers get the rule's fields, or null when nothing comes
     * back or the first element is null.
     */
    @Override
    public JSONObject getSupportVerifyFields(Long tenantId, Map<String, Object> ticketMap) {
        JSONArray results =droolsUtils.fire("check_ticket_is_support_verify"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId)
                , Arrays.asList(ticketMap));
        if (!CollectionUtils.isEmpty(results)) {
            return results.getJSONObject(0);
        }
        return null;
    }

    /**
     * Same flag rule as checkIsSupportVerify, with tenantId as the only fact field; the raw
     * results are logged before they are read.
     */
    @Override
    public boolean checkIsSupportTenantId(Long tenantId) {
        JSONObject object = new JSONObject();
        object.put("tenantId", tenantId);
        JSONArray results =droolsUtils.fire("check_scan_is_support_tenant"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId)
                , Arrays.asList(object));
        logger.info("影像采集是否支持查询全租户数据：{}", results);
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);

            if (null != result && result.size()>0) {
                if(result.getBooleanValue("flag")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The entity list goes in as the fact list itself rather than wrapped in another list. An
     * empty result, as judged by ValidatorUtil.isEmpty, is treated as a failure and raises an
     * ElephantException asking the user to retry later.
     */
    @Override
    public JSONArray ticketDataDelete(Long tenantId, List<TicketEntity> entities) {
        JSONArray results =droolsUtils.fire("ticket_data_delete"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId)
                , entities);
        if (ValidatorUtil.isEmpty(results)) {
            throw new ElephantException("网络异常，请稍后重试");
        }
        return results;
    }

    /**
     * The scene code comes from DroolsConstantsEnum; the decision follows the same first-result
     * flag rule.
     */
    @Override
    public boolean checkUpdateBill(Long tenantId, JSONObject bill) {
        JSONArray results = droolsUtils.fire(
                DroolsConstantsEnum.DROOLS_SCENE_CODE_CHECK_UPDATE_BILL.getCode(), UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(bill));
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);

            if (null != result && result.size() > 0) {
                if(result.getBooleanValue("flag")){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public JSONArray checkRepeatTicket(Long tenantId) {
        // Sends an empty fact list, so the rule works from the tenant alone; the results are
        // returned with no emptiness check.
        return droolsUtils.fire("check_ticket_repeat", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Lists.newArrayList());
    }

    @Override
    public boolean checkTicketIsReplace(Long tenantID, JSONObject ticketEntity) {
        JSONArray results =droolsUtils.fire("check_ticket_is_replace"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantID)
                , Arrays.asList(ticketEntity));
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);

            if (null != result && result.size()>0) {
                if(result.getBooleanValue("flag")){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> getBillDetailResource(Long tenantId, String pageCode, String scene, BaseBillEntity baseBillEntity) {
        // A null tenant, an empty page code or a null entity returns an empty list without calling
        // fire; only scene may be null.
        if (null == tenantId || ValidatorUtil.isEmpty(pageCode) || null == baseBillEntity) {
            return Lists.newArrayList();
        }
        // JSON.toJSON turns the bean into a JSONObject; pageCode and scene are then added and
        // replace any properties of the same name.
        JSONObject billJson = (JSONObject) JSON.toJSON(baseBillEntity);
        billJson.put("pageCode", pageCode);
        billJson.put("scene", scene);
        JSONArray results = droolsUtils.fire("bill_detail_resource", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(billJson));
        // results may be an empty array, not null; it then gives an empty resource list.
        if (!CollectionUtils.isEmpty(results) && null != results.getJSONObject(0) && null != results.getJSONObject(0).getJSONArray("resourceCode")) {
            JSONArray jsonArray = results.getJSONObject(0).getJSONArray("resourceCode");
            // Round-trips the resourceCode array through its JSON text to get a List<String>; for
            // example, ["A","B"] becomes a two-element list.
            return JSONObject.parseArray(jsonArray.toJSONString(),String.class);
        }
        return Lists.newArrayList();
    }

    @Override
    public List<String> getBillListResource(Long tenantId, String pageCode, Integer billDataStatus) {
        // Here billDataStatus must also be present, and the fact holds only pageCode and
        // billDataStatus.
        if (null == tenantId || ValidatorUtil.isEmpty(pageCode) || null == billDataStatus) {
            return Lists.newArrayList();
        }
        JSONObject billJson = new JSONObject();
        billJson.put("pageCode", pageCode);
        billJson.put("billDataStatus", billDataStatus);
        JSONArray results = droolsUtils.fire("bill_list_resource", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(billJson));
        // Same guard as the detail resource: a non-null but empty result array gives an empty list.
        if (!CollectionUtils.isEmpty(results) && null != results.getJSONObject(0) && null != results.getJSONObject(0).getJSONArray("resourceCode")) {
            JSONArray jsonArray = results.getJSONObject(0).getJSONArray("resourceCode");
            return JSONObject.parseArray(jsonArray.toJSONString(),String.class);
        }
        return Lists.newArrayList();
    }

    @Override
    public List<Map<String, String>> billDataCondition(Long tenantId, JSONObject jsonObject) {
        JSONArray results = droolsUtils.fire("bill_data_condition", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(jsonObject));
        if (ValidatorUtil.isEmpty(results)) {
            return Lists.newArrayList();
        }
        // Reads the billDataCondition array of the first result and parses its JSON text as a
        // List; an empty result gives an empty list instead.
        JSONArray jsonArray = results.getJSONObject(0).getJSONArray("billDataCondition");
        return JSONArray.parseObject(jsonArray.toString(),List.class);
    }

    @Override
    public Tuple2<JSONObject, JSONArray> checkBillTicketExceptionAndWarning(Long tenantId, BaseBillEntity billEntity, Map<String, List<Map<String, Object>>> ticketEntityMap) {
        // The bill and the ticket map go into one fact under baseBill and ticketMap; the reply is
        // read back under baseBill and tickets.
        JSONObject obj = new JSONObject();
        obj.put("baseBill", billEntity);
        obj.put("ticketMap", ticketEntityMap);
        JSONArray results = droolsUtils.fire("check_bill_info", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(obj));
        if (ValidatorUtil.isEmpty(results)) {
            // Both tuple slots are null when nothing comes back, so callers must check each slot.
            return new Tuple2<>(null, null);
        }
        // obj is reused to hold the first result; either field is null if the reply lacks its key.
        obj = results.getJSONObject(0);
        JSONObject baseBill = obj.getJSONObject("baseBill");
        JSONArray tickets = obj.getJSONArray("tickets");
        return new Tuple2<>(baseBill, tickets);
    }

    @Override
    public BigDecimal getTicketTaxAmount(Long tenantID, Map<String, Object> ticketEntity) {
        JSONArray results =droolsUtils.fire("ticket_calculate_tax"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantID)
                , Arrays.asList(ticketEntity));
        // With no results the tax falls back to the input's tax_amount, parsed from its string
        // form (so 12.30 stays 12.30), or to zero when the map or value is null.
        if (CollectionUtils.isEmpty(results)) {
            if (ticketEntity != null && ticketEntity.get("tax_amount") != null) {
                return new BigDecimal(ticketEntity.get("tax_amount").toString());
            } else {
                return BigDecimal.ZERO;
            }
        }
        JSONObject result = results.getJSONObject(0);

        // Once results exist, only the rule's tax_amount counts: if it is absent the answer is
        // zero, even when the input had one.
        if (null != result && result.size()>0 && result.get("tax_amount") != null) {
            return result.getBigDecimal("tax_amount");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public JSONArray checkTicketConsecutiveNumbers(Long tenantId, Map<String, Object> map) {
        JSONArray results = droolsUtils.fire("ticket_consecutive_numbers"
                , UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId)
                , Arrays.asList(map));
        // Empty results give a new empty array; otherwise the first result's ticketResult array is
        // returned, which is null if that key is missing.
        if (CollectionUtils.isEmpty(results)) {
            return new JSONArray();
        }
        return results.getJSONObject(0).getJSONArray("ticketResult");
    }

    @Override
    public boolean checkUpdateTicket(Long tenantId, JSONObject bill) {
        JSONArray results = droolsUtils.fire(
                DroolsConstantsEnum.DROOLS_SCENE_CODE_CHECK_UPDATE_TICKET.getCode(), UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(bill));
        // Same flag rule as checkUpdateBill, but emptiness is judged by ValidatorUtil and the
        // three tests are joined in one condition.
        if (ValidatorUtil.isNotEmpty(results)) {
            JSONObject result = results.getJSONObject(0);

            if (null != result && result.size() > 0 && result.getBooleanValue("flag")) {
                return true;
            }
        }
        return false;
    }
}
