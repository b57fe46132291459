/*
 * Wraps a mutable key-value map of check inputs, with the checked object stored under the fixed
 * key ENTITY. The constructor puts it there first, so getEntity works right away.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CheckParams implements Serializable {

    public static final String ENTITY = "entity";

    private Map<String, Object> params = new HashMap<>();

    public CheckParams(Object obj){
        this.putEntity(obj);
    }

    public void put(String key, Object obj) {
        params.put(key, obj);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment, not here.
     */
    public <T> T get(String key) {
        return (T)params.get(key);
    }

    public <T> T getOrDefault(String key, T defaultValue) {
        return (T)params.getOrDefault(key, defaultValue);
    }

    public void putEntity(Object obj) {
        params.put(ENTITY, obj);
    }

    public <T> T getEntity() {
        return (T)params.get(ENTITY);
    }

    /**
     * Read-only view over the live map: later put calls show through it, but callers cannot modify
     * it.
     */
    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }
}
