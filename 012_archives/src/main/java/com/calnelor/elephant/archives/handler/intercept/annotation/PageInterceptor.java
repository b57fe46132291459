/*
 * Method-level marker that the dispatcher reads at runtime to pick which interceptor methods run
 * for a page, in which phase and in what order.
 */
package com.calnelor.elephant.archives.handler.intercept.annotation;

import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PageInterceptor {

    ConfigPageCodeEnum pageCode();

    /**
     * PRE methods take only the command; AFTER methods take the command and the result.
     */
    StrategyEnum strategy() default StrategyEnum.PRE;

    int order() default 100;

}
