/*
 * Rewrites a JSON object's invoiceType in place, mapping the short values cz and sz to the
 * matching InvoiceTypeEnum codes.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    public static void convertElectricPaperTicket(JSONObject jsonObject){
        // A null object, or one without invoiceType, is left untouched; any other invoiceType
        // value is also kept as it is.
        if(jsonObject == null || ! jsonObject.containsKey("invoiceType")){
            return;
        }
        String invoiceType =  jsonObject.getString("invoiceType");
        if("cz".equals(invoiceType)){
            logger.info("-----convertElectricPaperTicket cz");
            jsonObject.put("invoiceType", InvoiceTypeEnum.C_INVOICE.getCode());
        }

        // Tests the value read before the first branch, so a code just written for cz is not
        // checked again.
        if("sz".equals(invoiceType)){
            logger.info("-----convertElectricPaperTicket sz");
            jsonObject.put("invoiceType", InvoiceTypeEnum.S_INVOICE.getCode());
        }
    }
}
