/*
 * Flags tickets whose invoice type is InvoiceType.S or SZ, whose IS_EXIST_SHEET field equals the
 * YesNo._0 code, and whose INVOICE_SHEET code shows that one copy of the pair is absent. The check
 * reads the ticket JSON from CheckParams and returns the inherited PASS at the first condition
 * that does not hold. Otherwise it turns a display text into results through the inherited result
 * method. Display texts come from CheckDisplay.display, keyed by the DisplayText codes and looked
 * up in the user config for CHECK_CODE.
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
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TicketSheetCheck extends TicketCheck {

    public static final String CHECK_CODE = "sheet_check";

    /**
     * Each constant's code is the key looked up in the user config's display texts, not the
     * message that is finally shown.
     */
    public enum DisplayText {
        INVOICE("缺发票联"),
        DEDUCT("缺抵扣联");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();

        // getOrDefault supplies an empty DTO when no config is registered under CHECK_CODE, so the
        // later getDisplayTexts call still has an object to read.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());


        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // A missing INVOICE_TYPE reads as null, which this two-code list does not contain, so such
        // tickets pass.
        if (!Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(invoiceType)) {
            return PASS;
        }

        String isExistSheet = ticket.getString(EntityMeta.Ticket.IS_EXIST_SHEET.code());
        if (!YesNo._0.getCode().equals(isExistSheet)) {
            return PASS;
        }

        String invoiceSheet = ticket.getString(EntityMeta.Ticket.INVOICE_SHEET.code());
        String isPublic = ticket.getString(EntityMeta.Ticket.IS_PUBLIC.code());


        // Sheet code _1 yields the DEDUCT text unless IS_PUBLIC is _3. A _1 ticket with IS_PUBLIC
        // _3 also fails the else-if and reaches PASS. Sheet code _2 yields the INVOICE text
        // whatever IS_PUBLIC holds.
        if (InvoiceSheet._1.getCode().equals(invoiceSheet) && !IsPublic._3.getCode().equals(isPublic)) {

            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.DEDUCT.getCode(), checkParams, "缺失抵扣联，请补扫");

            return result(type, display);

        } else if (InvoiceSheet._2.getCode().equals(invoiceSheet)) {

            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.INVOICE.getCode(), checkParams, "缺失发票联，请补扫");

            return result(type, display);
        }

        return PASS;
    }
}
