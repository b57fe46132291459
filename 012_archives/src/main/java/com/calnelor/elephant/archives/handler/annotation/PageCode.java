/*
 * Marks a handler class with the page code it serves. Runtime retention lets PageCodeDispatcher
 * read it by reflection, and @Inherited carries it to subclasses.
 */
package com.calnelor.elephant.archives.handler.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PageCode {

  com.calnelor.elephant.archives.constant.PageCode value();
}
