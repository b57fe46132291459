/*
 * Maps a ticket's CHECK_STATUS code to a failure message. Codes _0, _1 and _3 each produce one
 * result with their own display text, while a blank, unknown or other status passes. The ticket is
 * read from CheckParams, and the messages come from CheckDisplay.display against the user config
 * for CHECK_CODE, with a built-in text as the last argument. Through overrides, the check also
 * reports a group and an order to the engine.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TicketVerifyResultCheck extends TicketCheck {

    public static final String CHECK_CODE = "verify_result_check";

    public enum DisplayText {
        NOT_VERIFY("未验真"),
        VERIFYING("验真中"),
        FAILED("验真失败");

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

    /**
     * Reports the TicketGroupEnum.ERROR_CODE_NO code as this check's group.
     */
    @Override
    public String group() {
        return TicketGroupEnum.ERROR_CODE_NO.getCode();
    }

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

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String checkStatus = ticket.getString(EntityMeta.Ticket.CHECK_STATUS.code());
        if (StringUtils.isBlank(checkStatus)) {
            return PASS;
        }

        // fromCode can yield null for a code it does not recognise. The guard is needed because
        // switching on a null enum throws a NullPointerException.
        CheckStatus checkStatusEnum = CheckStatus.fromCode(checkStatus);
        if (checkStatusEnum == null) {
            return PASS;
        }

        // Any constant without a case here leaves the switch and returns PASS.
        switch (checkStatusEnum) {
            case _0: {
                String notVerifyDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_VERIFY.getCode(), checkParams, "单证未验真");

                return result(type, notVerifyDisplay);
            }
            case _1: {
                String verifyingDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.VERIFYING.getCode(), checkParams, "单证验真中");

                return result(type, verifyingDisplay);
            }
            case _3: {
                // The built-in text embeds ${...} placeholders that name entity.check_remark and
                // entity.check_solution, and checkParams is passed alongside it to the display
                // call.
                String failedDisplay = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.FAILED.getCode(), checkParams, "验真失败，失败原因：${(entity.check_remark)!}，解决方案：${(entity.check_solution)!}");

                return result(type, failedDisplay);
            }
        }

        return PASS;
    }
}
