/*
 * Applies rules to personal invoices for ticket codes enabled in PersonSettings, using the same
 * SpecialUtils.isPersonalInvoice test as TicketLegalPersonCheck. A personal invoice fails when its
 * purchaser name is empty, when the name contains COMPANY_NAME, or when the settings disable
 * personal tickets. The first rule that holds decides the message. Every rule needs a personal
 * invoice, so all other invoices pass here.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.PersonSettings;
import com.calnelor.elephant.image.core.business.util.SpecialUtils;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TicketPersonCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketPersonCheck.class);

    public final static String CHECK_CODE = "person_check";

    /**
     * A personal invoice whose purchaser name contains this substring is rejected with the
     * empty-tax-number text.
     */
    public static final String COMPANY_NAME = "公司";

    public enum DisplayText {
        PERSON_EMPTY("税号名称为空"),
        PERSON_TAX_NUM_EMPTY("税号为空"),
        PERSON_TICKET("个人发票"),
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
    public String group() {
        return TicketGroupEnum.LEGAL_PERSON.getCode();
    }

    /**
     * Returns 1, one below TicketLegalPersonCheck's order in the same LEGAL_PERSON group.
     */
    @Override
    public int order() {
        return 1;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {

        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // 根据单据类别 按发票类型
        final JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());

        PersonSettings settings = systemConfig.getSettings(PersonSettings.class);

        // Same gate as the legal-person check, read from PersonSettings: no configured codes, or a
        // code outside the list, means pass.
        if (ValidatorUtil.isEmpty(settings.getTicketCodes()) || !settings.getTicketCodes().contains(ticketCode)) {
            return PASS;
        }

        String purchaserTaxNum = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code()); //购方税号
        String purchaserName = ticket.getString(EntityMeta.Ticket.PURCHASER_NAME.code()); // 购方
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());

        // 个人发票
        final boolean personalInvoice = SpecialUtils.isPersonalInvoice(invoiceType, purchaserTaxNum, purchaserName);
        // This runs before the contains call below, so that call never gets a name that
        // ValidatorUtil counts as empty.
        if (personalInvoice && ValidatorUtil.isEmpty(purchaserName)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_EMPTY.getCode(),
                    checkParams, "法人主数据检测异常[税号或名称为空]");
            return result(type, display);
        }

        // Such an invoice gets the PERSON_TAX_NUM_EMPTY key, not PERSON_TICKET, and this rule wins
        // over the disable setting below.
        if (personalInvoice && purchaserName.contains(COMPANY_NAME)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_TAX_NUM_EMPTY.getCode(),
                    checkParams, "购方税号为空，不允许提交");
            return result(type, display);
        }

        // The disablePersonTicket setting applies only when the name passed both earlier rules;
        // with it off, personal invoices pass.
        if (personalInvoice && settings.isDisablePersonTicket()) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_TICKET.getCode(),
                    checkParams, "不可存在个人发票，请核实");
            return result(type, display);
        }

        return PASS;
    }
}
