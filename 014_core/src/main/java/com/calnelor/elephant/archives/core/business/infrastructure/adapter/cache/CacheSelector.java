/*
 * Picks which cache family a config reload targets. Each value is the segment after "cache.local."
 * that CacheUtil.reloadConfig matches in changed keys.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache;

import com.calnelor.elephant.archives.core.business.enums.IEnumValue;

public enum  CacheSelector implements IEnumValue<String> {
    REDIS("redisCache"),
    Caffeine("specialCache");

    private final String value;

    CacheSelector(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
