/*
 * Holds the settings for one cache: its name, initial capacity, maximum size and a write expiry
 * kept as text. Lombok's @Data supplies the accessors.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties;

import lombok.Data;

/**
 * 缓存配置信息
 */
@Data
public class CacheInfo {
    private String cacheName;

    private int initialCapacity;

    private int maximumSize;

    private String expireAfterWrite;

    /**
     * Leaves out cacheName and prints the three sizing fields as comma-joined key=value pairs, for
     * example initialCapacity=10,maximumSize=100,expireAfterWrite= followed by the expiry text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("initialCapacity=");
        sb.append(initialCapacity);
        sb.append(",");
        sb.append("maximumSize=");
        sb.append(maximumSize);
        sb.append(",");
        sb.append("expireAfterWrite=");
        sb.append(expireAfterWrite);
        return sb.toString();
    }
}
