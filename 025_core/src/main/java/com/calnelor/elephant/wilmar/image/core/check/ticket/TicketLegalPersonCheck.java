/*
 * Confirms that an invoice's purchaser tax number belongs to a known organisation of the tenant.
 * It runs only when the tenant setting ticket_is_check_legalperson is true. The
 * ticket_check_content dictionary entry for the ticket's code must also have its legal check
 * enabled. It then queries OrgUtils by tax number and fails when nothing comes back.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description: 发票法审校验
 */
@Component
public class TicketLegalPersonCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "legal_person_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Autowired
    private ConfigSettingsService configSettingsService;
    @Autowired
    private ConfigDictionaryService configDictionaryService;
    @Autowired
    private OrgUtils orgUtils;

    @Override
    public String check(CheckParams checkParams){
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if(ticket == null){
            return "";
        }

        Long tenantId = ticket.getLong("tenant_id");

        // The setting defaults to false, so a tenant without it skips the check.
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_check_legalperson", Boolean.class, false);
        if (!isSupport) {
            return "";
        }

        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId,"ticket_check_content");
        // Items are keyed by item code; when codes repeat, the first item wins.
        Map<String,ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        String ticketCode = ticket.getString("ticket_code");
        // A non-null invoice_type is appended to the key: ticketInvoice with invoice_type 2 looks
        // up 'ticketInvoice_2'. The bare ticket_code is not tried as a fallback.
        if(ticket.containsKey("invoice_type") && ticket.get("invoice_type") != null){
            ticketCode = ticketCode + "_" + ticket.get("invoice_type").toString();
        }

        // If the dictionary has no entry for the key, the check does not apply.
        if(null != dictionaryMap && dictionaryMap.get(ticketCode) != null){
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(ticketCode);
            if(!dictionaryItem.isCheckLegal()){
                return "";
            }
        }else{
            return "";
        }

        String taxNum = ticket.getString("purchaser_tax_no0");
        // A missing purchaser tax number and one with no matching organisation produce the same
        // message.
        if(ValidatorUtil.isEmpty(taxNum)){
            return "购方税号不存在，请核实发票或扫描信息是否正确;";
        }
        Map<String,String> params = new HashMap<>();
        // The tenant id is sent both as the call argument and as a string query parameter.
        params.put("tenantId",ticket.getString("tenant_id"));
        params.put("taxNum",taxNum);
        JSONArray orgs = orgUtils.getOrgs(tenantId, params);
        if(ValidatorUtil.isEmpty(orgs)){
            return "购方税号不存在，请核实发票或扫描信息是否正确;";
        }

        return "";
    }
}
