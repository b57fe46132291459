/*
 * Creates a batch-number rule for the current tenant. check requires the code, name and
 * definition, stamps the tenant id onto the request, and rejects a name or code already used in
 * that tenant. process then hands the request to the facade for insertion and returns the new
 * rule's id.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveBatchNumberRuleRequest;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SaveBatchNumberRuleProcess extends AbstractBatchNumberRuleProcess<SaveBatchNumberRuleRequest, Long> {

    private static final Logger log = LoggerFactory.getLogger(SaveBatchNumberRuleProcess.class);

    @Override
    protected void check(SaveBatchNumberRuleRequest request) throws ValidationException {
        super.check(request);

        checkEmpty(request.getRuleCode(), "规则编号不能为空!");
        checkEmpty(request.getRuleName(), "规则名称不能为空!");
        checkEmpty(request.getRuleDefine(), "规则定义不能为空!");

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The tenant is stored on the request as a string so that the conversion in process
        // carries it into the insert.
        request.setTenant(String.valueOf(authorizedUser.getTenantId()));

        // Name and code must each be unique per tenant. The name is checked first, so a request
        // that clashes on both reports the name.
        BatchNumberRuleEntity batchNumberRuleEntity = batchNumberRuleFacade.selectByName(request.getRuleName(), authorizedUser.getTenantId());
        if(batchNumberRuleEntity!=null){
            throw new ValidationException("规则名称重复");
        }

        BatchNumberRuleEntity codeBatchNumberRuleEntity = batchNumberRuleFacade.selectByCode(request.getRuleCode(), authorizedUser.getTenantId());
        if(codeBatchNumberRuleEntity!=null){
            throw new ValidationException("规则编号重复");
        }
    }

    @Override
    protected CommonResponse<Long> process(SaveBatchNumberRuleRequest request) throws RuntimeException {

        // The request, with the tenant set during check, passes through BeanUtils.convertJSON to
        // the facade, and the id the facade returns becomes the response data.
        Long ruleId = batchNumberRuleFacade.insertBatchNumberRule(BeanUtils.convertJSON(request));

        return CommonResponse.ok("成功",ruleId);
    }
}
