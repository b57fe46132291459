/*
 * Fails invoices of types S and SZ when the uploaded sheet is the InvoiceSheet._2 copy, and asks
 * for the third copy instead. Any other type or sheet passes, as does a missing entity.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.imagesaas.dict.InvoiceSheet;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import org.springframework.stereotype.Component;

@Component
public class TicketDeductSheetCheck extends TicketCheck {

    /**
     * Key for this check's config entries and the value returned by checkCode.
     */
    public static final String CHECK_CODE = "sheet_deduct_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) return PASS;
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Only the S and SZ types go on; a null or any other invoice type passes here.
        if (!Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(invoiceType)) {
            return PASS;
        }
        String invoiceSheet = ticket.getString(EntityMeta.Ticket.INVOICE_SHEET.code());
        // Comparing from the constant side keeps a null sheet value from throwing; such a ticket
        // simply passes.
        if (InvoiceSheet._2.getCode().equals(invoiceSheet)) {
            // A user display text keyed DEDUCT can replace the default message that asks for the
            // third copy.
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.DEDUCT.getCode(), checkParams, "该发票为抵扣联发票，请上传发票联（第三联）发票！");
            return result(type, display);
        }
        return PASS;
    }

    /**
     * Codes for looking up user display texts; DEDUCT is the only entry.
     */
    @Getter
    public enum DisplayText {
        /* 抵扣联 */
        DEDUCT("抵扣联"),
        ;

        private String code;

        DisplayText(String code) {
            this.code = code;
        }
    }
}
