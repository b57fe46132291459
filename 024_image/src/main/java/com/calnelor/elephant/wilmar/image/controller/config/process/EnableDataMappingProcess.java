/*
 * Switches a set of data-mapping rules on or off. check rejects a request that has no ids or no
 * status. process then writes the requested status to each id, one at a time, through
 * ConfigDataMappingService.
 */
package com.calnelor.elephant.wilmar.image.controller.config.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.EnableDataMappingRequest;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingEntity;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 类功能描述：启用停用数据映射
 *
 */
@Service
public class EnableDataMappingProcess extends AbstractProcess<EnableDataMappingRequest, Boolean> {

    @Autowired
    private ConfigDataMappingService configDataMappingService;

    /**
     * Runs the inherited checks first, then rejects an empty id collection or an empty ableStatus;
     * the messages say the rule IDs and the status must not be empty.
     */
    @Override
    protected void check(EnableDataMappingRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getIds(), "规则ID不能为空");
        this.checkEmpty(request.getAbleStatus(), "状态不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(EnableDataMappingRequest request) throws RuntimeException {
        // Makes one update call per id, each with a new entity holding only id and enable, so ids
        // [3, 7] with status 1 give two updates. A repeated id is updated again, and if any update
        // throws, the loop stops and later ids are not attempted.
        request.getIds().forEach(id -> {
            ConfigDataMappingEntity configDataMappingEntity = new ConfigDataMappingEntity();
            configDataMappingEntity.setId(id);
            configDataMappingEntity.setEnable(request.getAbleStatus());
            this.configDataMappingService.updateConfigDataMapping(configDataMappingEntity);
        });
        // The success response is built only after the loop finishes and does not report how many
        // rules changed.
        return CommonResponse.ok("成功");
    }
}
