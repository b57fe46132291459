// Stand-in for the dispatch library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.dispatcher.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument bean method that handles the commands of its argument's type for which the
 * SpEL condition holds, read with the message (QueryMessage) as {@code msg}. See QueryHandlerDispatcher.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryHandler {
    String condition() default "";
}
