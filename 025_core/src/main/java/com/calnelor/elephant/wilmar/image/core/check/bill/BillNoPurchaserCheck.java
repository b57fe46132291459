/*
 * Confirms that a bill's purchasing company exists. It extracts a company number from the bill
 * code with a pattern chosen by bill type, then asks OrgUtils for organisations with that
 * companyNo. Bill types other than otherBill and expensesBill, codes that do not match, and
 * lookups that find nothing all give the same failure message.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BillNoPurchaserCheck extends AbstractBillCheck {

    public static final String CHECK_CODE = "no_purchaser_check";

    @Autowired
    private OrgUtils orgUtils;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if (baseBillEntity == null) return "";

        String companyNo = "";

        if ("otherBill".equals(baseBillEntity.getBillTypeCode())) {
            // 提取单据号中公司代码 “其他”类 ^\w+?([A-Z]{2}|[A-Z]{4})$
            Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
            if ( matcher.find()) {
               companyNo = matcher.group(1);
            }
        }
        else if ("expensesBill".equals(baseBillEntity.getBillTypeCode())) {
            // 提取单据号中公司代码 “费用”类 ^([A-Z]{2}|[A-Z]{4})\d{4}\w{3}(\d{7}|\d{6}M)$
            Pattern pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
            if ( matcher.find()) {
                companyNo = matcher.group(1);
            }
        }

        if (ValidatorUtil.isEmpty(companyNo)) {
            return "购方公司不存在，请核实单据或扫描信息是否正确;";
        }

        //查询公司是否存在
        JSONObject orgInfo = new JSONObject();
        Map<String, String> params = new HashMap<>();
        params.put("companyNo",companyNo);
        params.put("withExtendParams","extensions");
        JSONArray orgs = orgUtils.getOrgs(baseBillEntity.getTenantId(), params);
        // Only the first returned organisation is inspected. If none comes back, orgInfo stays the
        // empty object and fails the check below.
        if(ValidatorUtil.isNotEmpty(orgs)){
            orgInfo = orgs.getJSONObject(0);
        }
        if (ValidatorUtil.isEmpty(orgInfo)) {
            return "购方公司不存在，请核实单据或扫描信息是否正确;";
        }

        return "";
    }
}
