/*
 * Returns the current serial number of a numbering rule for the logged-in user's tenant. process
 * loads the tenant's rule by code and checks it. Inherited helpers split the rule definition into
 * a prefix and a length. The facade is then queried with the tenant id, rule code and prefix, and
 * the result is formatted with that length.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process.autonomous;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetSerialNumberRequest;
import com.calnelor.elephant.image.controller.batchnumberrule.process.AbstractBatchNumberRuleProcess;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 *
 * 按规则编码获取当前租户的流水号
 *
 */
@Service
public class GetSerialNumberProcess extends AbstractBatchNumberRuleProcess<GetSerialNumberRequest,Map<String,String>> {

    private static final Logger log = LoggerFactory.getLogger(GetSerialNumberProcess.class);

    @Override
    protected void check(GetSerialNumberRequest request) throws ValidationException {
        super.check(request);
    }

    @Override
    protected CommonResponse<Map<String,String>> process(GetSerialNumberRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Tenant scoping depends on the user held for this request, so without one the call fails
        // with ValidationException before any rule lookup.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Map<String,String> resultMap = new HashMap<>();
        BatchNumberRuleEntity batchNumberRuleEntity = getBatchNumberRule(request.getRuleCode(), authorizedUser.getTenantId());
        checkAvailable(batchNumberRuleEntity);
        String ruleDefine = batchNumberRuleEntity.getRuleDefine();
        StringBuffer rulePre = new StringBuffer();
        // The prefix buffer and the one-element array act as output parameters: analysisRuleDefine
        // can append to rulePre and write length[0], which stays 0 if it does not.
        Integer[] length = {0};
        analysisRuleDefine(request,ruleDefine,rulePre,length);
        String serialNumber = batchNumberRuleFacade.selectCurrentSerialNumber(String.valueOf(authorizedUser.getTenantId()),request.getRuleCode(),rulePre.toString());
        resultMap.put("serialNumber",appendSerialNumberPre(serialNumber, length[0]));
        return CommonResponse.ok("成功",resultMap);
    }

}
