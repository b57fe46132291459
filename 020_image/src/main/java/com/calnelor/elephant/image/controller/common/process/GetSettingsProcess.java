/*
 * Returns the current tenant's configuration settings as JSON, looked up through
 * ConfigSettingsService with the tenant id of the user held in UserInfoHolder.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetSettingsProcess extends AbstractProcess<BaseRequest, JSONObject> {

    @Autowired
    private ConfigSettingsService configSettingsService;
    @Override
    protected CommonResponse<JSONObject> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // This uses the one-argument select, whereas GetConfigSettingProcess calls the overload
        // that takes false as a second argument.
        JSONObject settings = configSettingsService.select(authorizedUser.getTenantId());
        return CommonResponse.ok("成功", settings);
    }
}
