/*
 * Updates one batch-number rule for the logged-in user's tenant. check requires a rule id and a
 * user, writes the tenant onto the request and rejects a name held by another rule. process then
 * passes the converted request to updateById and returns its result.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UpdateBatchNumberRuleRequest;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 修改批次号规则：规则名称在租户内不得与其他规则重复
 */
@Service
public class UpdateBatchNumberRuleProcess extends AbstractBatchNumberRuleProcess<UpdateBatchNumberRuleRequest, Boolean> {

    @Override
    protected void check(UpdateBatchNumberRuleRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getRuleId(), "规则ID不能为空!");
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The tenant comes from the session and overwrites any value the client sent, then travels
        // with the request into the update.
        request.setTenant(String.valueOf(authorizedUser.getTenantId()));
        // A null name skips the check; keeping a rule's own name passes because the ids match.
        if (request.getRuleName() != null) {
            BatchNumberRuleEntity named = batchNumberRuleFacade.selectByName(request.getRuleName(), authorizedUser.getTenantId());
            if (named != null && !request.getRuleId().equals(named.getId())) {
                throw new ValidationException("规则名称重复");
            }
        }
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateBatchNumberRuleRequest request) throws RuntimeException {
        return CommonResponse.ok("成功", batchNumberRuleFacade.updateById(request.getRuleId(), BeanUtils.convertJSON(request)));
    }
}
