/*
 * Handles a watermark request by requiring a logged-in user from UserInfoHolder and throwing a
 * ValidationException when there is none; otherwise it returns a success response that carries
 * only a message.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetWaterMarkProcess extends AbstractProcess<BaseRequest, WatermarkConfig> {

    @Autowired
    private RedisUtils redisUtils;

    /**
     * Spring injects a proxy here that resolves to the request bound to the current thread, so
     * this singleton service can hold it as a field.
     */
    @Resource
    private HttpServletRequest servletRequest;

    @Override
    protected CommonResponse<WatermarkConfig> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // A null user means no authenticated context on this thread, and the message asks the user
        // to log in again.
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        return CommonResponse.ok("成功");
    }
}
