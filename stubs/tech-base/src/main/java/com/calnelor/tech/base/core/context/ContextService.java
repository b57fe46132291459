// Stand-in for the context library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The calling thread's context: values stored under their key's name, one map per thread.
 */
public class ContextService {

    private final ThreadLocal<Map<String, Object>> context = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) context.get().get(key.name());
    }

    public <T> void set(ContextKey<T> key, T value) {
        context.get().put(key.name(), value);
    }

    /** A copy of every value of this thread's context, by key name. */
    public Map<String, Object> getAll() {
        return new HashMap<>(context.get());
    }

    /** Puts every entry of the map into this thread's context. */
    public void fromMap(Map<String, Object> values) {
        context.get().putAll(values);
    }

    public void clear() {
        context.remove();
    }
}
