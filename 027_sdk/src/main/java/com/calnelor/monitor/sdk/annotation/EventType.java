/*
 * A runtime-visible event name placed on classes, and subclasses inherit it.
 */
package com.calnelor.monitor.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于类上标识事件
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface EventType {

    /**
     * Required: there is no default, so every use must give a name.
     */
    String value();

}
