/*
 * Runtime class-level marker that binds a handler class to one compensation task. @Inherited keeps
 * it visible on subclasses, and the dispatcher reads it reflectively at startup.
 */
package com.calnelor.elephant.archives.compensation.annotation;

import com.calnelor.elephant.archives.compensation.enums.CompensationTaskEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *补偿注解
 *
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CompensationInterface {

    CompensationTaskEnum task();
}
