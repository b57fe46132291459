/*
 * Saves a tenant's configuration. The request code selects a config type, and only the base type
 * triggers a save, for the current user's tenant, of settings built from the request's data map.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ConfigSettingRequest;
import com.calnelor.elephant.image.core.business.consts.ConfigTypeEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.imagesaas.entity.ConfigSettings;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveConfigSettingProcess extends AbstractProcess<ConfigSettingRequest, String> {

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Override
    protected void check(ConfigSettingRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(ConfigSettingRequest request) throws RuntimeException {

       // EnumUtil matches the request code against the ConfigTypeEnum values, and the result
       // drives the branch below.
       ConfigTypeEnum typeEnum = EnumUtil.fromValue(ConfigTypeEnum.class, request.getCode());
        
        if(ConfigTypeEnum.BASE.equals(typeEnum)){
            // 基础设置
            configSettingsService.save(UserInfoHolder.get().getTenantId(), ConfigSettings.fromOQSMap(request.getData()));
        }
        
        // A success response is returned for any code, including types that save nothing.
        return CommonResponse.ok("成功");
    }

}
