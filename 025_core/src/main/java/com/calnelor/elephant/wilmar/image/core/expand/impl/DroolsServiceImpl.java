/*
 * Wraps a tenant-scoped rule engine for ticket and bill checks. Most methods build a one-element
 * input list, call droolsUtils.fire with a named rule set, the tenant use-type code and the tenant
 * id as a string, then read the first result object. Boolean checks read its "flag" field, and
 * other methods pull out a named field or array or return the raw result array. Empty results are
 * handled per method: false, empty string, empty list, zero, a tuple of nulls, or an exception for
 * data deletion. The only shared state is the injected DroolsUtils, and the methods need no call
 * order.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.rules.UseTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.system.paas.DroolsUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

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

    /**
     * Only checkIsSupportTenantId writes to this logger.
     */
    private static Logger logger = LoggerFactory.getLogger(DroolsServiceImpl.class);

    @Autowired
    private DroolsUtils droolsUtils;

    @Override
    public boolean checkIsSupportVerify(Long tenantID, String ticketCode) {
        JSONObject object = new JSONObject();
        object.put("ticket_code", ticketCode);
        // The ticket code is sent as a single fact under the key ticket_code. The method returns
        // true only when the first result is non-null, non-empty and has flag true; fastjson's
        // getBooleanValue reads a missing flag as false.
        JSONArray results = droolsUtils.fire("check_ticket_is_support_verify", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantID), Arrays.asList(object));

        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);
            if (null != result && result.size() > 0 && result.getBooleanValue("flag")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public JSONObject getSupportVerifyFields(Long tenantId, Map<String, Object> ticketMap) {
        // This fires the same rule set as checkIsSupportVerify, but with the caller's whole ticket
        // map as the fact. It hands back the first result object unparsed, or null when the rules
        // return nothing.
        JSONArray results = droolsUtils.fire("check_ticket_is_support_verify", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(ticketMap));
        if (!CollectionUtils.isEmpty(results)) {
            return results.getJSONObject(0);
        }

        return null;
    }

    @Override
    public boolean checkIsSupportTenantId(Long tenantId) {
        JSONObject object = new JSONObject();
        object.put("tenantId", tenantId);
        // The tenant id is used both to select the tenant's rules and as the only field of the
        // input fact.
        JSONArray results = droolsUtils.fire("check_scan_is_support_tenant", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(object));
        logger.info("影像采集是否支持查询全租户数据：{}", results);
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);
            if (null != result && result.size() > 0 && result.getBooleanValue("flag")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据清空条件
     * @param tenantId
     * @param entities
     * @return
     */
    @Override
    public JSONArray ticketDataDelete(Long tenantId, List<TicketEntity> entities) {
        // The entity list itself is the fact list, so each ticket is a separate input.
        JSONArray results = droolsUtils.fire("ticket_data_delete", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), entities);
        // An empty or missing result counts as a failure and raises ElephantException, whose
        // message reports a network error, instead of returning an empty array.
        if (ValidatorUtil.isEmpty(results)) {
            throw new ElephantException("网络异常，请稍后重试");
        }
        return results;
    }

    @Override
    public JSONArray checkTicketException(Long tenantId, JSONObject jsonObject) {
        // The rule output is returned as is and may be null or empty; the warning check below
        // behaves the same way.
        return droolsUtils.fire("check_ticket_exce", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(jsonObject));
    }

    @Override
    public JSONArray checkTicketWarning(Long tenantId, JSONObject jsonObject) {
        return droolsUtils.fire("check_ticket_warn", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(jsonObject));
    }

    @Override
    public JSONArray checkBillException(Long tenantId) {
        // The rules fire with an empty fact list, so they get nothing but the tenant selection;
        // checkRepeatTicket works the same way.
        return droolsUtils.fire("check_bill_exception", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId),
                Lists.newArrayList());
    }

    @Override
    public String checkBillSelfException(Long tenantId, JSONObject jsonObject) {
        JSONArray results = droolsUtils.fire("check_bill_self_exception", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(jsonObject));
        // No results map to an empty string rather than null.
        if (ValidatorUtil.isEmpty(results)) {
            return "";
        }
        String selfException = (String)results.getJSONObject(0).get("billSelfException");
        // A null or empty billSelfException value also collapses to the empty string.
        if (ValidatorUtil.isEmpty(selfException)) {
            return "";
        }
        return selfException;
    }

    @Override
    public JSONArray checkRepeatTicket(Long tenantId) {
        return droolsUtils.fire("check_ticket_repeat", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId),
                Lists.newArrayList());
    }

    /**
     * 判断是否可替换作废
     * @param tenantId
     * @param jsonInfo
     * @return
     */
    @Override
    public boolean checkTicketIsReplace(Long tenantId, JSONObject jsonInfo){
        // This uses the same first-result flag test as checkIsSupportVerify.
        JSONArray results = droolsUtils.fire("check_ticket_is_replace", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(jsonInfo));
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);
            if (null != result && result.size() > 0 && result.getBooleanValue("flag")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取发票明细资源编码
     * @param tenantId 租户ID
     * @param baseBillEntity 基础model
     * @return 凭证明细资源编码标示
     */
    @Override
    public List<String> getBillDetailResource(Long tenantId,String pageCode, BaseBillEntity baseBillEntity) {
        // Missing input returns a new empty list without calling the rule engine.
        if(null == tenantId || ValidatorUtil.isEmpty(pageCode) || null == baseBillEntity){
            return Lists.newArrayList();
        }
        // The bean is converted into a JSONObject, and pageCode is added so the rules can choose
        // resources per page.
        JSONObject billJson = (JSONObject) JSON.toJSON(baseBillEntity);
        billJson.put("pageCode",pageCode);
        JSONArray results = droolsUtils.fire("bill_detail_resource", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId),
                Arrays.asList(billJson));
        // A null or empty result array, or a first result without resource codes, yields the empty list.
        if(CollectionUtils.isEmpty(results) || null == results.getJSONObject(0) || null == results.getJSONObject(0).getJSONArray("resourceCode") ){
            return Lists.newArrayList();
        }
        JSONArray jsonArray = results.getJSONObject(0).getJSONArray("resourceCode");
        // The array is serialised and parsed back as strings, so ["A","B"] becomes a two-element
        // List<String>.
        return JSONObject.parseArray(jsonArray.toJSONString(),String.class);
    }

    @Override
    public List<Map<String, String>> billDataCondition(Long tenantId, JSONObject jsonObject){
        JSONArray results = droolsUtils.fire("bill_data_condition", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(jsonObject));
        // An empty or null response from the rule set, or one without conditions, returns an empty
        // condition list.
        if (CollectionUtils.isEmpty(results) || null == results.getJSONObject(0) || null == results.getJSONObject(0).getJSONArray("billDataCondition")) {
            return Lists.newArrayList();
        }
        JSONArray jsonArray = results.getJSONObject(0).getJSONArray("billDataCondition");
        // Parsing to the raw List class gives an unchecked conversion to the declared element
        // type.
        return JSONArray.parseObject(jsonArray.toString(), List.class);
    }

    @Override
    public Tuple2<JSONObject, JSONArray> checkBillTicketExceptionAndWarning(Long tenantId, BaseBillEntity baseBillEntity, Map<String, List<Map<String, Object>>> ticketEntityMap) {
        // The bill and its ticket map go into one fact under the keys baseBill and ticketMap.
        JSONObject obj = new JSONObject();
        obj.put("baseBill", baseBillEntity);
        obj.put("ticketMap", ticketEntityMap);

        JSONArray results = droolsUtils.fire("check_bill_info", UseTypeEnum.TENANT.getCode(), String.valueOf(tenantId), Arrays.asList(obj));
        if (ValidatorUtil.isEmpty(results)) {
            // No results give a raw Tuple2 whose two slots are both null.
            return new Tuple2(null, null);
        }

        // Only the first result is read. Either baseBill or tickets can still be null if the rules
        // leave that key out.
        obj = results.getJSONObject(0);
        JSONObject baseBill = obj.getJSONObject("baseBill");
        JSONArray tickets = obj.getJSONArray("tickets");
        return new Tuple2<>(baseBill, tickets);
    }

    @Override
    public BigDecimal getTicketTaxAmount(Long tenantId, Map<String, Object> entityMap) {
        JSONArray results = droolsUtils.fire("ticket_calculate_tax", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(entityMap));
        if (!CollectionUtils.isEmpty(results)) {
            JSONObject result = results.getJSONObject(0);
            // A non-null tax_amount is needed. For example, {"tax_amount":"13.00"} returns 13.00,
            // while a missing amount returns ZERO, the same value as a real zero tax.
            if (null != result && result.size() > 0 && null != result.get("tax_amount")) {
                return result.getBigDecimal("tax_amount");
            }
        }

        return BigDecimal.ZERO;
    }

    @Override
    public JSONArray checkTicketConsecutiveNumbers(Long tenantId, Map<String, Object> map) {
        JSONArray results = droolsUtils.fire("ticket_consecutive_numbers", UseTypeEnum.TENANT.getCode(),
                String.valueOf(tenantId), Arrays.asList(map));
        if (CollectionUtils.isEmpty(results)) {
            // An empty result yields a new empty array. If results exist but lack ticketResult,
            // the call below returns null instead.
            return new JSONArray();
        }
        return results.getJSONObject(0).getJSONArray("ticketResult");
    }
}
