/*
 * Compares the purchaser on a ticket with the purchaser on the bill stored under "bill" in the
 * check parameters. Several cases skip the check: no ticket, attachment or sales-list tickets, a
 * tenant setting that limits the check to configured ticket codes, personal invoices, and bills
 * lacking a purchaser tax number or name. After those skips, the tax numbers must match exactly.
 * Names are then compared after removing blanks and turning full-width parentheses into half-width
 * ones. As a last step, CompanyService may accept the invoice name as one of the company's names
 * under that tax number.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.BillTitleSettings;
import com.calnelor.elephant.image.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.image.core.business.util.SpecialUtils;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class TicketBillTitleCheck extends TicketCheck {

    /**
     * 校验编码.
     */
    public static final String CHECK_CODE = "title_check";

    /**
     * 单据.
     */
    public static final String BILL = "bill";

    /**
     * Used only for the final name fallback, keyed by the purchaser tenant when present.
     */
    private final CompanyService companyService;


    /**
     * Reads the per-tenant setting that decides whether every ticket code is checked or only those
     * in BillTitleSettings.
     */
    private final ConfigSettingsService configSettingsService;

    /**
     * 发票检测标题
     */
    @AllArgsConstructor
    public enum DisplayText {
        TAX_NO_MATCH("税号不匹配"),
        TAX_NAME_MATCH("名称不匹配"),
        ;

        @Getter
        private String code;
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String group() {
        // This check runs in the legal-person group, at position 3 given by order().
        return TicketGroupEnum.LEGAL_PERSON.getCode();
    }

    @Override
    public int order() {
        return 3;
    }

    @Override
    public List<CheckResult> check(final CheckContext checkContext) {

        // 检测参数
        CheckParams checkParams = checkContext.getCheckParams();

        // 检测用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // 检测系统配置
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // 检测类型
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // 发票
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (null == ticket) {
            return PASS;
        }

        // 附件和销货清单不检测
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if (Arrays.asList(
                EntityMeta.TicketAttachment.code(),
                EntityMeta.TicketSalesList.code(),
                EntityMeta.CompareTicketAttachment.code(),
                EntityMeta.CompareTicketSalesList.code()
        ).contains(ticketCode)) {
            return PASS;
        }

        // The setting defaults to NO when the tenant has no value, so by default only the
        // configured ticket codes are checked.
        Integer checkNVatPermissionValue = configSettingsService.select(
                ticket.getLong(EntityMeta.Ticket.TENANT_ID.code()),
                EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(),
                Integer.class,
                YesOrNoEnum.NO.getCode()
        );
        if (!YesOrNoEnum.YES.getCode().equals(checkNVatPermissionValue)) {
            // 单据标题单独配置可用的票种列表
            BillTitleSettings settings = systemConfig.getSettings(BillTitleSettings.class);
            // An empty or missing ticket code list in the system settings disables the check for
            // every ticket when the tenant setting is not YES.
            if (ValidatorUtil.isEmpty(settings.getTicketCodes()) || !settings.getTicketCodes().contains(ticketCode)) {
                return PASS;
            }
        }

        String purchaserTaxNum = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        String purchaserName = ticket.getString(EntityMeta.Ticket.PURCHASER_NAME.code());

        // 个人发票免检
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        boolean isPersonalInvoice = SpecialUtils.isPersonalInvoice(invoiceType, purchaserTaxNum, purchaserName);
        if (isPersonalInvoice) {
            return PASS;
        }

        // 单据
        JSONObject bill = (JSONObject) checkParams.get(BILL);
        if (null == bill) {
            return PASS;
        }

        // 单据税号
        String billPurchaserTaxNum = bill.getString(EntityMeta.BaseBill.PURCHASER_TAX_NO.code());
        String billPurchaserName = bill.getString(EntityMeta.BaseBill.PURCHASER_NAME.code());
        // Without both values on the bill there is nothing to compare, so the ticket passes rather
        // than being reported.
        if (ValidatorUtil.isEmpty(billPurchaserTaxNum) || ValidatorUtil.isEmpty(billPurchaserName)) {
            return PASS;
        }

        // The comparison is exact and case-sensitive. An invoice with no purchaser tax number
        // fails here whenever the bill has one.
        if (!billPurchaserTaxNum.equals(purchaserTaxNum)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NO_MATCH.code, checkParams, "发票的购方信息与单据的购方信息不一致，请核实！");
            return result(type, display);
        }

        // Normalising both names makes "某公司（北京）" and "某 公司(北京)" compare equal, assuming
        // replaceBlank removes the space.
        String replaceBillPurchaserName = StringHelp.replaceBlank(billPurchaserName).replaceAll("（", "(").replaceAll("）", ")");
        String replacePurchaserName = StringHelp.replaceBlank(purchaserName).replaceAll("（", "(").replaceAll("）", ")");
        if (replaceBillPurchaserName.equals(replacePurchaserName)) {
            return PASS;
        }

        // 优先取购方租户ID，没有时取租户ID
        Long tenantId = ticket.getLong(EntityMeta.Ticket.PURCHASER_TENANT_ID.code()) != null ? ticket.getLong(EntityMeta.Ticket.PURCHASER_TENANT_ID.code()) : ticket.getLong(EntityMeta.Ticket.TENANT_ID.code()) ;
        if (companyService.matchMultipleCompanyName(tenantId, billPurchaserTaxNum, replacePurchaserName)) {
            return PASS;
        }

        // The tax numbers matched but the names still differ after normalisation and the company
        // lookup. The default text is the same as for a tax-number mismatch; only the display-text
        // key differs.
        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NAME_MATCH.code, checkParams, "发票的购方信息与单据的购方信息不一致，请核实！");
        return result(type, display);
    }


}
