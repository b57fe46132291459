/*
 * Checks that the purchasing company encoded in a bill number is set up for the bill's type. A
 * pattern chosen by bill type pulls a company code out of the bill code. OrgUtils then looks up
 * that organisation with its extensions. The check fails when no billEntityCode extension mentions
 * the bill type. An empty string means the check passed or did not apply; otherwise the result is
 * a message ending in a semicolon.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description: 单号格式与单据类型不符
 */
@Component
public class BillNoTypeCheck extends AbstractBillCheck{
    public static final String CHECK_CODE = "no_type_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Autowired
    private OrgUtils orgUtils;

    @Override
    public String check(CheckParams checkParams){
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if(baseBillEntity == null){
            return "";
        }

        //获取单号 判断单号类型与单据类型是否一致
        String companyNo = "";
        // For otherBill the company code ends the bill code. The lazy prefix lets the shortest
        // workable prefix win, so 'X1ABCD' yields 'ABCD' rather than 'CD'.
        if("otherBill".equals(baseBillEntity.getBillTypeCode())) {
            Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
            if (matcher.find()) {
                companyNo = matcher.group(1);
            }
        }else if("expensesBill".equals(baseBillEntity.getBillTypeCode())) {
            // For expensesBill the company code leads. 'AB0001XYZ123456M' is two letters, four
            // digits, three word characters and a six-digit-plus-M tail, which gives 'AB'.
            Pattern pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
            if (matcher.find()) {
                companyNo = matcher.group(1);
            }
        }
        // Any other bill type, or a code that fails its pattern, leaves companyNo empty, and the
        // check passes.
        if(ValidatorUtil.isEmpty(companyNo)){
            return "";
        }

        JSONObject orgInfo = new JSONObject();
        Map<String,String> params = new HashMap<>();
        params.put("companyNo",companyNo);
        params.put("withExtendParams","extensions");
        JSONArray orgs = orgUtils.getOrgs(baseBillEntity.getTenantId(),params);
        // Only the first organisation returned is examined; if none is found the check passes.
        if(ValidatorUtil.isNotEmpty(orgs)){
            orgInfo = orgs.getJSONObject(0);
        }
        if (ValidatorUtil.isEmpty(orgInfo)) {
            return "";
        }

        JSONArray exts = orgInfo.getJSONArray("extensions");
        boolean flag = true;
        if(ValidatorUtil.isNotEmpty(exts)) {
            for(int j = 0; j < exts.size(); ++j) {
                JSONObject ext = exts.getJSONObject(j);
                // contains is a substring test, so one extension value can list several bill
                // types.
                if("billEntityCode".equals(ext.getString("extensionKey")) && ext.getString("extensionValue").contains(baseBillEntity.getBillTypeCode())){
                        flag = false;
                        break;
                }
            }
        }

        String billTypeName = BillEntityCodeEnum.fromCode(baseBillEntity.getBillTypeCode()).getName();
        if(flag){
            return "购方不存在" + billTypeName + "业务，请核实;";
        }

        return "";
    }
}
