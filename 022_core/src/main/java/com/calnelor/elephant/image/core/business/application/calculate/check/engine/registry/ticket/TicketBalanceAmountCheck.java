/*
 * Fails an invoice ticket whose balance amount is above zero, but only for tenants that have the
 * multipurpose-ticket setting switched on through ConfigSettingsService. check returns PASS at the
 * first condition that does not hold: the ticket is present, the setting equals the YesNo._1 code,
 * the ticket code is the invoice or compare-invoice code, and a balance is present.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * @description: 余额校验，开启一票多用时，发票余额大于0则不通过
 */
@Component
public class TicketBalanceAmountCheck extends TicketCheck {

    public static final String CHECK_CODE = "balance_amount_check";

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
        if (ticket == null){
            return PASS;
        }
        //是否开启一票多用
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        // An unset multipurpose setting defaults to the YesNo._0 code, so tenants without the
        // setting are never balance-checked.
        String isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), String.class, YesNo._0.getCode());
        if (!YesNo._1.getCode().equals(isMultipurposeTicket)){
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Only the TicketInvoice and CompareTicketInvoice codes are balance-checked; every other
        // ticket code passes.
        if (!EntityMeta.TicketInvoice.code().equals(ticketCode) && !EntityMeta.CompareTicketInvoice.code().equals(ticketCode)){
            return PASS;
        }
        BigDecimal balanceAmount = ticket.getBigDecimal(EntityMeta.Ticket.BALANCE_AMOUNT.code());
        // A ticket without a balance value passes rather than being treated as zero.
        if (balanceAmount == null){
            return PASS;
        }
        // Example: a balance of 12.50 makes ZERO.compareTo return -1 and fails the ticket. A
        // balance of 0.00 compares equal, since compareTo ignores scale, and passes, as does any
        // negative balance.
        if (BigDecimal.ZERO.compareTo(balanceAmount) < 0){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.GT_ZERO.getCode(), checkParams, "发票余额大于0");
            return result(type, display);
        }

        return PASS;
    }


    /**
     * The single constant's code is the key handed to CheckDisplay.display together with the
     * default message.
     */
    public enum DisplayText {
        GT_ZERO("发票余额大于0");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }


    private final ConfigSettingsService configSettingsService;

    public TicketBalanceAmountCheck(ConfigSettingsService configSettingsService) {
        this.configSettingsService = configSettingsService;
    }
}
