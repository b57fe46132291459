/*
 * Base for the serial-number processes, holding the rule facade they share. getBatchNumberRule
 * returns a non-null rule or throws, so it goes before checkAvailable, which reads the rule's
 * status. analysisRuleDefine fills two outputs the caller owns: the prefix buffer and the one-slot
 * length array. appendSerialNumberPre then left-pads a number with zeros to that length.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.image.client.model.BatchNumberRuleDefineDTO;
import com.calnelor.elephant.image.client.model.GetSerialNumberRequest;
import com.calnelor.elephant.image.core.facade.application.calculate.batchnumberrule.BatchNumberRuleFacade;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.imagesaas.dict.UseStatus;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared steps of the serial-number processes: look up a tenant's rule, check it is enabled, turn its
 * definition (a BatchNumberRuleDefineDTO as JSON) and the request's date and enumeration into the
 * serial number's prefix and length, and pad the number to that length.
 */
public abstract class AbstractBatchNumberRuleProcess<T extends BaseRequest, R> extends AbstractProcess<T, R> {

    @Autowired
    protected BatchNumberRuleFacade batchNumberRuleFacade;

    protected BatchNumberRuleEntity getBatchNumberRule(String ruleCode, Long tenantId) {
        BatchNumberRuleEntity entity = batchNumberRuleFacade.selectByCode(ruleCode, tenantId);
        if (entity == null) {
            throw new ValidationException("规则不存在");
        }
        return entity;
    }

    protected void checkAvailable(BatchNumberRuleEntity entity) {
        // Status is compared as text with the enabled code; a null status becomes "null" and is
        // treated as not enabled.
        if (!UseStatus._1.getCode().equals(String.valueOf(entity.getStatus()))) {
            throw new ValidationException("规则未启用");
        }
    }

    protected void analysisRuleDefine(GetSerialNumberRequest request, String ruleDefine, StringBuffer rulePre, Integer[] length) {
        // A blank definition skips parsing, which leaves length[0] as the caller set it.
        BatchNumberRuleDefineDTO define = StringUtils.isBlank(ruleDefine) ? null : JSONObject.parseObject(ruleDefine, BatchNumberRuleDefineDTO.class);
        // Only a non-empty length array with a non-null first entry overrides the caller's length.
        if (define != null && define.getLength() != null && define.getLength().length > 0 && define.getLength()[0] != null) {
            length[0] = define.getLength()[0];
        }
        if (StringUtils.isNotBlank(request.getDate())) {
            rulePre.append(request.getDate());
        }
        if (StringUtils.isNotBlank(request.getEnumeration())) {
            // Semicolons are removed, so an enumeration A;B adds AB after the date.
            rulePre.append(request.getEnumeration().replace(";", ""));
        }
    }

    protected String appendSerialNumberPre(String serialNumber, Integer length) {
        // Pads only and never truncates: 42 with length 6 gives 000042, while 1234567 stays as it
        // is.
        return length == null || serialNumber == null ? serialNumber : StringUtils.leftPad(serialNumber, length, '0');
    }
}
