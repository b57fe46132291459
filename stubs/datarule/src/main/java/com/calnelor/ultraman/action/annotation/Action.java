// Stand-in for the action library (com.calnelor.ultraman.action, not served).
package com.calnelor.ultraman.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method that the platform may call as the action named by code.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
    String code();

    String name() default "";
}
