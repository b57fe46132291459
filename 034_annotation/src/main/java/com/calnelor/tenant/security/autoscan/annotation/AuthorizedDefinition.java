/*
 * Marks methods with security settings readable at runtime: authentication and authorization
 * flags, both on unless set false, plus resource names.
 */
package com.calnelor.tenant.security.autoscan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedDefinition {

    boolean authentication() default true;

    boolean authorization() default true;

    // Defaults to an empty array, so reading it by reflection never returns null.
    String[] resources() default {};
}
