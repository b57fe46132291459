/*
 * Declares tenant-scoped bill and ticket rule checks. Every method takes the tenant id as its
 * first argument. Results come back as fastjson arrays or objects, BigDecimal, booleans, strings
 * or string lists.
 */
package com.calnelor.elephant.wilmar.image.core.expand;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface BizRuleService {
    /**
     * 票据异常警告规则
     * @param tenantId
     * @param tickets
     * @return
     */
    JSONArray ticketDataDelete(Long tenantId, List<TicketEntity> tickets);

    List<String> getBillDetailResource(Long tenantId, String userId, BaseBillEntity billRetail);

    /**
     * The ticket is passed as a string-keyed map, not a TicketEntity, and the tax amount comes
     * back as a BigDecimal.
     */
    BigDecimal getTicketTaxAmount(Long tenantId, Map<String, Object> ticket);

    List<Map<String, String>> billDataCondition(Long tenantId, JSONObject billData);

    /**
     * Takes a JSONObject rule for the tenant and returns a yes or no answer.
     */
    boolean checkTicketIsReplace(Long tenantId, JSONObject rule);

    JSONArray checkBillException(Long tenantId);

    /**
     * Takes the same inputs as checkTicketIsReplace but returns a string instead of a boolean.
     */
    String checkBillSelfException(Long tenantId, JSONObject rule);
}
