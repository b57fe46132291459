/*
 * Reports a ticket whose signature-verification status is one of two flagged values, and passes
 * everything else. The check reads the status code from the ticket entity, converts it with
 * CheckSignStatus.fromCode and switches on the result. A missing entity, an empty code, or a code
 * for which fromCode gives null all return PASS. A flagged status becomes a result built from the
 * path-derived type and a display text that user config can override by its display-text key.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CheckSignStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 校验：单证验签结果
 *
 */
@Component
public class TicketSignResultCheck extends TicketCheck {

    public static final String CHECK_CODE = "sign_result_check";

    /**
     * These codes are the keys looked up in the user config's display texts, so renaming a value
     * changes which configured text is picked up.
     */
    public enum DisplayText {
        NOT_SIGN("未验签"),
        FAILED("验签失败");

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
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String checkSignStatus = ticket.getString(EntityMeta.Ticket.CHECK_SIGN_STATUS.code());
        if (ValidatorUtil.isEmpty(checkSignStatus)) {
            return PASS;
        }

        CheckSignStatus checkSignStatusEnum = CheckSignStatus.fromCode(checkSignStatus);
        if (checkSignStatusEnum == null) {
            return PASS;
        }

        // Status _0 maps to the NOT_SIGN text and _2 to FAILED; any other constant falls out of
        // the switch to the final PASS.
        switch (checkSignStatusEnum) {
            case _0:
                String noSignDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_SIGN.getCode(),
                    checkParams, "单证未验签");
                return result(type, noSignDisplay);
            case _2:
                // The default failure text carries a placeholder for the entity's
                // check_sign_remark, so the reason shown depends on that field of the ticket.
                String failedDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.FAILED.getCode(),
                    checkParams, "验签失败，失败原因：${(entity.check_sign_remark)!}");
                return result(type, failedDisplay);
        }

        return PASS;
    }

}
