/*
 * Wraps a RedisTemplate that it builds itself from the injected connection factory, with string
 * keys and fastjson values. The get and set helpers, the counter and the BigDecimal accessors
 * share that template. The lock methods take a key with set-if-absent plus expiry and release it
 * with a Lua check-and-delete, so a caller must pass the same value to both acquire and release.
 */
package com.calnelor.elephant.basecommon.help;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;
import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis读写与分布式锁。键为字符串，值以fastjson（带类型）保存，读回原类型。
 */
@Component
public class RedisUtils {

    private static final Logger logger = LoggerFactory.getLogger(RedisUtils.class);

    /**
     * 值与持有者相同时才删除，避免删掉别人的锁
     */
    private static final DefaultRedisScript<Long> RELEASE_LOCK = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisUtils(RedisConnectionFactory connectionFactory) {
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(new GenericFastJsonRedisSerializer());
        // The template is not a Spring bean, so afterPropertiesSet must be called by hand to
        // initialize it before first use.
        redisTemplate.afterPropertiesSet();
    }

    public Object get(String key) {
        // A null key returns null without contacting Redis.
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    /**
     * time为秒，不大于0时不过期；失败返回false
     */
    public boolean set(String key, Object value, long time) {
        try {
            if (time > 0) {
                redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
            } else {
                redisTemplate.opsForValue().set(key, value);
            }
            return true;
        } catch (Exception e) {
            logger.error("redis set error, key:{}", key, e);
            return false;
        }
    }

    public boolean hasKey(String key) {
        // Boolean.TRUE.equals maps a null reply to false.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public void del(String... keys) {
        if (keys != null && keys.length > 0) {
            redisTemplate.delete(Arrays.asList(keys));
        }
    }

    public long increment(String key, long delta) {
        Long value = redisTemplate.opsForValue().increment(key, delta);
        // A null reply reads as 0.
        return value == null ? 0L : value;
    }

    /**
     * 不存在时返回null
     */
    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        // The value may come back as any Number type, so it goes through toString. A non-numeric
        // value throws NumberFormatException.
        return value == null ? null : new BigDecimal(value.toString());
    }

    public void setBigDecimal(String key, BigDecimal value) {
        // Stored without expiry; expireBigDecimal sets one separately.
        redisTemplate.opsForValue().set(key, value);
    }

    public void expireBigDecimal(String key, long timeout, TimeUnit unit) {
        redisTemplate.expire(key, timeout, unit);
    }

    /**
     * 加锁，未取到时每隔sleepMillis毫秒重试，共尝试retryTimes次；锁expireMillis毫秒后自动过期。
     * Redis异常记日志并返回false。
     */
    public boolean tryGetDistributedLock(String key, String value, int expireMillis, int retryTimes, long sleepMillis) {
        try {
            return tryGetDistributedLockException(key, value, expireMillis, retryTimes, sleepMillis);
        } catch (Exception e) {
            logger.error("redis lock error, key:{}", key, e);
            return false;
        }
    }

    /**
     * 只尝试一次
     */
    public boolean tryGetDistributedLock(String key, String value, int expireMillis) {
        return tryGetDistributedLock(key, value, expireMillis, 1, 0L);
    }

    /**
     * 同tryGetDistributedLock，但Redis异常直接抛出
     */
    public boolean tryGetDistributedLockException(String key, String value, int expireMillis, int retryTimes, long sleepMillis) {
        // At least one attempt is made even when retryTimes is 0 or less. Sleeps come only between
        // attempts, so retryTimes 3 with sleepMillis 100 tries at about 0, 100 and 200 ms.
        for (int i = 0; i < Math.max(1, retryTimes); i++) {
            if (i > 0 && sleepMillis > 0) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets callers see it. The wrapping variant
                    // catches this exception and returns false.
                    Thread.currentThread().interrupt();
                    throw new ElephantException("获取锁被中断", e);
                }
            }
            // setIfAbsent with a timeout sets value and expiry in one command, so a crashed
            // holder's lock still expires.
            if (Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value, expireMillis, TimeUnit.MILLISECONDS))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 只尝试一次
     */
    public boolean tryGetDistributedLockException(String key, String value, int expireMillis) {
        return tryGetDistributedLockException(key, value, expireMillis, 1, 0L);
    }

    public boolean releaseDistributedLock(String key, String value) {
        try {
            // The argument goes through the same value serializer as the stored lock value, so
            // equal strings compare equal as bytes inside the script.
            Long result = redisTemplate.execute(RELEASE_LOCK, Collections.singletonList(key), value);
            return Long.valueOf(1L).equals(result);
        } catch (Exception e) {
            logger.error("redis release lock error, key:{}", key, e);
            return false;
        }
    }
}
