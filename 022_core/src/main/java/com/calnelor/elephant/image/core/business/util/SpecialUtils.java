/*
 * Static helpers for invoice data. One makes the amount negative when the OCR-read amount is
 * negative. The other treats an invoice as personal based on its type, the purchaser's name and
 * the purchaser's tax number.
 */
package com.calnelor.elephant.image.core.business.util;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.general.utils.IdCardUtil;
import com.calnelor.imagesaas.dict.InvoiceType;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class SpecialUtils {

    public static final  String COMPANY_NAME = "公司";

    /**
     * 金额处理, 设置负数
     */
    public static String amount(String amount,String ocrAmount){
        if(StringUtils.isBlank(amount) || StringUtils.isBlank(ocrAmount)){
            return amount;
        }
        //OCR识别金额为负数而金额不为负数时，将金额调整为负数
        if(StringUtils.startsWith(ocrAmount.trim(), "-") && !StringUtils.startsWith(amount.trim()	, "-")){
            return "-" + amount.trim();
        }
        return amount;
    }


    /**
     * True only when the type is none of the SE, S and SZ codes, the name is non-blank and does
     * not contain `COMPANY_NAME`, and the tax number is empty or passes the ID-card check.
     */
    public static boolean isPersonalInvoice(String invoiceType, String purchaserTaxNo, String purchaserName) {
        if (!Arrays.asList(InvoiceType.SE.getCode(), InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(invoiceType)
                && StringUtils.isNotBlank(purchaserName)  // 名称不为空
                && !purchaserName.contains(COMPANY_NAME)   // 名称不包含 “公司”
                && (ValidatorUtil.isEmpty(purchaserTaxNo) || IdCardUtil.validateCard(purchaserTaxNo)) // 税号为空 或符合身份证规则
        ) {
            return true;
        }
        return false;
    }

}
