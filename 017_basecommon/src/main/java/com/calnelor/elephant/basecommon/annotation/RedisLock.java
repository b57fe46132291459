/*
 * Declares a runtime method annotation that carries a Redis lock key and value plus timing
 * settings.
 */
package com.calnelor.elephant.basecommon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * lockKey and lockValue are required, while expireTime defaults to 60000 ms, which is 60 s, with 3
 * retries 5000 ms apart.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RedisLock {

    /**
     * redis的key值
     */
    String lockKey();

    /**
     * rediskey 的val值 随意设置
     */
    String lockValue();

    /**
     * 锁的存活时长 默认取值60秒
     * @return 单位: 毫秒
     */
    int expireTime() default 60000;

    /**
     * 最大重试次数
     */
    int maxRetryTimes() default 3;

    /**
     * 重试间隔时间
     */
    long retryIntervalTimeMillis() default 5000;
}
