// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The log points and tenant of the current request, sent as one event when it ends. */
public final class LogContext {

    private static final ThreadLocal<TenantInfo> TENANT = new ThreadLocal<>();
    /** Threads outside web requests are never cleared, so each keeps at most its latest points. */
    private static final int MAX_POINTS = 500;
    private static final ThreadLocal<Map<String, Object>> POINTS = ThreadLocal.withInitial(() -> new LinkedHashMap<String, Object>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_POINTS;
        }
    });

    private LogContext() {
    }

    /** Records a named value; a null key is not recorded. */
    public static boolean setLogPoint(String key, Object value) {
        if (key == null) {
            return false;
        }
        POINTS.get().put(key, value);
        return true;
    }

    public static Map<String, Object> getLogPoints() {
        return POINTS.get();
    }

    public static void setTenantInfo(TenantInfo tenantInfo) {
        TENANT.set(tenantInfo);
    }

    public static TenantInfo getTenantInfo() {
        return TENANT.get();
    }

    public static void clear() {
        TENANT.remove();
        POINTS.remove();
    }
}
