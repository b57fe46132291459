/*
 * Flags a zero used amount on invoice tickets tied to a bill, but only when the tenant has the
 * multipurpose-ticket setting switched on. The check runs a chain of guards, and any guard that
 * fails returns PASS. The guards require an entity, a tenant setting equal to YesNo._1, a ticket
 * code that is one of the two invoice codes, a non-empty bill code, and a non-null used amount.
 * Only an amount numerically equal to zero reaches the failure result, whose text user config may
 * override under the ZERO key. The tenant setting comes from ConfigSettingsService, which is
 * injected through the constructor.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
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
 * 校验：提报金额
 *
 */
@Component
public class TicketUsedAmountCheck extends TicketCheck {

    /**
     * The ZERO code is the key a user config uses to replace the failure text.
     */
    public enum DisplayText {
        ZERO("提报金额为0");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    public static final String CHECK_CODE = "used_amount_check";

    private final ConfigSettingsService configSettingsService;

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

        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        //判断多用途发票是否开启
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        // The setting defaults to the YesNo._0 code, so a tenant with no stored value counts as
        // switched off and passes.
        String isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), String.class, YesNo._0.getCode());
        if (!YesNo._1.getCode().equals(isMultipurposeTicket)) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Both the TicketInvoice and CompareTicketInvoice entity codes count as invoices; any
        // other ticket code passes.
        if (!EntityMeta.TicketInvoice.code().equals(ticketCode) && !EntityMeta.CompareTicketInvoice.code().equals(ticketCode)) {
            return PASS;
        }

        String billCode = ticket.getString(EntityMeta.Ticket.BILL_CODE.code());
        if (ValidatorUtil.isEmpty(billCode)) {
            return PASS;
        }

        BigDecimal usedAmount = ticket.getBigDecimal(EntityMeta.Ticket.USED_AMOUNT.code());
        // A missing used amount passes rather than being treated as zero.
        if (usedAmount == null) {
            return PASS;
        }

        // compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero, whereas equals would
        // treat 0.00 as different; any positive or negative amount passes.
        if (BigDecimal.ZERO.compareTo(usedAmount) != 0) {
            return PASS;
        }

        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.ZERO.getCode(), checkParams,
            "提报金额不能为0");
        return result(type, display);
    }

    public TicketUsedAmountCheck(ConfigSettingsService configSettingsService) {
        this.configSettingsService = configSettingsService;
    }
}
