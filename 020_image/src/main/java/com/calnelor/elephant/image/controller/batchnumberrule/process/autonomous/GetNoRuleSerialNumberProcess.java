/*
 * Produces a serial number that is not tied to a defined rule. The current tenant id, the fixed
 * rule code NoRuleSerialNumber and the request's date as prefix go to
 * batchNumberRuleFacade.selectNextSerialNumber. The result is then formatted by
 * appendSerialNumberPre to the requested length and returned in a map under the key serialNumber.
 * check only defers to the parent's validation.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process.autonomous;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BatchNumberRuleDefineDTO;
import com.calnelor.elephant.image.client.model.GetSerialNumberRequest;
import com.calnelor.elephant.image.controller.batchnumberrule.process.AbstractBatchNumberRuleProcess;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 *	无规则流水号生成流程
 */
@Service
public class GetNoRuleSerialNumberProcess extends AbstractBatchNumberRuleProcess<GetSerialNumberRequest, Map<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(GetNoRuleSerialNumberProcess.class);

    @Override
    protected void check(GetSerialNumberRequest request) throws ValidationException {
        super.check(request);
    }

    @Override
    protected CommonResponse<Map<String, String>> process(GetSerialNumberRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");
        Map<String, String> resultMap = new HashMap<>();
        StringBuffer rulePre = new StringBuffer();
        // A missing length becomes 0. It is wrapped in a one-element array because the DTO stores
        // length as an array, and element 0 is read back when formatting.
        Integer[] length = {Optional.ofNullable(request.getLength()).orElse(0)};
        BatchNumberRuleDefineDTO batchNumberRuleDefineDTO = new BatchNumberRuleDefineDTO();
        // A null auto-increment flag is stored as "0". Afterwards the DTO is read only for its
        // length, so this flag never reaches the facade call.
        batchNumberRuleDefineDTO.setAutoIncrement(request.getAutoIncrementAble() == null ? "0" : String.valueOf(request.getAutoIncrementAble()));
        batchNumberRuleDefineDTO.setLength(length);
        // If the request date is null, StringBuffer.append adds the text "null", and that text
        // becomes the prefix.
        rulePre.append(request.getDate());
        String ruleCode = "NoRuleSerialNumber";
        String serialNumber = batchNumberRuleFacade.selectNextSerialNumber(
                String.valueOf(authorizedUser.getTenantId()),
                ruleCode,
                rulePre.toString());
        String newSerialNumber = appendSerialNumberPre(serialNumber, batchNumberRuleDefineDTO.getLength()[0]);
        resultMap.put("serialNumber", newSerialNumber);
        return CommonResponse.ok("成功", resultMap);
    }
}
