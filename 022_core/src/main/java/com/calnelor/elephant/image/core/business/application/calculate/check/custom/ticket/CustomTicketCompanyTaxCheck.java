/*
 * Checks whether an invoice ticket whose purchaser tax number appears in the tenant's
 * "user_department" dictionary has a valid department (org) chosen. check reads the ticket JSON
 * from the context and passes early in these cases: the ticket is missing, its IS_PUBLIC value is
 * not IsPublic._0, it has no purchaser tax number, or the dictionary is empty or parses to no
 * entries. It then fails when no org was chosen for a listed tax number, or when the chosen org is
 * absent from a matching entry. Failure text comes from the user's display texts, keyed by
 * DisplayText codes, with built-in defaults.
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
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.domain.common.UserDepartMentBean;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.IsPublic;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.Ticket;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 【custom_company_tax_check】购方税号属于配置中的公司时，校验发票是否选择了正确的部门
 */
@Component
public class CustomTicketCompanyTaxCheck extends TicketCheck {
    public final static String CHECK_CODE = "custom_company_tax_check";

    private final ConfigService configService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // A fresh CheckConfigDTO stands in when no entry is keyed by CHECK_CODE, so userConfig is
        // never null here.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // The type is computed once from the check path and passed to result for either failure
        // branch.
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        String isPublic = ticket.getString(Ticket.IS_PUBLIC.code());
        if (!IsPublic._0.getCode().equals(isPublic)) {
            return PASS;
        }
        //无税号就不用判断
        String taxNo = ticket.getString(Ticket.PURCHASER_TAX_NO.code());
        if (ValidatorUtil.isEmpty(taxNo)) {
            return PASS;
        }
        Long tenantId = ticket.getLong(Ticket.TENANT_ID.code());
        // The dictionary is looked up per tenant and is parsed below as a JSON array of
        // UserDepartMentBean.
        String items = configService.selectDict(tenantId, "user_department");
        if (ValidatorUtil.isEmpty(items)) {
            return PASS;
        }
        Long orgId = ticket.getLong(Ticket.ORG_ID.code());
        List<UserDepartMentBean> userDepartmentBeans = JSONObject.parseArray(items, UserDepartMentBean.class);
        if (ValidatorUtil.isEmpty(userDepartmentBeans)) {
            return PASS;
        }
        //发票上的公司未选择部门
        if ((ValidatorUtil.isEmpty(orgId) || orgId == 0) &&
                userDepartmentBeans.stream().anyMatch(userDepartmentBean -> taxNo.equals(userDepartmentBean.getPurchaserTaxNo()))) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NO_SELECTED_ORG.getCode(), checkParams, "该发票属于示例单位发票，请选择部门后重新上传！");
            return result(type, display);
        }
        //选择了错误的部门
        if (ValidatorUtil.isNotEmpty(orgId) && orgId > 0) {
            // Counts entries with this tax number whose departments hold no object with an "orgId"
            // equal to the chosen one. An entry with an empty department list also counts, because
            // allMatch is true on an empty stream. For example, with two matching entries
            // [{orgId:5}] and [{orgId:7}] and orgId 5, the second entry counts, so count is 1 and
            // the check fails.
            long count = userDepartmentBeans.stream().filter(userDepartmentBean -> taxNo.equals(userDepartmentBean.getPurchaserTaxNo()))
                    .filter(userDepartmentBean -> userDepartmentBean.getDepartments().stream().allMatch(
                            department -> !orgId.equals(department.getLong("orgId"))
                    )).count();
            if (count > 0) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SELECTED_ORG_ERROR.getCode(), checkParams, "该发票属于示例单位发票，请正确选择部门后重新上传！");
                return result(type, display);
            }
        }
        return PASS;
    }

    public CustomTicketCompanyTaxCheck(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Each code is the key looked up in the user's display texts to override the matching default
     * message.
     */
    public enum DisplayText {
        NO_SELECTED_ORG("未选择组织"),
        SELECTED_ORG_ERROR("选择组织错误");


        DisplayText(String code) {
            this.code = code;
        }

        private String code;

        public String getCode() {
            return code;
        }
    }
}
