/*
 * Warns when a ticket of sale invoice type is recorded as having no special stamp (专用章). check
 * passes on a missing entity, on any invoice type other than InvoiceType.SALE, and on any
 * is-stamper value other than YesNo._0, null included. Only the explicit _0 value renders the
 * NO_STAMPER text and returns it through result with the type resolved from the check path.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 销货清单是否有专用章检测
 **/
@Component
public class TicketSalesListStamperCheck extends TicketCheck {

    /**
     * Key used to pick this check's config entries and to resolve its result type.
     */
    public static final String CHECK_CODE = "sales_list_stamper_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // Falls back to an empty CheckConfigDTO when the user has no entry for this check.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Selection uses the invoice type field, not the ticket code.
        if (!InvoiceType.SALE.getCode().equals(invoiceType)) {
            return PASS;
        }

        String isStamper = ticket.getString(EntityMeta.Ticket.IS_STAMPER.code());
        // Only an explicit _0 fails; an absent is-stamper field passes.
        if (YesNo._0.getCode().equals(isStamper)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(),
                    DisplayText.NO_STAMPER.getCode(), checkParams, "销货清单专用章不存在，请核实");
            return result(type, display);
        }

        return PASS;
    }

    /**
     * NO_STAMPER's code, together with the default text, chooses the configured display message.
     */
    public enum DisplayText {
        NO_STAMPER("专用章"),
        ;

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
