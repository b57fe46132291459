/*
 * Enables or disables a set of data-mapping rules by writing the requested status onto each id in
 * the request.
 */
package com.calnelor.elephant.image.controller.config.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.EnableDataMappingRequest;
import com.calnelor.elephant.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingEntity;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnableDataMappingProcess extends AbstractProcess<EnableDataMappingRequest, Boolean> {

    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @Override
    protected void check(EnableDataMappingRequest request) throws ValidationException {
        super.check(request);
        // checkEmpty rejects a missing id list or a missing status, each with its own message.
        checkEmpty(request.getIds(), "规则ID不能为空");
        checkEmpty(request.getAbleStatus(), "状态不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(EnableDataMappingRequest request) throws RuntimeException {
        request.getIds().forEach(id -> {
            // Each rule is updated separately through a fresh entity carrying only the id and the
            // enable flag, so no other field of the rule is set here. A repeated id is simply
            // written twice.
            ConfigDataMappingEntity entity = new ConfigDataMappingEntity();
            entity.setId(id);
            entity.setEnable(request.getAbleStatus());
            configDataMappingService.updateConfigDataMapping(entity);
        });
        return CommonResponse.ok("成功");
    }
}
