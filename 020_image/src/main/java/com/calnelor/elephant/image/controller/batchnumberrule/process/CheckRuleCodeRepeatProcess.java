/*
 * Answers whether a rule code is taken in the caller's tenant. check requires a code, and process
 * looks the code up for the logged-in user's tenant. It reports true only when the code belongs to
 * a rule other than the given ruleId.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CheckRuleCodeRepeatRequest;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 规则编号是否已被租户的其他规则占用（true 为重复）
 */
@Service
public class CheckRuleCodeRepeatProcess extends AbstractBatchNumberRuleProcess<CheckRuleCodeRepeatRequest, Boolean> {

    @Override
    protected void check(CheckRuleCodeRepeatRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getRuleCode(), "规则编号不能为空!");
    }

    @Override
    protected CommonResponse<Boolean> process(CheckRuleCodeRepeatRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        BatchNumberRuleEntity entity = batchNumberRuleFacade.selectByCode(request.getRuleCode(), authorizedUser.getTenantId());
        // A rule matching its own id is not a repeat: a code owned by id 5 gives false for ruleId
        // 5, and true for ruleId 6 or a null ruleId.
        return CommonResponse.ok("成功", entity != null && !entity.getId().equals(request.getRuleId()));
    }
}
