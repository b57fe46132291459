/*
 * Checks that a bill whose code starts with a J-prefixed settlement number has that settlement on
 * the input platform, through OpenapiWilmarUtils.checkSalesbill. Codes without that prefix pass.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BillInNotSalesCheck extends AbstractBillCheck {

    public static final String CHECK_CODE = "in_not_sales_check";

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if (baseBillEntity == null) return "";

        Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}");
        Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
        if (matcher.find()) {
            // 提取结算单号
            String salesbillNo = matcher.group(0);

            JSONObject resultObj = openapiWilmarUtils.checkSalesbill(baseBillEntity.getTenantId(), salesbillNo);
            // An empty response counts as the settlement not being found.
            if (ValidatorUtil.isEmpty(resultObj)) {
                return "在进项平台未查询到结算单;";
            }
        }

        return "";
    }
}
