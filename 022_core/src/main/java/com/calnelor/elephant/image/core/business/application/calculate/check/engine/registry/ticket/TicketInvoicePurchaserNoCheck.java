/*
 * Flags a ticket whose purchaser tax number is blank, but only for tenants that have switched on
 * the IS_CHECK_N_VAT_PERMISSION setting. check reads the ticket entity from the context, asks
 * ConfigSettingsService for that tenant's setting, skips attachment tickets, and then tests the
 * purchaser tax number field. Every early exit returns the inherited PASS value. A failure
 * resolves its message through CheckDisplay and hands it, with the type from the check path, to
 * the inherited result helper.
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

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 进项票校验购方信息Check
 */
@Component
public class TicketInvoicePurchaserNoCheck extends TicketCheck {

    /**
     * Key used both to look up this check's user configuration and to ask the check path for the
     * result type; checkCode exposes the same value.
     */
    public static final String CHECK_CODE = "invoice_purchaser_tax_no_check";

    /**
     * Set through the constructor at the end of the class and used only to read the per-tenant
     * switch.
     */
    private final ConfigSettingsService configSettingsService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // 获取上下文用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // 获取实体
        JSONObject ticket = checkParams.getEntity();
        // Must come before the settings lookup, which reads the tenant id from this object and
        // would fail on null.
        if(ticket == null) {
            return PASS;
        }
        // The tenant id comes from the ticket itself; when the setting is absent the YesNo._0 code
        // is supplied as the default, so a tenant that never configured it falls through to PASS
        // below.
        String checkNVatPermissionValue = configSettingsService.select(ticket.getLong(EntityMeta.Ticket.TENANT_ID.code()), EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(), String.class, YesNo._0.getCode());
        if(!YesNo._1.getCode().equals(checkNVatPermissionValue)){
            //配置未打开n免税权限校验
            return PASS;
        }
        String ticketCode = ticket.getString("ticket_code");
        // Attachment tickets are recognised by a raw "ticket_code" field matching the
        // TicketAttachment code and are never checked for a purchaser tax number.
        if (EntityMeta.TicketAttachment.code().equals(ticketCode)) {
            return PASS;
        }
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // isNotBlank treats null, empty and whitespace-only strings alike, so a tax number made
        // only of spaces still fails the check.
        if(StringUtils.isNotBlank(purchaserTaxNo)){
            return PASS;
        }
        // The TAX_EMPTY code is the key handed to CheckDisplay together with the user's configured
        // display texts; the Chinese literal is passed alongside it.
        String beenRedDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_EMPTY.getCode(), checkParams, "税号不能为空");
        return result(type, beenRedDisplay);
    }

    /**
     * 显示说明
     */
    public enum DisplayText {
        TAX_EMPTY("税号为空");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    public TicketInvoicePurchaserNoCheck(ConfigSettingsService configSettingsService) {
        this.configSettingsService = configSettingsService;
    }
}
