package com.calnelor.elephant.basecommon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * redis锁 基于md5 防止重复点击
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RedisLockMD5 {

    /**
     * redis的key值
     */
    String lockKey() default "";

    /**
     * rediskey 的val值 随意设置
     */
    String lockValue() default "";
    /**
     *  需要排除的val值 key
     *  当锁值为key-json 在计算md5 需要排除固定值的时候 配置
     */
    String[] excludeKeys() default {""};
    /**
     * 锁的存活时长 默认取值60秒
     * @return 单位: 毫秒
     */
    int expireTime() default 60000;

    /**
     * 最大重试次数
     */
    int maxRetryTimes() default 1;

    /**
     * 重试间隔时间
     */
    long retryIntervalTimeMillis() default 5000;

    /**
     * 加锁异常的文字提示
     */
    String errorMessage() default "请求重复,请稍后重试";
}
