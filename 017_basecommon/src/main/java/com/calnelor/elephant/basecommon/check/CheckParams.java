/*
 * Wraps a string-keyed map that carries the checked entity under ENTITY and the collected results
 * under CHECK. The getters cast without any check, so a wrong type fails only where the value is
 * used.
 */
package com.calnelor.elephant.basecommon.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName CheckParams
 * @Description 检测参数
 */
public class CheckParams implements Serializable {

    public static final String ENTITY = "entity";

    public static final String CHECK = "check";

    private Map<String, Object> params = new HashMap<>();

    public CheckParams(Object obj) {
        putEntity(obj);
    }

    public void put(String key, Object obj) {
        params.put(key, obj);
    }

    /**
     * The type argument only lets the compiler infer T. Nothing is checked at run time.
     */
    public <T> T get(String key, Class<? extends T> type) {
        return (T) params.get(key);
    }

    public void putEntity(Object obj) {
        params.put(ENTITY, obj);
    }

    public <T> T getEntity(Class<? extends T> type) {
        return (T) params.get(ENTITY);
    }

    /**
     * Copies any earlier results into the given map, then stores that map. On a key clash the
     * older entry wins, and the caller's map becomes the live result map.
     */
    public void putCheck(Map<String, Map<String, Object>> check) {
        if (getCheck() != null) {
            check.putAll(getCheck());
        }

        params.put(CHECK, check);
    }

    public Map<String, Map<String, Object>> getCheck() {
        return (Map<String, Map<String, Object>>) params.get(CHECK);
    }
}
