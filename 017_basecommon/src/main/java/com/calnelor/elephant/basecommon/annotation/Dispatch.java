package com.calnelor.elephant.basecommon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 相同接口业务不一致时, 根据Dispatch自动分发
 * 本注解需要使用在实现类上
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dispatch {

    /**
     * 默认选项
     * 匹配默认的实现类
     */
    boolean isDefault() default false;

    /**
     * 租户code
     */
    String tenantCode() default "";

    /**
     * 条件
     */
    String condition() default "";
}
