/*
 * Implements DataStorage by handing writes, reads and deletes of string-keyed maps to the injected
 * RedisUtils bean.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.general.core.collect.DataStorage;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CollectDataStorage implements DataStorage {

  private final RedisUtils redisUtils;

  @Override
  public int setMap(String key, Map<String, Object> map) {
    // The third argument, 14*24*3600, is 1,209,600, the number of seconds in fourteen days.
    boolean ret = redisUtils.set(key, map, 14*24*3600);
    return ret ? 1 : 0;
  }

  @Override
  public Map<String, Object> getMap(String key) {
    // Casts whatever RedisUtils returns: null comes back as null, but a stored value that is not a
    // Map throws ClassCastException.
    return (Map<String, Object>)redisUtils.get(key);
  }

  @Override
  public void del(String... keys) {
    redisUtils.del(keys);
  }

  public CollectDataStorage(
      RedisUtils redisUtils) {
    this.redisUtils = redisUtils;
  }
}
