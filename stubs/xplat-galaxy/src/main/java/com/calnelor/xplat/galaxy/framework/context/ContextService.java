/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.context;

import java.util.HashMap;
import java.util.Map;

/** The request context of the current thread (handed on to threads it starts). */
public class ContextService {

    private final ThreadLocal<Map<String, Object>> context = InheritableThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) context.get().get(key.name());
    }

    public <T> void set(ContextKey<T> key, T value) {
        context.get().put(key.name(), value);
    }

    public Map<String, Object> getAll() {
        return context.get();
    }

    public void clear() {
        context.remove();
    }
}
