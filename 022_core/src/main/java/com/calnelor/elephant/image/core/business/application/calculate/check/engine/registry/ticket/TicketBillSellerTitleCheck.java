/*
 * Compares the seller recorded on a ticket with the seller on the related bill, which is passed in
 * the check parameters under the "bill" key, and fails on a differing name or tax number. check
 * skips tickets with no bill, attachment and sales-list tickets, and any ticket that
 * SettingsCommon.isNeedCheck rejects for the configured ticket codes and its invoice type. The
 * check also reports the legal-person group and order 5 through the overrides of its base class.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.BillTitleSellerSettings;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.SettingsCommon;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * @description: 单据销方与发票销方校验
 */
@Component
public class TicketBillSellerTitleCheck extends TicketCheck {

    public static final String CHECK_CODE = "title_seller_check";

    public static final String BILL = "bill";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String group() {
        return TicketGroupEnum.LEGAL_PERSON.getCode();
    }

    @Override
    public int order() {
        return 5;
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
        // The bill comes from the parameter map rather than the entity; without it there is
        // nothing to compare, so the ticket passes.
        JSONObject bill = (JSONObject) checkParams.get(BILL);
        if (bill == null) {
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // 附件  销货清单 不校验
        if (Arrays.asList(EntityMeta.TicketAttachment.code()
                , EntityMeta.TicketSalesList.code()
                , EntityMeta.CompareTicketAttachment.code()
                , EntityMeta.CompareTicketSalesList.code()
        ).contains(ticketCode)) {
            return PASS;
        }
        // The invoice type and the settings' ticket-code list decide together, in isNeedCheck,
        // whether this ticket is compared at all; a false result passes the ticket.
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // 设置
        BillTitleSellerSettings settings = systemConfig.getSettings(BillTitleSellerSettings.class);
        // 是否需要校验
        if (!SettingsCommon.isNeedCheck(settings.getTicketCodes(), ticketCode, invoiceType)) {
            return PASS;
        }

        String billSellerTaxNum = bill.getString(EntityMeta.BaseBill.SELLER_TAX_NO.code());
        String billSellerName = bill.getString(EntityMeta.BaseBill.SELLER_NAME.code());
        String sellerTaxNum = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        String sellerName = ticket.getString(EntityMeta.Ticket.SELLER_NAME.code());

        // The name is compared before the tax number, so when both differ only the name message is
        // returned. A bill field reported empty skips its comparison. A non-empty bill value
        // against a null ticket value fails, because StringUtils.equals is null-safe and returns
        // true only when both match.
        if (ValidatorUtil.isNotEmpty(billSellerName) && !StringUtils.equals(billSellerName, sellerName)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NAME_MATCH.getCode(), checkParams, "发票的销方名称与单据的销方名称不一致，请核实！");
            return result(type, display);
        }
        // Example: bill tax number 91A and ticket tax number 91B with equal names pass the name
        // test and fail here with the tax-number message.
        if (ValidatorUtil.isNotEmpty(billSellerTaxNum) && !StringUtils.equals(billSellerTaxNum, sellerTaxNum)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NO_MATCH.getCode(), checkParams, "发票的销方税号与单据的销方税号不一致，请核实！");
            return result(type, display);
        }
        return PASS;
    }

    /**
     * Each constant's code is the key handed to CheckDisplay.display alongside the default message
     * for that mismatch.
     */
    public enum DisplayText {
        TAX_NO_MATCH("税号不匹配"),
        TAX_NAME_MATCH("名称不匹配");
        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
