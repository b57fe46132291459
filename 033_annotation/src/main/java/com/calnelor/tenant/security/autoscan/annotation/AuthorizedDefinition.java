/*
 * Runtime-retained method annotation that reflection can read; authentication and authorization
 * flags default on, and both data checks default off.
 */
package com.calnelor.tenant.security.autoscan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedDefinition {
    public boolean authentication() default true;
    public boolean authorization() default true;
    public boolean dataPreAuth() default false;
    public boolean dataScopeAuth() default false;
    public String dataEntityCode() default "";
    /**
     * Annotation members cannot default to null, so an omitted list reads as an empty array.
     */
    public String[] resources() default {};
}
