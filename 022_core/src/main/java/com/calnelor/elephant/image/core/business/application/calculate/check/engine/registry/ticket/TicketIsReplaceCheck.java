/*
 * Requires a seller tax number and seller name on tickets marked as issued by the tax bureau on
 * the seller's behalf (IS_REPLACE). The flag must equal the YesNo._1 code exactly; any other
 * value, null included, passes without looking at the seller fields. When the flag is set, both
 * fields must be non-empty according to ValidatorUtil. A failure resolves its message through
 * CheckDisplay under the SELLER key and goes to the inherited result helper together with the
 * path-derived type.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 税局代开发票销方信息校验
 */
@Component
public class TicketIsReplaceCheck extends TicketCheck {

    public static final String CHECK_CODE = "is_replace_check";

    /**
     * 显示说明
     */
    public enum DisplayText {
        /**
         * Only display key for this check; its code string is the key handed to CheckDisplay.
         */
        SELLER("销方为空");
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
        // 获取上下文用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        // 获取实体
        JSONObject ticket = checkParams.getEntity();
        if(ticket == null) {
            return PASS;
        }

        String isReplace = ticket.getString(EntityMeta.Ticket.IS_REPLACE.code());
        // The comparison is on strings, so the flag is read with getString; a stored value whose
        // string form is not exactly the code is treated as not replaced.
        if(!YesNo._1.getCode().equals(isReplace)) {
            return PASS;
        }

        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        String sellerName = ticket.getString(EntityMeta.Ticket.SELLER_NAME.code());
        // Either field missing triggers the same single message; for example, a tax number present
        // with an empty name still fails.
        if(ValidatorUtil.isEmpty(sellerTaxNo) || ValidatorUtil.isEmpty(sellerName)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SELLER.getCode(), checkParams, "发票为税局代开发票，需填写供应商税号及供应商名称");
            return result(type, display);
        } else {
            return PASS;
        }
    }
}
