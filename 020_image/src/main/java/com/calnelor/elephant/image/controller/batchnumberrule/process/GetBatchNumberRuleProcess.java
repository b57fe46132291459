/*
 * Looks up one batch-number rule by its code within the caller's tenant and returns the entity in
 * a success response.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetBatchNumberRuleRequest;
import com.calnelor.elephant.image.core.facade.application.calculate.batchnumberrule.BatchNumberRuleFacade;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetBatchNumberRuleProcess extends AbstractProcess<GetBatchNumberRuleRequest, BatchNumberRuleEntity> {

    private static final Logger log = LoggerFactory.getLogger(GetBatchNumberRuleProcess.class);

    @Autowired
    private BatchNumberRuleFacade batchNumberRuleFacade;

    @Override
    protected void check(GetBatchNumberRuleRequest request) throws ValidationException {
        // The base-class checks run first, then a non-empty rule code is required so the lookup
        // below never receives a blank key.
        super.check(request);

        checkEmpty(request.getRuleCode(), "规则编号不能为空!");
    }

    @Override
    protected CommonResponse<BatchNumberRuleEntity> process(GetBatchNumberRuleRequest request) throws RuntimeException {

        // The tenant comes from the logged-in user, not from the request, so a missing user
        // context aborts with a re-login message instead of querying with no tenant.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        BatchNumberRuleEntity batchNumberRuleEntity = batchNumberRuleFacade.selectByCode(request.getRuleCode(), authorizedUser.getTenantId());

        // selectByCode may return null, since the save process treats null as no match; in that
        // case the response is still ok, with null data.
        return CommonResponse.ok("成功", batchNumberRuleEntity);
    }
}
