/*
 * Fails a ticket when the tax-qualification type recorded for its purchaser company maps, in the
 * system settings, to a ticket-code list that SettingsCommon.isNeedCheck rejects for the ticket's
 * code and invoice type. check reads the ticket JSON from the context and looks up the purchaser
 * company through the injected CompanyService by tenant id and purchaser tax number. It then turns
 * the settings list into a map keyed by qualification type. A missing ticket, a blank tax number,
 * an unknown company or a company without a qualification type all end in PASS before any settings
 * are read.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.SettingsCommon;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.TaxpayerQualificationTypeSettings;
import com.calnelor.elephant.image.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.image.core.business.util.LogUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaxpayerQualificationTypeCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TaxpayerQualificationTypeCheck.class);

    public static final String CHECK_CODE = "taxpayer_qualification_type_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // Absent user or system entries fall back to an empty CheckConfigDTO, so the later
        // getDisplayTexts and getSettings calls receive a config object rather than null.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());

        if (StringUtils.isEmpty(purchaserTaxNo)) {
            return PASS;
        }
        // The lookup is scoped to the ticket's tenant. A tax number that is not found for that
        // tenant yields an empty Optional, and the ticket passes after the miss is logged.
        Optional<CompanyDto> company = companyService.getCompanyByTaxNum(tenantId, purchaserTaxNo);
        if (!company.isPresent()) {
            LogUtil.attachPurchaserTaxNoNotFound(purchaserTaxNo);
            return PASS;
        }
        if (company.get().getTaxpayerQualificationType() == null) {
            return PASS;
        }
        TaxpayerQualificationTypeSettings settings = systemConfig.getSettings(TaxpayerQualificationTypeSettings.class);
        // Collectors.toMap throws IllegalStateException if two settings entries share a
        // qualification type, so each type may appear only once in the configuration.
        Map<String, List<String>> taxpayerTicketCodes = settings.getTaxpayerQualificationTypeChecks().stream().collect(Collectors.toMap(TaxpayerQualificationTypeSettings.TaxpayerQualificationTypeSetting::getTaxpayerQualificationType, TaxpayerQualificationTypeSettings.TaxpayerQualificationTypeSetting::getTicketCodes));
        // Keys are strings, so the company's type is matched through its toString text, which must
        // equal the configured key exactly. A type with no entry gives a null list, which is still
        // passed on to isNeedCheck.
        List<String> ticketCodes = taxpayerTicketCodes.get(company.get().getTaxpayerQualificationType().toString());
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (!SettingsCommon.isNeedCheck(ticketCodes, ticketCode, invoiceType)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), purchaserTaxNo, checkParams, "此发票购方公司纳税人资格类型不允许此发票类型，请核实");
            return result(type, display);
        }
        return PASS;
    }


    private final CompanyService companyService;

    public TaxpayerQualificationTypeCheck(CompanyService companyService) {
        this.companyService = companyService;
    }
}
