/*
 * Rejects all-electric tickets, meaning those whose invoice type is the QS or QC code, unless the
 * tenant is entitled through the ALL_ELECTRIC_AUTH_CONFIG dictionary read via ConfigService.
 * Entitlement comes from the ticket's own tenant code being in that list. Failing that, it comes
 * from any organization found through OrgService under the purchaser tax number whose tenant code
 * is in the list. Other invoice types and a missing ticket pass at once, and the dictionary is
 * read only for all-electric tickets.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.OrgService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TicketAllElectricAuthCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketAllElectricAuthCheck.class);

    public static final String CHECK_CODE = "all_electric_auth_check";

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
        if (ticket == null) {
            return PASS;
        }
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Only the QS and QC codes go on to the entitlement lookups; any other type, including a
        // null one, passes here.
        if (!Arrays.asList(InvoiceType.QS.getCode(), InvoiceType.QC.getCode()).contains(invoiceType)) {
            //非全电发票
            return PASS;
        }
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String tenantCode = ticket.getString(EntityMeta.Ticket.TENANT_CODE.code());
        // The dictionary is read under the ticket's tenant id but matched against tenant codes,
        // both the ticket's own and those of the purchaser's organizations.
        List<String> configList = configService.selectDict(tenantId, DictEnum.ALL_ELECTRIC_AUTH_CONFIG.getCode(), String.class);
        if (CollectionUtils.isNotEmpty(configList) && configList.contains(tenantCode)) {
            return PASS;
        }
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        if (StringUtils.isNotBlank(purchaserTaxNo)){
            List<OrgDto> orgList = orgService.listOrgByTaxNo(purchaserTaxNo);
            // Example: a ticket with tenant code A and list [B] fails the first test. If the
            // purchaser tax number maps to organizations of tenants C and B, the match on B passes
            // the ticket. An empty or null list makes every organization miss.
            boolean passFlag = orgList.stream().anyMatch(org -> CollectionUtils.isNotEmpty(configList) && configList.contains(org.getTenantCode()));
            if (passFlag){
                return PASS;
            }
        }
        // Reached when no entitlement was found, including when the purchaser tax number is blank.
        // The default message tells the user the all-electric invoice service has not been
        // purchased.
        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NO_AUTH.getCode(), checkParams, "您未购买全电发票相关服务，如需使用，请贵司相关负责人员对接我司商务沟通需求");
        return result(type, display);
    }

    public enum DisplayText {
        NO_AUTH("无权限");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    private final OrgService orgService;
    private final ConfigService configService;

    public TicketAllElectricAuthCheck(OrgService orgService, ConfigService configService) {
        this.orgService = orgService;
        this.configService = configService;
    }
}
