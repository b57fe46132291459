/*
 * Runtime annotation for message-queue listener classes that also registers them as Spring
 * components, and carries a topic in value and a threadPoolEnable flag that defaults to false.
 */
package com.calnelor.elephant.archives.core.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Inherited
@Documented
@Target(ElementType.TYPE)
@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface MyMqListener {
    /**
     *  消息topic
     */
    public String value() default "";

    public boolean threadPoolEnable() default false;
}
