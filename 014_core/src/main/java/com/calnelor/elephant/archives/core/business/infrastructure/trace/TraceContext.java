/*
 * Keeps a trace identifier under the key traceId in SLF4J's MDC, which holds values per thread, so
 * log output on that thread can carry it. Callers either generate a fresh id or install one they
 * already have, read it back, and remove it when the work ends.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.trace;

import com.calnelor.elephant.basecommon.help.IdUtil;

import org.slf4j.MDC;

/**
 * <p>
 * Trace上下文
 */
public class TraceContext {

    /**
     * MDC 中链路追踪标识的键
     */
    private static final String TRACE_ID_KEY = "traceId";

    /**
     * 生成新的 traceId 并放入 MDC
     *
     */
    public static String putContextTraceId() {
        // The id is returned as well as stored so the caller can reuse it without reading the MDC
        // back.
        String traceId = IdUtil.fastSimpleUUID();
        MDC.put(TRACE_ID_KEY, traceId);
        return traceId;
    }

    /**
     * 将指定的 traceId 放入 MDC
     *
     * @param traceId 链路追踪标识
     */
    public static String putContextTraceId(final String traceId) {
        MDC.put(TRACE_ID_KEY, traceId);
        return traceId;
    }

    public static String getContextTraceId() {
        return MDC.get(TRACE_ID_KEY);
    }

    /**
     * Only this key is removed, so other MDC entries stay; without this the id would remain on a
     * reused thread and show in unrelated logs.
     */
    public static void removeContextTraceId() {
        MDC.remove(TRACE_ID_KEY);
    }

}
