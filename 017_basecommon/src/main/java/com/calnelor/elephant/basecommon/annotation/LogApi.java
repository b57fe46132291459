/*
 * Declares a runtime method annotation that tags a call with a method code and a system type, plus
 * an optional retry flag, description, sender, receiver and method type, with defaults taken from
 * the log enums.
 */
package com.calnelor.elephant.basecommon.annotation;

import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * methodCode and systemType have no default, so every use must set both; isRetry uses 0 for
 * unmarked and 1 for a retry.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogApi {

    /**
     * 方法编码
     */
    String methodCode();

    /**
     * 0:未标记 1:是重试
     */
    int isRetry() default 0;

    /**
     * 方法描述
     */
    String methodDescription() default "";

    /**
     * 发送方
     */
    SenderEnum sender() default SenderEnum.IMAGE;

    /**
     * 接收方
     */
    ReceiverEnum receiver() default ReceiverEnum.DEFAULT;

    /**
     * 系统类型
     */
    SystemTypeEnum systemType();

    /**
     * 方法类型
     */
    MethodTypeEnum methodType() default MethodTypeEnum.DEFAULT;
}
