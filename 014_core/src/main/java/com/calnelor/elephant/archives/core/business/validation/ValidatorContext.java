package com.calnelor.elephant.archives.core.business.validation;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that validators look up and hand on to the steps after them, by name.
 */
public class ValidatorContext {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Unchecked cast: a wrong type fails at the caller's assignment, not here.
        return (T) values.get(key);
    }

    public <T> T get(String key, Class<T> type) {
        // A wrong type fails here. A missing key gives null.
        return type.cast(values.get(key));
    }
}
