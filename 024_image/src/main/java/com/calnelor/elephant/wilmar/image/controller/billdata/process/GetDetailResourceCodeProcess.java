/*
 * Returns the detail-page resource codes for one bill. check requires billCode and pageCode.
 * process loads the bill in the current user's tenant and passes it, with the page code, to
 * BizRuleService. The resource list that service computes is returned to the caller.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取详情资源code
 */
@Service
public class GetDetailResourceCodeProcess extends AbstractProcess<GetDetailResourceCodeRequest, List<String>> {

    @Autowired
    private DroolsService droolsService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BizRuleService bizRuleService;

    @Override
    protected void check(GetDetailResourceCodeRequest request) throws ValidationException {
        // Both codes are required: billCode selects the bill to load, and pageCode is passed to
        // the rule service.
        if (ValidatorUtil.isEmpty(request.getBillCode())) {
            checkEmpty(request.getBillCode(), "billCode\u4e0d\u80fd\u4e3a\u7a7a");
        }

        if (ValidatorUtil.isEmpty(request.getPageCode())) {
            checkEmpty(request.getPageCode(), "pageCode\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    @Override
    protected CommonResponse<List<String>> process(GetDetailResourceCodeRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
        }

        // 获取单据数据
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());

        // The tenant id, the page code and the bill as loaded are all the rule service receives.
        // The resource codes it returns go back unchanged with an empty message.
        List<String> resources = bizRuleService.getBillDetailResource(authorizedUser.getTenantId(), request.getPageCode(),
                baseBillEntity);

        return CommonResponse.ok("", resources);
    }
}
