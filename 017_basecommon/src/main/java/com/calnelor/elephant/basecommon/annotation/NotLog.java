package com.calnelor.elephant.basecommon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口通用日志输出过滤
 * 当不需要对接口入参出参打印信息的时候使用
 * 或者入参出参较多的时候使用
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotLog {
    /**
     *
     * @return  作备注使用 可为空
     */
    String value() default "";
}
