/*
 * Flags tickets whose recorded invoice status marks them as voided, fully red-reversed or partly
 * red-reversed. check reads the ticket entity from the context. It returns PASS when the entity,
 * its status or its ticket code rules the check out. Otherwise it maps the parsed InvoiceStatus to
 * one of three messages. Each message is resolved through CheckDisplay.display from the user
 * configuration's display texts, a DisplayText key and a built-in default text.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 作废等状态校验
 */
@Component
public class TicketInvoiceStatusCheck extends TicketCheck {

    public final static String CHECK_CODE = "invoice_status_check";

    /**
     * Keys for looking up user-configured display texts; CheckDisplay.display receives the code
     * string, not the constant name.
     */
    public enum DisplayText {
        INVALID("发票作废"),
        BEEN_RED("发票红冲"),
        PART_BEEN_RED("部分红冲"),
        ;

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
        // A missing config entry falls back to an empty CheckConfigDTO, so the later
        // getDisplayTexts calls run on a non-null object.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        // 根据单据类别 按发票类型
        JSONObject ticket = (JSONObject) checkParams.getEntity();

        if (ticket == null) {
            return PASS;
        }

        String invoiceStatus = ticket.getString(EntityMeta.Ticket.INVOICE_STATUS.code());

        // A blank status leaves nothing to judge, so the ticket passes; a code that
        // InvoiceStatus.fromCode does not recognise (null) passes too.
        if (StringUtils.isBlank(invoiceStatus)) {
            return PASS;
        }
        InvoiceStatus invoiceStatusEnum = InvoiceStatus.fromCode(invoiceStatus);

        if (invoiceStatusEnum == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());

        // Only the six listed ticket codes are checked: the plain, used-car and vehicle tickets
        // and their Compare variants. Any other ticket code passes.
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.TicketUsedCar.code(), EntityMeta.TicketVehicle.code(), EntityMeta.CompareTicketInvoice.code(), EntityMeta.CompareTicketUsedCar.code(), EntityMeta.CompareTicketVehicle.code()).contains(ticketCode)) {
            return PASS;
        }

        switch (invoiceStatusEnum) {
            // Status _2 is the only one that yields the INVALID message.
            case _2:
                String invalidDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.INVALID.getCode(),
                        checkParams, "发票已作废");
                return result(type, invalidDisplay);
            // _5 and _3 share the full red-reversal message.
            case _5:
            case _3:
                String beenRedDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.BEEN_RED.getCode(),
                        checkParams, "发票已红冲");
                return result(type, beenRedDisplay);
            // _4 is the only status reported as partly red-reversed.
            case _4:
                String partBeenRedDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PART_BEEN_RED.getCode(),
                        checkParams, "发票已部分红冲");
                return result(type, partBeenRedDisplay);
            // Every other status falls through to PASS.
            default:
                break;
        }
        return PASS;
    }

}
