/*
 * Wraps a Redisson client to give the application key-value caching, counters, distributed locks,
 * delayed queues, expiring map entries and topic publishing. Bucket, counter and lock keys are
 * namespaced through renameKey, while delayed queues, getMapCache and topics use the name as
 * given. The bucket methods catch failures and report them as false or null, whereas the lock,
 * counter and codec-specific publish methods let exceptions reach the caller.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;

import io.vavr.control.Try;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RBucket;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RLock;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.api.map.event.EntryExpiredListener;
import org.redisson.client.codec.Codec;
import org.redisson.codec.FstCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RedisServiceImpl implements RedisService {

    private static final Logger log = LoggerFactory.getLogger(RedisServiceImpl.class);

    /**
     * Namespace put in front of bucket, counter and lock keys, so "order:1" is stored as
     * "archive:order:1".
     */
    private static final String PREFIX = "archive:";

    /**
     * How long the Runnable lock waits to acquire, three seconds.
     */
    private static final long LOCK_WAIT_TIME_MILL_SECOND = 3000L;

    /**
     * Lease for the Runnable lock, 60000 ms; Redisson frees the lock on its own after this even if
     * the task is still running.
     */
    private static final long LEASE_TIME_MILL_SECOND = 1000L * 60;


    @Resource
    private RedissonClient redissonClient;


    private String renameKey(String key) {

        return PREFIX + key;
    }


    /**
     * The queue name is not prefixed, so it must match the name passed to addDelayedQueue.
     */
    @Override
    public <T> void deleteDelayedQueue(String name) {
        RBlockingQueue rblockingQueue = redissonClient.getBlockingQueue(name);
        RDelayedQueue rdelayedQueue = redissonClient.getDelayedQueue(rblockingQueue);
        rdelayedQueue.delete();
    }

    /**
     * The data moves into the blocking queue of the same name once the delay passes, and consumers
     * read it from there.
     */
    @Override
    public <T> void addDelayedQueue(String name, T data, long delay, TimeUnit timeUnit) {
        RBlockingQueue rblockingQueue = redissonClient.getBlockingQueue(name);
        RDelayedQueue rdelayedQueue = redissonClient.getDelayedQueue(rblockingQueue);
        rdelayedQueue.offer(data, delay, timeUnit);
    }


    /**
     * Stores the value with no expiry; any exception is logged and reported as false.
     */
    @Override
    public <V> boolean set(String key, V val) {
        key = renameKey(key);
        try {
            log.debug("Redis set key:{}, forever", key);
            RBucket<V> bucket = redissonClient.getBucket(key);
            bucket.set(val);
        } catch (Exception e) {
            log.error("Redis exp key:{} forever {}", key, e);
            return false;
        }
        return true;
    }

    @Override
    public <V> boolean set(String key, V val, long expired, TimeUnit timeUnit) {
        key = renameKey(key);
        try {
            log.info("Redis set key:{}, expired:{}, timeUnit:{}", key, expired, timeUnit);
            RBucket<V> bucket = redissonClient.getBucket(key);
            bucket.set(val, expired, timeUnit);
        } catch (Exception e) {
            log.error("Redis exp key:{} expired:{} {}", key, expired, e);
            return false;
        }
        return true;
    }

    /**
     * Deleting a key that does not exist still returns true, because only an exception yields
     * false.
     */
    @Override
    public boolean delete(String key) {
        key = renameKey(key);
        try {
            log.debug("Redis delete key:{}", key);
            redissonClient.getBucket(key).delete();
        } catch (Exception e) {
            log.error("Redis exp delete key:{} {}", key, e);
            return false;
        }
        return true;
    }

    /**
     * The type R is not checked here, so a caller that asks for a different type than was stored
     * fails at its own assignment rather than in this method.
     */
    @Override
    public <R> R get(String key) {
        key = renameKey(key);
        R r;
        try {
            log.debug("Redis get key:{}", key);
            RBucket<R> bucket = redissonClient.getBucket(key);
            r = bucket.get();
        } catch (Exception e) {
            log.error("Redis exp get key:{} {}", key, e);
            return null;
        }
        return r;
    }

    /**
     * Read-through lookup: on a miss the loader result is written with the given TTL and returned,
     * and any failure, including one thrown by the loader, gives null.
     */
    @Override
    public <R> R get(String key, Function<String, R> function, long timeToLive, TimeUnit timeUnit) {
        String cacheKey = renameKey(key);
        R r;
        try {
            log.debug("Redis get key:{}", cacheKey);
            RBucket<R> bucket = redissonClient.getBucket(cacheKey);
            r = bucket.get();
            if (r == null) {
                // the loader receives the key without prefix
                R data = function.apply(key);
                redissonClient.getBucket(cacheKey).set(data, timeToLive, timeUnit);
                r = data;
            }
        } catch (Exception e) {
            log.error("Redis exp get key:{} {}", cacheKey, e);
            return null;
        }
        return r;
    }

    @Override
    public RAtomicLong getAtomicLong(String key) {
        key = renameKey(key);
        return redissonClient.getAtomicLong(key);
    }

    /**
     * The name is used without the prefix, unlike the bucket methods.
     */
    @Override
    public RMapCache<String, Object> getMapCache(String name) {
        return redissonClient.getMapCache(name);
    }

    /**
     * The map is named with the prefix, but the entry inside it is keyed by the bare name, so
     * addExpired("job", ...) puts "job" into map "archive:job"; the returned id is what
     * removeExpired needs.
     */
    @Override
    public Integer addExpired(String name, Object value, Long intervalMils, EntryExpiredListener expiredListener) {
        RMapCache<String, Object> cache = getMapCache(PREFIX + name);
        // An interval of 0 becomes 1000 ms; a null interval throws while being unboxed.
        long minInterval = 0 == intervalMils ? 1000 : intervalMils;
        cache.put(name, value, minInterval, TimeUnit.MILLISECONDS);
        return cache.addListener(expiredListener);
    }

    @Override
    public void removeExpired(String name, Integer listener) {
        name = PREFIX + name;
        RMapCache<String, Object> cache = getMapCache(name);
        cache.removeListener(listener);
    }

    @Override
    public void publish(String topicName, Object value) {
        // Uses FST encoding, and a failed publish is only logged, never thrown.
        Try.of(() -> redissonClient.getTopic(topicName, new FstCodec()).publish(value))
                .onFailure(e -> log.error("redis publish error", e));
    }

    /**
     * Publish errors reach the caller here, unlike the single-codec overload.
     */
    @Override
    public void publish(String topicName, Object value, Codec codec) {
        redissonClient.getTopic(topicName, codec).publish(value);
    }


    @Override
    @Deprecated
    public String getIncrementNumDays(String key, int number) {
        // The counter starts at 1 the first time the key is missing, and the expiry is set only on
        // that first increment, so the count runs for one day and then starts again.
        RAtomicLong rAtomicLong = redissonClient.getAtomicLong(renameKey(key));
        Long counter = rAtomicLong.incrementAndGet();

        if (counter == 1) {
            log.info("自增key:{},设置过期时间为1天", key);
            rAtomicLong.expire(1, TimeUnit.DAYS);
        }

        // Pads with zeros to the given width, e.g. counter 7 with number 4 gives "0007"; a counter
        // wider than the width is returned in full.
        return StringUtils.leftPad(counter.toString(), number, "0");
    }

    /**
     * Only the caller whose increment returns 1 runs the task. The counter has no expiry until the
     * task ends, so every call made during the run, and afterwards until the expiry passes, is
     * only logged.
     */
    @Override
    public void idempotentExecute(String key, long t, TimeUnit timeUnit, Runnable runnable) {
        RAtomicLong rAtomicLong = redissonClient.getAtomicLong(renameKey(key));
        long value = rAtomicLong.incrementAndGet();
        if (value == 1) {
            try {
                runnable.run();
            } finally {
                // The expiry is set once the task ends, also when it throws, so the key is freed.
                rAtomicLong.expire(t, timeUnit);
            }
            return;
        }
        log.info("幂等key:{} 第:{}次忽略", key, value);
    }

    @Override
    public void lock(String key, Runnable runnable) {
        RLock lock = redissonClient.getLock(renameKey(key));
        try {
            // Throws BusinessException when another holder keeps the lock past the three-second
            // wait.
            if (!lock.tryLock(LOCK_WAIT_TIME_MILL_SECOND, LEASE_TIME_MILL_SECOND, TimeUnit.MILLISECONDS)) {
                throw new BusinessException("已存在进行中的任务:" + key + "！");
            }
            runnable.run();
        } catch (InterruptedException e) {
            throw new BusinessException(e.getMessage());
        } finally {
            // Unlocks only when this thread still holds the lock, because the acquire may have
            // failed or the 60-second lease may have expired.
            if (null != lock && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Tries once with no wait and returns the supplier's value; if the lock is taken it throws
     * BusinessException at once instead of blocking.
     */
    @Override
    public <T> T lock(String key, Supplier<T> supplier) {
        key = renameKey(key);
        RLock lock = redissonClient.getLock(key);

        //0等待时间
        if (lock.tryLock()) {

            try {
                return supplier.get();
            } finally {
                lock.unlock();
            }

        }

        throw new BusinessException("请勿重复操作！");
    }

}
