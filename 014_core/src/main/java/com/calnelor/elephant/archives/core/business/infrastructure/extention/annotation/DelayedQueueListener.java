package com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 延迟队列监听器
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DelayedQueueListener {
	/**
	 * 延迟队列名称
	 */
	String name();
}
