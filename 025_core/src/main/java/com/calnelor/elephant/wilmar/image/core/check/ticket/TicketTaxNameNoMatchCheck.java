/*
 * Checks the ticket's purchaser name against the names known for its purchaser tax number. The
 * tenant dictionary entry multiple_companyname_config is consulted first and decides outright when
 * it lists the tax number. Otherwise, the first organisation that OrgUtils returns for the tax
 * number supplies the expected companyName. Both paths turn full-width parentheses into ASCII
 * before comparing. The CHECK_CONTINUE sentinel hands control from the first path to the second.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 票据：发票上的购方名称是否与主数据匹配
 */
@Component
public class TicketTaxNameNoMatchCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "tax_name_no_match_check";
    /**
     * checkMultipleCompanyName returns this sentinel when no config entry decided the result;
     * check itself never returns it.
     */
    public static final String CHECK_CONTINUE = "continue";

    @Autowired
    private OrgUtils orgUtils;
    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if (ticket == null) {
            return StringUtils.EMPTY;
        }

        Long tenantId = ticket.getLong("tenant_id");
        String taxNum = ticket.getString("purchaser_tax_no0");
        String taxNumName = StringHelp.safeToString(ticket.getString("purchaser_name0"));
        // A blank tax number passes before any lookup, whatever the name is.
        if (ValidatorUtil.isEmpty(taxNum)) {
            return "";
        }


        // 支持同税号多名称，维护配置表
        String checkResult = checkMultipleCompanyName(tenantId, taxNum, taxNumName);
        // An empty string from the config path counts as a pass and is returned as it is, so the
        // organisation lookup is skipped.
        if (!CHECK_CONTINUE.equals(checkResult)) {
            return checkResult;
        }


        Map<String, String> params = new HashMap<>();
        params.put("tenantId", ticket.getString("tenant_id"));
        params.put("taxNum", taxNum);
        // The tenant id goes into the query map as a string and is also passed as a Long argument.
        JSONArray orgs = orgUtils.getOrgs(tenantId, params);

        // Finding no organisation means a pass. When several are found, only the first is
        // compared.
        if (ValidatorUtil.isNotEmpty(orgs)) {
            JSONObject org = orgs.getJSONObject(0);
            String companyName = StringHelp.safeToString(org.getString("companyName"));
            // 全角转半角
            companyName = companyName.replaceAll("（", "(").replaceAll("）", ")");
            taxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");

            // This comparison ignores case, so "Abc(x)" and "ABC（X）" match after normalisation.
            // The config path below uses case-sensitive equals.
            if (!companyName.equalsIgnoreCase(taxNumName)) {
                return "购方名称与维护的购方信息不一致，请核实;";
            }
        }

        return "";
    }

    public String checkMultipleCompanyName(Long tenantId, String taxNum, String taxNumName) {
        // The config is a JSON array of objects, each with a taxNo and a companyNameList array of
        // strings.
        String configStr = configDictionaryService.select(tenantId, "multiple_companyname_config");
        if (ValidatorUtil.isEmpty(configStr)) {
            return CHECK_CONTINUE;
        }
        JSONArray jsonArray = JSON.parseArray(configStr);
        if (ValidatorUtil.isEmpty(jsonArray)) {
            return CHECK_CONTINUE;
        }

        // Entries are scanned in order, and the first one whose taxNo equals the ticket's decides.
        // Later entries with the same taxNo are ignored.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String taxNo = jsonObject.getString("taxNo");
            List<String> companyNameList = JSONObject.parseArray(jsonObject.getString("companyNameList"), String.class);

            if (taxNo.equals(taxNum)) {
                // 全角转半角
                String finalTaxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                // The check passes if any configured name equals the ticket name once both have
                // their parentheses normalised. For example, a configured "A（B）" matches a ticket
                // name of "A(B)".
                final boolean flag = companyNameList.stream()
                        .map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")"))
                        .anyMatch(companyName -> companyName.equals(finalTaxNumName));

                if (!flag) {
                    return "购方名称与维护的购方信息不一致，请核实;";
                } else {
                    return "";
                }
            }
        }

        // No entry exists for this tax number, so control falls through to the organisation check.
        return CHECK_CONTINUE;
    }
}
