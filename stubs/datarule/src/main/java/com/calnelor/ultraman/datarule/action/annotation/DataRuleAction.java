// Stand-in for the data-rule library (com.calnelor.ultraman.datarule, not served).
package com.calnelor.ultraman.datarule.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method whose result (the values a data rule compares against) is named by code.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataRuleAction {
    String code();

    String name() default "";
}
