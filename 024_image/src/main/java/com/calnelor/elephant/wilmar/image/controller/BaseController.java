/*
 * Base class for REST controllers. It gives each controller a logger and a process helper that
 * resolves a bean for the current tenant through the BeanDispatcher.
 */
package com.calnelor.elephant.wilmar.image.controller;

import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.token.domain.ITokenUser;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 基础Rest<br>
 * 定义所有Rest接口统一使用的方法
 */
public class BaseController {

    /**
     * Named after the runtime subclass, so log lines show the concrete controller.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected BeanDispatcher beanDispatcher;

    public static final String SYSTEM_ERR = "系统异常";

    protected <T> T process(Class<T> tClass) {
        // The tenant id comes from the current user when one is set; with no user, null is handed
        // to the dispatcher.
        final Long tenantId = Optional.ofNullable(UserInfoHolder.get())
            .map(ITokenUser::getTenantId)
            .orElse(null);
        return beanDispatcher.dispatch(tenantId, tClass);
    }
}
