/*
 * Class-level marker read at runtime by ManagerService, which includes an interceptor bean only
 * when entity equals the entity resolved from the request.
 */
package com.calnelor.elephant.archives.handler.intercept.annotation;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MetaCodeInterceptor {
    EntityEnum entity();
}
