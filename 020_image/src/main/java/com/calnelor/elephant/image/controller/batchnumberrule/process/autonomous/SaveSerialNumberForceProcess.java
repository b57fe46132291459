/*
 * Force-sets the serial-number counter of a batch-number rule to a value the caller supplies,
 * scoped to the current user's tenant. check first validates the request, then process resolves
 * the rule, works out the rule's prefix and hands tenant, rule code, prefix and number to the
 * facade that stores it.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process.autonomous;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetSerialNumberRequest;
import com.calnelor.elephant.image.client.model.SaveSerialNumberRequest;
import com.calnelor.elephant.image.controller.batchnumberrule.process.AbstractBatchNumberRuleProcess;
import com.calnelor.elephant.image.core.facade.application.calculate.batchnumberrule.BatchNumberRuleFacade;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SaveSerialNumberForceProcess extends AbstractBatchNumberRuleProcess<SaveSerialNumberRequest, Boolean> {

    /**
     * Performs the forced write of the serial number; process relies on it for the boolean it
     * returns.
     */
    @Autowired
    private BatchNumberRuleFacade batchNumberRuleFacade;

    /**
     * Beyond the base checks, the rule code and serial number must be non-empty, and the serial
     * number must parse as a long.
     */
    @Override
    protected void check(SaveSerialNumberRequest saveSerialNumberRequest) throws ValidationException {
        super.check(saveSerialNumberRequest);
        checkEmpty(saveSerialNumberRequest.getRuleCode(), "规则编号不能为空!");
        checkEmpty(saveSerialNumberRequest.getSerialNumber(), "流水号值不能为空!");
        try {
            // The parsed value is thrown away here; process parses it again when it saves. "0042"
            // passes and is later saved as 42. "12a", or anything beyond Long.MAX_VALUE such as
            // "9223372036854775808", raises NumberFormatException, which is rethrown as a
            // ValidationException.
            Long.parseLong(saveSerialNumberRequest.getSerialNumber());
        } catch (NumberFormatException e) {
            throw new ValidationException("流水号值格式不正确");
        }
    }

    /**
     * Needs a logged-in user, because the rule is looked up by code within that user's tenant.
     * checkAvailable must pass before the rule definition is read.
     */
    @Override
    protected CommonResponse<Boolean> process(SaveSerialNumberRequest request) throws RuntimeException {
        // 从context中获取租户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Without a user there is no tenant id for the rule lookup, so the request is rejected as
        // a validation error.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // 获取规则对像
        com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity batchNumberRuleEntity = this
                .getBatchNumberRule(request.getRuleCode(), authorizedUser.getTenantId());
        // 检查是否可用
        checkAvailable(batchNumberRuleEntity);
        // 获取原来的规则定义
        String ruleDefine = batchNumberRuleEntity.getRuleDefine();
        // 规则前缀部分
        StringBuffer rulePre = new StringBuffer();
        // A one-element array lets analysisRuleDefine hand an integer back to the caller, in the
        // same way that rulePre receives the prefix text.
        Integer[] length = new Integer[]{0};
        // The JSON round trip copies the fields with matching names into the
        // GetSerialNumberRequest that analysisRuleDefine expects. The prefix it writes into
        // rulePre is then used as the key part of the save call below.
        this.analysisRuleDefine(JSONObject.parseObject(JSONObject.toJSONString(request), GetSerialNumberRequest.class), ruleDefine, rulePre, length);
        // 保存流水号
        boolean result = this.batchNumberRuleFacade.submitSerialNumberForce(String.valueOf(authorizedUser.getTenantId()), request.getRuleCode(), rulePre.toString(), Long.parseLong(request.getSerialNumber()));
        // Wraps the facade's boolean unchanged, so the response says success even when the facade
        // returns false.
        return CommonResponse.ok("成功", result);
    }
}
