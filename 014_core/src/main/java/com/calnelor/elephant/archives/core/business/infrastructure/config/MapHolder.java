/*
 * Holds one Map per thread in a TransmittableThreadLocal, so the value can follow work handed to
 * TTL-wrapped thread pools. Callers put, get and clear it, and available reports whether a map is
 * set.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Map;

/**
 * @desc context holder
 */
public final class MapHolder {

    private static ThreadLocal<Map> contextThreadLocal = new TransmittableThreadLocal<>();

    public static boolean available() {
        return contextThreadLocal.get() != null;
    }

    public static void put(Map map) {
        contextThreadLocal.set(map);
    }

    public static Map get() {
        return contextThreadLocal.get();
    }

    public static void clearContext() {
        contextThreadLocal.remove();
    }

}
