package com.calnelor.elephant.image.controller;

import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.token.domain.ITokenUser;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the image service's REST controllers: process(tClass) gives the implementation of
 * tClass for the current user's tenant (null tenant when no user is held).
 */
public class BaseController {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected BeanDispatcher beanDispatcher;

    /**
     * The tenant is read on each call, so one shared controller serves each request's own tenant.
     */
    protected <T> T process(Class<T> tClass) {
        // Without a held user the tenant passed to dispatch is null.
        final Long tenantId = Optional.ofNullable(UserInfoHolder.get())
            .map(ITokenUser::getTenantId)
            .orElse(null);
        return beanDispatcher.dispatch(tenantId, tClass);
    }
}
