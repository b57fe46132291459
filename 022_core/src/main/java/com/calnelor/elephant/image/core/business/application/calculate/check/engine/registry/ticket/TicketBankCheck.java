/*
 * Requires the four address-phone and bank-account fields on special (专票) invoices. Tickets that
 * are missing, or whose invoice type InvoiceTypeEnum.isSpecial rejects, pass without any check.
 * Each field is tested independently and every blank one adds its own result through one builder.
 * A ticket can therefore yield up to four results at once. Each message can be replaced through
 * the user's display texts by the matching DisplayText code.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 银行信息检测.
 */
@Slf4j
@Component
public class TicketBankCheck extends TicketBaseCheck {

    public static final String CHECK_CODE = "ticket_bank_check";

    /**
     * The codes are the keys under which a user's custom display texts override the default
     * messages below.
     */
    @AllArgsConstructor
    public enum DisplayText {

        /**
         * 专票购方地址电话
         */
        PURCHASER_TICKET_ADDRESS("专票购方地址电话"),


        /**
         * 专票购方开户行及账号
         */
        PURCHASER_TICKET_BANK("专票购方开户行及账号"),

        /**
         * 专票销方地址电话
         */
        SELLER_TICKET_ADDRESS("专票销方地址电话"),


        /**
         * 专票销方开户行及账号
         */
        SELLER_TICKET_BANK("专票销方开户行及账号");

        @Getter
        private String code;
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        // 检测参数
        CheckParams checkParams = checkContext.getCheckParams();

        // 检测用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // 检测系统配置
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // 检测类型
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkParams);

        // 发票
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (null == ticket) {
            return PASS;
        }

        // 专普票类型
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (!InvoiceTypeEnum.isSpecial(invoiceType)) {
            return PASS;
        }

        // The field values are read directly as strings. StringUtils.isBlank below treats null,
        // empty and whitespace-only values alike.
        String purAddrTel = ticket.getString(EntityMeta.Ticket.PURCHASER_ADDR_TEL.code());
        String sellerAddrTel = ticket.getString(EntityMeta.Ticket.SELLER_ADDR_TEL.code());
        String purBankInfo = ticket.getString(EntityMeta.Ticket.PURCHASER_BANK_NAME_ACCOUNT.code());
        String sellerBankInfo = ticket.getString(EntityMeta.Ticket.SELLER_BANK_NAME_ACCOUNT.code());
        // The builder accumulates one result per blank field. For example, a blank purchaser
        // address and a blank seller bank account give two results, in the order the checks run.
        Check.CheckResultBuilder builder = new Check.CheckResultBuilder();
        if (StringUtils.isBlank(purAddrTel)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PURCHASER_TICKET_ADDRESS.code, checkParams, "专票的购方地址电话不允许为空");
            builder.result(type, display);
        }
        if (StringUtils.isBlank(sellerAddrTel)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SELLER_TICKET_ADDRESS.code, checkParams, "专票的销方地址电话不允许为空");
            builder.result(type, display);
        }
        if (StringUtils.isBlank(purBankInfo)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PURCHASER_TICKET_BANK.code, checkParams, "专票的购方开户行及账号不允许为空");
            builder.result(type, display);
        }
        if (StringUtils.isBlank(sellerBankInfo)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SELLER_TICKET_BANK.code, checkParams, "专票的销方开户行及账号不允许为空");
            builder.result(type, display);
        }
        List<CheckResult> result = builder.build();
        // Returns the collected failures only when at least one field was blank; otherwise the
        // shared PASS value is returned.
        if (ValidatorUtil.isNotEmpty(result)) {
            return result;
        }

        return PASS;
    }
}
