/*
 * Declares a method-only annotation kept at runtime, so its flags can be read by reflection;
 * unless overridden, only authentication and authorization are on.
 */
package com.calnelor.tenant.security.autoscan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义注解
 *
 * 用于定义Controller中各入口处是否需要进行鉴权验证
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedDefinition {

    boolean authentication() default true;

    boolean authorization() default true;

    boolean actionTrail() default false;

    boolean allowClientId() default false;

    boolean dataPreAuth() default false;

    boolean dataScopeAuth() default false;

    String dataEntityCode() default "";

    // Defaults to an empty array, so no resources are listed unless a method names them.
    String[] resources() default {};

    int timeout() default 0;
}
