/*
 * Checks that the user who scanned a ticket may act for the ticket's purchaser company. It returns
 * an error message on failure and an empty string when the check passes or does not apply. Tickets
 * with no is_public value, or with one of the three listed IsPublicEnum codes, skip the check.
 * Otherwise tenant_id, the purchaser tax number, the purchaser number and scan_user_id go to
 * VerifyUtils.checkCurrentUserOrg.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TicketUserCompanyCheck extends AbstractTicketCheck {

    @Autowired
    private VerifyUtils verifyUtils;

    public static final String CHECK_CODE = "user_company_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if (ticket == null) {
            return "";
        }

        Integer isPublic = ticket.getInteger("is_public");
        // A missing is_public counts as a pass, the same as the SAP, WGO and BMS codes, so only
        // other codes reach the permission check.
        if (isPublic == null || (
                IsPublicEnum.SAP.getCode().equals(isPublic)
                        || IsPublicEnum.WGO.getCode().equals(isPublic)
                        || IsPublicEnum.BMS.getCode().equals(isPublic)
        )){
            return "";
        }

        Long tenantId = ticket.getLong("tenant_id");
        Long userId = ticket.getLong("scan_user_id");
        // A null scan_user_id fails at once, without calling checkCurrentUserOrg, while a null
        // tenant_id is passed through as it is. Both purchaser fields go through
        // StringHelp.safeToString first.
        if(null == userId || !verifyUtils.checkCurrentUserOrg(tenantId ,StringHelp.safeToString(ticket.getString("purchaser_tax_no0")),
                StringHelp.safeToString(ticket.getString("purchaser_no0")), userId)){
            return "该账号没有购方公司权限，请联系管理员;";
        }

        return "";
    }

}
