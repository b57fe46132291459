// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a handler that reads more of the user than its token carries, e.g. its companies. */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NeedExtraInfo {
    boolean companies() default false;
}
