/*
 * Port over a Redis store that exposes Redisson types: get/set with optional expiry, a get backed
 * by a loader, delayed queues, atomic counters, expiring map caches with listeners, pub/sub
 * publishing, idempotent execution and tasks run under a lock.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RMapCache;
import org.redisson.api.map.event.EntryExpiredListener;
import org.redisson.client.codec.Codec;

public interface RedisService {

  <T> void deleteDelayedQueue(String key);

  <T> void addDelayedQueue(String userSettingCacheKey, T data, long delay, TimeUnit timeUnit);

  <V> boolean set(String key, V value);

  <V> boolean set(String key, V value, long timeout, TimeUnit unit);

  boolean delete(String key);

  <R> R get(String key);

  <R> R get(String key, Function<String, R> loader, long timeout, TimeUnit unit);

  RAtomicLong getAtomicLong(String key);

  RMapCache<String, Object> getMapCache(String cacheKey);

  /**
   * The returned Integer identifies the registered expiry listener; pass it with the same cache
   * key to removeExpired to unregister it.
   */
  Integer addExpired(String cacheKey, Object orgId,Long time, EntryExpiredListener entryExpiredListener) ;

  void removeExpired(String cacheKey, Integer listenerId) ;

  void publish(String channel, Object msg);

  void publish(String channel, Object msg, Codec codec);

  @Deprecated
  String getIncrementNumDays(String bizKey, int length);

  void idempotentExecute(String key, long expireTime, TimeUnit unit, Runnable task);

  void lock(String key, Runnable task);

  <T> T lock(String key, Supplier<T> task);
}
