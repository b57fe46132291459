/*
 * Marks a method to be called with each message published on the named Redis topic, decoded by the
 * given codec into the given type.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.redisson.client.codec.Codec;
import org.redisson.codec.FstCodec;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedisQueueListener {

	String topicName();

	Class<?> msgType() default String.class;

	Class<? extends Codec> codec() default FstCodec.class;

}
