/*
 * Rejects personal invoices in invoice and vehicle tickets, with SpecialUtils.isPersonalInvoice
 * deciding from invoice type, purchaser tax number and purchaser name. A personal invoice fails
 * when the purchaser name is empty, when the name contains "公司", or when the ticket belongs to a
 * purchase bill. The conditions are tried in that order, and the first match returns its display
 * text; otherwise the ticket passes.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketCheck;
import com.calnelor.elephant.image.core.business.util.SpecialUtils;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomTicketPersonCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(CustomTicketPersonCheck.class);

    public static final String CHECK_CODE = "custom_person_check";

    /**
     * Codes are lookup keys for user-configured display texts passed to CheckDisplay.display.
     */
    public enum DisplayText {
        /**
         * 法人主数据检测异常[税号或名称为空]
         */
        PERSON_EMPTY("税号名称为空"),
        /**
         * 购方税号为空，不允许提交
         */
        PERSON_TAX_NUM_EMPTY("税号为空"),
        /**
         * 采购类内不可存在个人发票，请核实
         */
        PERSON_EXISTS("采购类个人发票"),
        ;

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
    /**
     * Substring searched for in the purchaser name of a personal invoice.
     */
    public static final String COMPANY_NAME = "公司";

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
        if(ticket == null){
            return PASS;
        }
        // 发票系列
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Any ticket code other than TicketInvoice or TicketVehicle, including a missing one,
        // passes without further checks.
        if(!Arrays.asList(new String[]{EntityMeta.TicketInvoice.code(), EntityMeta.TicketVehicle.code()}).contains(ticketCode)){
            return PASS;
        }
        // 购方税号
        String purchaserTaxNum = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // 购方名称
        String purchaserName = ticket.getString(EntityMeta.Ticket.PURCHASER_NAME.code());
        // 发票类型
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());

        // Each of the three failure conditions below requires this flag; a non-personal invoice
        // always reaches PASS.
        boolean isPersonalInvoice = SpecialUtils.isPersonalInvoice(invoiceType, purchaserTaxNum, purchaserName);

        // 个人发票，名字为空，提示错误
        if(isPersonalInvoice && ValidatorUtil.isEmpty(purchaserName)){
            // This test runs before the "公司" test, which calls contains on the name, so an empty
            // name returns here first.
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_EMPTY.getCode(), checkParams, "法人主数据检测异常[税号或名称为空]");
            return result(type, display);
        }
        // 个人发票，购方名称含"公司"
        if(isPersonalInvoice && purchaserName.contains(COMPANY_NAME)){
            // A personal invoice whose purchaser name contains "公司" returns the
            // PERSON_TAX_NUM_EMPTY text.
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_TAX_NUM_EMPTY.getCode(), checkParams, "购方税号为空，不允许提交");
            return result(type, display);
        }

        // 人员在采购类单据中填写个人发票，发错误
        String billEntityCode = ticket.getString(EntityMeta.Ticket.BILL_ENTITY_CODE.code());
        // Compares the ticket's bill entity code against the purchase bill entity; a null bill
        // code simply does not match.
        if(isPersonalInvoice && EntityMeta.PurchaseBill.code().equals(billEntityCode)){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_EXISTS.getCode(), checkParams, "采购类内不可存在个人发票，请核实");
            return result(type, display);
        }

        // Reached for non-personal invoices, or personal ones with a non-empty name free of "公司"
        // on a non-purchase bill.
        return PASS;
    }
}
