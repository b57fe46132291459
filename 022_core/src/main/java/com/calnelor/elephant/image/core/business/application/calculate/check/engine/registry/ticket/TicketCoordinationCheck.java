/*
 * Checks that the seller tax number read from the image matches the one on the ticket, but only
 * for a ticket whose IS_PUBLIC value equals IsPublic._3 and whose ticket code is the invoice code.
 * check reads the ticket entity and the "image" object from the CheckParams. Each missing or
 * out-of-scope input returns PASS early. A mismatch builds a display text through CheckDisplay and
 * returns result(type, display). The type is resolved from the context's check path before any of
 * these early returns.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.IsPublic;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 发票销方一致性校验
 *
 */
@Component
public class TicketCoordinationCheck extends TicketCheck{

    /**
     * Key used to look up this check's user and system config and to resolve the result type from
     * the check path.
     */
    public static final String CHECK_CODE =  "coordination_check";

    /**
     * Parameter name under which CheckParams holds the image JSON object whose seller tax number
     * is compared.
     */
    private static final String IMAGE = "image";

    /**
     * Display text codes, handed to CheckDisplay.display together with the user's configured
     * display texts.
     */
    public enum DisplayText {

        SELLER_NOT_MATCH("销方税号不匹配");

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
        // getOrDefault with a fresh empty DTO keeps userConfig non-null when the user has no entry
        // for this check.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if(ticket == null){
            return PASS;
        }

        String isPublic = ticket.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        if(!IsPublic._3.getCode().equals(isPublic)){
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if(!EntityMeta.TicketInvoice.code().equals(ticketCode)){
            return PASS;
        }

        JSONObject image = (JSONObject) checkParams.get(IMAGE);
        if(image == null){
            return PASS;
        }

        String coordSellerTaxNo = image.getString(EntityMeta.Image.SELLER_TAX_NO.code());
        // With no seller tax number on the image there is nothing to compare, so the ticket passes
        // instead of being flagged.
        if(ValidatorUtil.isEmpty(coordSellerTaxNo)){
            return PASS;
        }
        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        // equals is called on the non-empty image value, so a null ticket seller tax number counts
        // as a mismatch, e.g. image "A1" against a missing ticket value fails.
        if(!coordSellerTaxNo.equals(sellerTaxNo)){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SELLER_NOT_MATCH.getCode(), checkParams,
                    "票面销方税号同公司销方税号不匹配，请核实");
            return result(type, display);
        }
        return PASS;
    }

}
