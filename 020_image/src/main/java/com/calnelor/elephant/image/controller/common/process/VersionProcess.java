/*
 * Reports whether the image-v2 switch is open for a tenant. execute takes the tenant code from a
 * JSON credential cached in Redis under the given key, or from the logged-in user when the key is
 * blank. It then asks SwitchService.open with that code and an empty third argument, and wraps the
 * Boolean answer in a success response.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.general.core.switchs.SwitchService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VersionProcess {

    private static final Logger log = LoggerFactory.getLogger(VersionProcess.class);

    /**
     * Public constant naming the switch that execute checks.
     */
    public static final String USE_20_ENABLE = "image-v2";

    private final RedisUtils redisUtils;

    private final SwitchService switchService;

    public CommonResponse<Boolean> execute(String keyCode) throws RuntimeException {
        String tenantCode;
        if (StringUtils.isNotBlank(keyCode)) {
            // The cached value is read as a JSON object with a tenantCode field. If parsing yields
            // null, the key is treated as an expired access credential.
            String result = (String) redisUtils.get(keyCode);
            JSONObject obj = JSON.parseObject(result);
            if (obj == null) {
                throw new ValidationException("调阅凭证已过期，请重新申请");
            }
            tenantCode = obj.getString("tenantCode");
        } else {
            IAuthorizedUser user = UserInfoHolder.get();
            if (user == null) {
                throw new ValidationException("获取用户信息为空，请重新登陆");
            }
            tenantCode = user.getTenantCode();
        }

        boolean use20 = switchService.open(USE_20_ENABLE, tenantCode, "");

        return CommonResponse.ok("成功", use20);
    }

    public VersionProcess(RedisUtils redisUtils, SwitchService switchService) {
        this.redisUtils = redisUtils;
        this.switchService = switchService;
    }
}
