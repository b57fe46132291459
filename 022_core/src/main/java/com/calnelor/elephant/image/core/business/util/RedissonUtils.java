/*
 * Supplies a null fallback helper.
 */
package com.calnelor.elephant.image.core.business.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedissonUtils {

    private static final Logger log = LoggerFactory.getLogger(RedissonUtils.class);

    /**
     * Returns def only when t is null; def may itself be null.
     */
    public static <T> T get(T t, T def) {
        return t != null ? t : def;
    }
}
