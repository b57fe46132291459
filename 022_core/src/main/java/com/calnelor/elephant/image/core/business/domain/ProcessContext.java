/*
 * A chainable key-value context built on a fastjson JSONObject, created through the static
 * context() factory. Each instance can also hold one unnamed default value, plus named child
 * contexts that sit in a separate map rather than among the JSON entries.
 */
package com.calnelor.elephant.image.core.business.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ProcessContext extends JSONObject {
    private static final String DEFAULT = "__DEFAULT__";
    private final Map<String, ProcessContext> contexts = new HashMap<>();

    private ProcessContext() {
    }

    public static ProcessContext context() {
        return new ProcessContext();
    }

    /**
     * Returns the existing child for this name, or creates and remembers one, so repeated calls
     * with the same name share one instance.
     */
    public ProcessContext context(String context) {
        if (contexts.containsKey(context)) {
            return contexts.get(context) ;
        }

        ProcessContext processContext = new ProcessContext();

        contexts.put(context, processContext);
        return processContext;
    }

    public ProcessContext put(Object value) {
        super.put(DEFAULT, value);
        return this;
    }

    @Override
    public ProcessContext put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * The cast is unchecked, so a wrong target type fails with a ClassCastException at the caller.
     */
    public <T> T get() {
        return (T) super.get(DEFAULT);
    }
}
