/*
 * Checks that the user who scanned a ticket may act for the purchasing unit named by the ticket's
 * tax number. It needs a ticket entity and a non-empty purchaser tax number. The tenant id and
 * scan user id are read from the entity and handed to VerifyUtils.checkCurrentUserOrg. A true
 * answer passes; otherwise a failure result is built from the NO_AUTH display text or its default
 * message.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 票据归属权限
 *
 */
@Component
public class TicketUserAuthCheck extends TicketCheck {

    public static final String CHECK_CODE = "user_auth_check";

    /**
     * The NO_AUTH code is the key for a user-configured replacement of the failure text.
     */
    public enum DisplayText {
        NO_AUTH("没权限");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    /**
     * Spring injects this field after construction, so it stays null if the class is created by
     * hand.
     */
    @Autowired
    private VerifyUtils verifyUtils;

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

        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // A ticket without a purchaser tax number is not checked at all.
        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return PASS;
        }

        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        Long userId = ticket.getLong(EntityMeta.Ticket.SCAN_USER_ID.code());
        // A null scan user id skips the permission call and falls through to the failure, so a
        // ticket with no recorded scanner is rejected; the third argument is passed as null.
        if (userId != null && verifyUtils.checkCurrentUserOrg(tenantId, purchaserTaxNo, null, userId)) {
            return PASS;
        }

        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NO_AUTH.getCode(), checkParams,
            "扫描岗扫描权限不涵盖此家单位！请核实！不允许提交");
        return result(type, display);
    }

}
