/*
 * Requires a non-empty purchaser tax number on tickets whose ticket code is the customs-payment
 * code. A null entity or any other ticket code returns PASS, and an empty number returns
 * result(type, display) with text from CheckDisplay.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 海关缴款书 缴款单位税号非空校验
 *
 */
@Component
public class TicketCustomsPaymentCheck extends TicketCheck{

    /**
     * Key used to look up this check's config and to resolve the result type from the check path.
     */
    public static final String CHECK_CODE =  "customs_payment_check";

    /**
     * Display text codes, handed to CheckDisplay.display together with the user's configured
     * display texts.
     */
    public enum DisplayText {

        PURCHASER_TAX_EMPTY("缴款单位税号为空");

        private String code;

        public String getCode(){
            return code;
        }

        DisplayText(String code){
            this.code = code;
        }
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // A fresh empty DTO stands in when the user has no config entry, so getDisplayTexts below
        // is never called on null.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if(ticket == null){
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Only the customs-payment ticket type is in scope; every other type passes untouched.
        if(!EntityMeta.TicketCustomsPayment.code().equals(ticketCode)){
            return PASS;
        }

        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // ValidatorUtil.isEmpty decides the failure, so a missing key on the ticket leads to the
        // failing result.
        if(ValidatorUtil.isEmpty(purchaserTaxNo)){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PURCHASER_TAX_EMPTY.getCode(), checkParams,
                    "缴款单位税号不可为空");
            return result(type, display);
        }

        return PASS;
    }

}
