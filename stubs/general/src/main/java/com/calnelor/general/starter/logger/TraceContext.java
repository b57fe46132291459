// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.starter.logger;

import org.slf4j.MDC;

/** The trace id of the current request, as the logging setup keeps it in the MDC ("traceId"). */
public final class TraceContext {

    private TraceContext() {
    }

    public static String getPlusTraceId() {
        String traceId = MDC.get("traceId");
        return traceId == null ? "" : traceId;
    }
}
