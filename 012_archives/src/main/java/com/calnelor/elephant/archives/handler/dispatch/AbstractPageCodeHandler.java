/*
 * Base for page-code handlers that picks a tenant-specific bean. process reads the tenant from the
 * logged-in user and throws BusinessException when there is none. It then asks the Spring-held
 * BeanDispatcher for the implementation of the given type for that tenant.
 */
package com.calnelor.elephant.archives.handler.dispatch;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.token.domain.ITokenUser;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import java.util.Optional;

public abstract class AbstractPageCodeHandler  extends DefaultEntityServiceHandler implements
    PageCodeHandler {

  protected <T> T process(Class<T> tClass){

    Long tanentId = Optional.ofNullable(UserInfoHolder.get()).map(ITokenUser::getTenantId)
        .orElseThrow(() -> new BusinessException("没有登陆"));

    return SpringContextUtils.getBean(BeanDispatcher.class).dispatch(tanentId,tClass);
  }

}
